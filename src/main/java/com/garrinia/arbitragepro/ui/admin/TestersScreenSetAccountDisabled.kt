package com.garrinia.arbitragepro.ui.admin

import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow

internal suspend fun setAccountDisabled(
    app: ArbitrageProApp, a: Account, on: Boolean,
    editing: MutableState<Account?>, accounts: MutableState<List<Account>?>,
    usage: MutableState<List<UsageRow>>, error: MutableState<String?>,
) {
    // `on` means enabled, so the API receives its negation as `disabled`.
    val failure = runCatching { app.api.updateAccount(a.id, disabled = !on) }.exceptionOrNull()
    // The editor closes and the list reloads even if the update failed; the failure is set after
    // the reload, which would otherwise clear it.
    editing.value = null
    refreshAccounts(app, accounts, usage, error)
    failure?.let { error.value = it.message }
}
