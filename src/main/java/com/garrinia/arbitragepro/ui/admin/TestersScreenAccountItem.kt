/*
 * Renders one testers-list card from the account at the given index, titled with the account name
 * plus a status tag, with a share button in the header and the details in the body; publicUrl and
 * editing are passed down so those children can update them.
 */
package com.garrinia.arbitragepro.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.data.Account
import com.garrinia.arbitragepro.ui.components.SectionCard

/**
 * Draws one account card for each lazy-list index.
 */
internal class TestersScreenAccountItem(
    private val items: List<Account>,
    private val context: Context,
    private val publicUrl: MutableState<String>,
    private val editing: MutableState<Account?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val a = items[index]
        val me = a.role == "admin"
        // The admin check comes first, so an admin account shows " (you)" even when disabled,
        // while a disabled non-admin named X shows "X (off)".
        val tag = if (me) " (you)" else if (a.disabled) " (off)" else ""
        SectionCard(headerActions = {
            TesterShareButton(account = a, context = context, publicUrl = publicUrl)
        }, body = {
            TesterDetails(account = a, context = context, editing = editing)
        }, title = "${a.name}$tag")
    }
}
