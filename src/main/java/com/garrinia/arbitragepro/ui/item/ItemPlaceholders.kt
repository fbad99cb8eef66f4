package com.garrinia.arbitragepro.ui.item

// PLACEHOLDER: replaced by the real item screen and helpers.
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrinia.arbitragepro.ArbitrageProApp

@Composable
fun ItemScreen(id: String, autoDownload: Boolean, onBack: () -> Unit) {}
fun copyText(context: Context, label: String, text: String) {}
internal suspend fun uploadDoc(app: ArbitrageProApp, itemId: String, snackbar: SnackbarHostState, exporting: MutableState<String?>, context: Context, token: String) {}
