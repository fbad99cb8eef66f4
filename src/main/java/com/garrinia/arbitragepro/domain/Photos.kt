package com.garrinia.arbitragepro.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File

/** Item photos: copying picked or shared images in, and encoding them for the server. */
object Photos {
    /** Longest side of a stored photo; larger images are scaled down to keep uploads small. */
    private const val MAX_SIDE = 1600

    /**
     * Copies the image at [uri] into [file] as a JPEG, scaled down to [MAX_SIDE]. Returns false
     * when the uri can't be read or isn't an image. Blocking: call it off the main thread.
     */
    fun importPhoto(context: Context, uri: Uri, file: File): Boolean = runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return false
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val sized = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        file.parentFile?.mkdirs()
        file.outputStream().use { sized.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }.getOrDefault(false)

    /** The files' bytes as base64 (no line breaks), skipping files that are gone. */
    fun base64(files: List<File>): List<String> =
        files.filter { it.isFile }.map { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
}
