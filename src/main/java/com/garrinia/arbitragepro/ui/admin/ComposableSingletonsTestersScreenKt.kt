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
internal object ComposableSingletonsTestersScreenKt {
  val `lambda-1`: @Composable () -> Unit = @Composable { -> Text("Add a tester") }

  val `lambda-2`: @Composable () -> Unit = @Composable { -> Text("Name") }

  /**
   * RowScope receivers let these fill Row-based content slots such as button bodies.
   */
  val `lambda-3`: @Composable RowScope.() -> Unit = @Composable { -> Text("Create invite") }

  val `lambda-4`: @Composable RowScope.() -> Unit = @Composable { -> Text("Cancel") }

  val `lambda-5`: @Composable RowScope.() -> Unit = @Composable { -> Text("Save") }

  val `lambda-6`: @Composable RowScope.() -> Unit = @Composable { -> Text("Cancel") }

  val `lambda-7`: @Composable () -> Unit = @Composable { -> Text("Testers and usage") }

  val `lambda-8`: @Composable () -> Unit = @Composable { -> Icon(imageVector =
      Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  /**
   * A null contentDescription gives this icon no accessibility label, so screen readers skip it.
   */
  val `lambda-9`: @Composable () -> Unit = @Composable { -> Icon(imageVector = Icons.Filled.Add,
      contentDescription = null) }

  val `lambda-10`: @Composable () -> Unit = @Composable { -> Text("Add tester") }

  val `lambda-11`: @Composable RowScope.() -> Unit = @Composable { -> Text("Try again") }

  val `lambda-12`: @Composable () -> Unit = @Composable { -> Icon(imageVector = Icons.Filled.Share,
      contentDescription = "Send invite") }

  /**
   * The 20.dp size overrides the icon's default size.
   */
  val `lambda-13`: @Composable () -> Unit = @Composable { -> Icon(imageVector = AppIcons.copy,
      contentDescription = "Copy code", modifier = Modifier.size(20.dp)) }

  val `lambda-14`: @Composable RowScope.() -> Unit = @Composable { -> Text("Edit") }
}
