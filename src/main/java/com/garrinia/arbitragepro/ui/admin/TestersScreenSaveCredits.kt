package com.garrinia.arbitragepro.ui.admin

import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow

internal suspend fun saveCredits(
    app: ArbitrageProApp, a: Account, credits: MutableState<String>, error: MutableState<String?>,
    editing: MutableState<Account?>, accounts: MutableState<List<Account>?>, usage: MutableState<List<UsageRow>>,
) {
    val failure = runCatching {
        // Decimal input is cut off, so "7.5" becomes 7. Input that doesn't parse keeps the current
        // limit.
        app.api.updateAccount(a.id, creditsLimit = credits.value.toDoubleOrNull()?.toInt() ?: a.creditsLimit)
    }.exceptionOrNull()
    // The editor closes and the list reloads whether or not the update succeeded; the failure is
    // set after the reload, which would otherwise clear it.
    editing.value = null
    refreshAccounts(app, accounts, usage, error)
    failure?.let { error.value = it.message }
}
