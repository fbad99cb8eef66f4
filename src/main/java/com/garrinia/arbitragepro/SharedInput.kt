package com.garrinia.arbitragepro

import android.net.Uri

/** Something handed to the app from another app's share sheet. */
data class SharedInput(val text: String?, val images: List<Uri>)
