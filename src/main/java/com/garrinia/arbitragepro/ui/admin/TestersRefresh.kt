package com.garrinia.arbitragepro.ui.admin

import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow

/** Reloads testers + usage. */
suspend fun refreshTesters(
    app: ArbitrageProApp,
    accounts: MutableState<List<Account>?>,
    usage: MutableState<List<UsageRow>>,
    error: MutableState<String?>,
) = refreshAccounts(app, accounts, usage, error)
