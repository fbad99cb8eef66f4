/*
 * Holds the fixed composable content used by the scan screens: dialog texts, button labels, icons,
 * photo tips and the import placeholder. Each is a val in an object, so the same lambda instance
 * is passed on every recomposition. The receiver types match where each is used: RowScope lambdas
 * fill button content, ColumnScope fills a card body and LazyItemScope fills an item in the photo
 * strip. The credit costs in the labels are plain text.
 */
package com.garrinia.arbitragepro.ui.scan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrinia.arbitragepro.ui.components.AppIcons
import com.garrinia.arbitragepro.ui.components.Bullets

/** Shared composable lambdas used by the scan screen. */
internal object ScanScreenSingletons {
  /**
   * Title for the dialog shown when the user tries to leave during a running scan.
   */
  val leaveDialogTitle: @Composable () -> Unit = {
    Text(text = "Leave this screen?")
  }

  val leaveDialogText: @Composable () -> Unit = {
    // This wording promises the scan continues after leaving; keep it in step with how leaving the
    // screen is handled.
    Text(text = "The scan keeps running. Its result will be saved to your list when it finishes.")
  }

  /**
   * The confirm action; the scan screen still saves typed input when it is pressed.
   */
  val leaveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Leave")
  }

  val stayButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Stay")
  }

  /**
   * Close button content for the scan screen's top row; it has a description because the button
   * has no text.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
  }

  val notesLabel: @Composable () -> Unit = {
    Text(text = "Notes (optional)")
  }

  /**
   * Placeholder text listing the details that help identify an item.
   */
  val notesHint: @Composable () -> Unit = {
    Text(text = "Size, condition, markings, where you found it")
  }

  /**
   * Credit costs in these labels are fixed text and are not read from any pricing value, so a cost
   * change means editing each label.
   */
  val checkAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Check again · 1 credit")
  }

  /**
   * Leaves the editing form for the stored outcome without a new check.
   */
  val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  val fullReportLabel: @Composable RowScope.() -> Unit = {
    // Decorative icon with a null description, since the text labels the button; 18dp icon plus an
    // 8dp gap.
    Icon(imageVector = AppIcons.doc, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    // "up to 5" differs from the flat 4 credits in the other full-report labels.
    Text(text = "Full report · up to 5 credits")
  }

  /**
   * Same 18dp icon and 8dp gap layout as the full report label, so the two buttons line up.
   */
  val quickCheckLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = AppIcons.bolt, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Quick check · 1 credit")
  }

  /**
   * Offered on the below-minimum outcome.
   */
  val researchAnywayLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Research anyway · 4 credits")
  }

  /**
   * Closes the scan screen without changing the item.
   */
  val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  val addPhotosOrDetailsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Add photos or details")
  }

  /**
   * Offered on the low-confidence outcome, where the user was asked.
   */
  val runFullReportAnywayLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Run full report anyway · 4 credits")
  }

  val rejectLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Reject")
  }

  val runFullReportLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Run full report · 4 credits")
  }

  val passOnItLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Pass on it")
  }

  val saveToListLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save to list")
  }

  /**
   * Shown in the photo card only while the item has no photos.
   */
  val photoTips: @Composable ColumnScope.() -> Unit = {
    Bullets(items = listOf("The whole item on a plain background", "Any maker's mark, label, stamp or signature", "Serial, model or date codes", "Any chips, cracks, stains or damage", "The price tag, if there is one"))
    // Secondary colour and small type set this tip apart from the checklist above it.
    Text(text = "Use your phone's zoom lens for small marks instead of moving in close.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }

  /**
   * A 16dp close icon labelled "Remove photo", for a photo's remove control.
   */
  val removePhotoIcon: @Composable () -> Unit = {
    // Icon-only control, so the description is needed; 16dp keeps it small over the photo.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Remove photo", modifier = Modifier.size(16.dp))
  }

  val importingPlaceholder: @Composable LazyItemScope.() -> Unit = {
    // A fixed 112dp square keeps this list item's size steady, with a 28dp indicator centred in
    // it.
    Box(modifier = Modifier.size(112.dp), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(modifier = Modifier.size(28.dp))
    }
  }
}
