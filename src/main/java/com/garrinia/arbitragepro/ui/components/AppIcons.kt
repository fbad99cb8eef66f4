package com.garrinia.arbitragepro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own icon names, mapped to Material icons. */
object AppIcons {
    val copy: ImageVector get() = Icons.Filled.ContentCopy
    val download: ImageVector get() = Icons.Filled.Download
    val snapshot: ImageVector get() = Icons.Filled.PhotoCamera
    val doc: ImageVector get() = Icons.Filled.Description
    val bolt: ImageVector get() = Icons.Filled.Bolt
}
