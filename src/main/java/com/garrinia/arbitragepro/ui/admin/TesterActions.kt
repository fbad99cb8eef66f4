package com.garrinia.arbitragepro.ui.admin

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garrinia.arbitragepro.ArbitrageProApp
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.data.UsageRow

/**
 * Reloads the tester list, then the usage of the last 30 days. Accounts are assigned before usage
 * is fetched, so if usage throws the new accounts stay shown and the error is set; the error
 * clears only when both calls succeed.
 */
internal suspend fun refreshAccounts(
    app: ArbitrageProApp,
    accounts: MutableState<List<Account>?>,
    usage: MutableState<List<UsageRow>>,
    error: MutableState<String?>,
) {
    try {
        accounts.value = app.api.accounts().accounts
        usage.value = app.api.usage().last30Days
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
}

/**
 * Sends the invite through the share sheet, with the install link when the server's public URL
 * ([publicUrl], blank while unknown) is known.
 */
fun share(context: Context, publicUrl: MutableState<String>, a: Account) {
    // Null when the public URL is unknown, which selects the fallback wording below.
    val link = publicUrl.value.ifBlank { null }?.let { "$it/join/${a.inviteCode}" }
    val text = buildString {
        append("You're invited to test Arbitrage Pro.\n\n")
        if (link != null) {
            append("On your Android phone, tap this link to install the app and sign in:\n$link\n\n")
        } else {
            append("Install the app from the file I sent you, then open it.\n\n")
        }
        append("Your invite code: ${a.inviteCode}\n")
        append("You have ${a.creditsLimit} credits. A quick check uses 1; a full report uses 4 more (5 in all).")
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, "Send invite"))
}

/**
 * One account's card in the tester list: its name and tag, the share button, and the invite code,
 * usage and Edit. Edit hands the account to [onManage]; [onUse] and [onDelete] are actions this
 * card offers only where a screen has them (the testers screen has neither).
 */
@Composable
fun LazyItemScope.AccountCard(
    a: Account,
    onUse: (() -> Unit)?,
    onManage: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    publicUrl: MutableState<String> = remember { mutableStateOf("") },
) {
    val editing = remember { mutableStateOf<Account?>(null) }
    LaunchedEffect(editing.value) {
        if (editing.value != null) { editing.value = null; onManage() }
    }
    val context = LocalContext.current
    Box(modifier) { TestersScreenAccountItem(listOf(a), context, publicUrl, editing)(this@AccountCard, 0) }
}
