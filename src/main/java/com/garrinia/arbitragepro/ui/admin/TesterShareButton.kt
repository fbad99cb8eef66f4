/*
 * Shows a share icon only for non-admin accounts, and renders nothing for admins. Tapping it
 * passes the context, the shared public-URL state and the account to share.
 */
package com.garrinia.arbitragepro.ui.admin

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.data.Account

/** Share button for a non-admin tester row. */
@Composable
fun TesterShareButton(account: Account, context: Context, publicUrl: MutableState<String>) {
    if (account.role != "admin") {
        IconButton(onClick = { share(context, publicUrl, account) }) {
            Icon(Icons.Default.Share, contentDescription = "Share")
        }
    }
}
