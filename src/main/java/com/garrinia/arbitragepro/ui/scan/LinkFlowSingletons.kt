/*
 * Holds the fixed composable slots for the listing-link flow. LinkDialog uses the title, field
 * label, hint, fetch and cancel contents. ListingBrowser uses the close icon and the snapshot
 * button. Slots typed with a RowScope receiver fit Material3 button content parameters. The rest
 * are plain slots for a dialog title, a text-field label or placeholder, and an icon button.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrinia.arbitragepro.ui.components.AppIcons

/** Shared composable lambdas used by the listing-link flow. */
internal object LinkFlowSingletons {
  /**
   * These are built once and reused, so each holds only fixed text or icons and reads no state.
   */
  val addFromLinkLabel: @Composable () -> Unit = {
    Text(text = "Add from a listing link")
  }

  /**
   * Fills the OutlinedTextField label slot in LinkDialog.
   */
  val linkFieldLabel: @Composable () -> Unit = {
    Text(text = "Listing link")
  }

  /**
   * Fills the field's placeholder slot, shown while the field is empty.
   */
  val linkFieldHint: @Composable () -> Unit = {
    // Sample shape of a listing link; the trailing ellipsis shows it is not a complete address.
    Text(text = "https://www.ebay.com/itm/…")
  }

  /**
   * The RowScope receiver lets these lambdas serve directly as Material3 button content.
   */
  val openInBrowserLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open it in the app's browser")
  }

  /**
   * Content of LinkDialog's confirm button, which fetches without the in-app browser.
   */
  val getListingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Get listing")
  }

  /**
   * Content of the dismiss button, which calls onCancel.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * Content of ListingBrowser's close IconButton in the top bar.
   */
  val closeBrowserIcon: @Composable () -> Unit = {
    // The icon is the only content, so this description is its sole accessible label.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close browser")
  }

  /**
   * The icon, an 18 dp image, then a 6 dp gap and the text sit in the button's row in that order.
   */
  val snapshotLabel: @Composable RowScope.() -> Unit = {
    // No description here because the "Snapshot" text beside it already labels the button.
    Icon(imageVector = AppIcons.snapshot, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Snapshot")
  }
}
