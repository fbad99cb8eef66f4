/*
 * Creates a tester, then closes the add form, reloads accounts and usage, and opens sharing for
 * the new account; on failure the message goes to error and the form still closes.
 */
package com.garrinia.arbitragepro.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow

internal suspend fun addTester(
    app: ArbitrageProApp, name: MutableState<String>, credits: MutableState<String>,
    adding: MutableState<Boolean>, accounts: MutableState<List<Account>?>,
    usage: MutableState<List<UsageRow>>, error: MutableState<String?>,
    context: Context, publicUrl: MutableState<String>,
) {
    try {
        // Credits are parsed as a decimal and truncated, so "12.9" gives 12; blank or unparsable
        // text falls back to 50.
        val resp = app.api.createTester(name.value.trim(), credits.value.toDoubleOrNull()?.toInt() ?: 50)
        adding.value = false
        refreshAccounts(app, accounts, usage, error)
        share(context, publicUrl, resp.account)
    } catch (e: Exception) {
        error.value = e.message; adding.value = false
    }
}
