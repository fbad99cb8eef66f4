package com.garrinia.arbitragepro.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A photo file drawn to fill [modifier]'s box, decoded off the main thread at about [size]
 * pixels so a strip of thumbnails doesn't hold full-size bitmaps.
 */
@Composable
fun PhotoThumb(file: File, modifier: Modifier = Modifier, size: Int = 300) {
    val bitmap by produceState<ImageBitmap?>(null, file, size) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                var sample = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?.asImageBitmap()
            }.getOrNull()
        }
    }
    val b = bitmap
    if (b == null) Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    else Image(b, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}
