package com.garrinia.arbitragepro.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrinia.arbitragepro.ui.components.AppIcons

/**
 * Each lambda captures no state, so one shared instance per slot is reused across recompositions
 * instead of being reallocated.
 */
internal object TestersScreenSingletons {
  val addTesterDialogTitle: @Composable () -> Unit = { Text("Add a tester") }

  val nameLabel: @Composable () -> Unit = { Text("Name") }

  /**
   * RowScope receivers let these fill Row-based content slots such as button bodies.
   */
  val createInviteLabel: @Composable RowScope.() -> Unit = { Text("Create invite") }

  val cancelCreateLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

  val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }

  val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

  val screenTitle: @Composable () -> Unit = { Text("Testers and usage") }

  val backIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  /**
   * A null contentDescription gives this icon no accessibility label, so screen readers skip it.
   */
  val addIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Add,
      contentDescription = null) }

  val addTesterLabel: @Composable () -> Unit = { Text("Add tester") }

  val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }

  val sendInviteIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Share,
      contentDescription = "Send invite") }

  /**
   * The 20.dp size overrides the icon's default size.
   */
  val copyCodeIcon: @Composable () -> Unit = { Icon(imageVector = AppIcons.copy,
      contentDescription = "Copy code", modifier = Modifier.size(20.dp)) }

  val editLabel: @Composable RowScope.() -> Unit = { Text("Edit") }
}
