/*
 * Builds a key for each strip position by passing its index and file to key.
 */
package com.garrinia.arbitragepro.ui.scan

import java.io.File

internal class PhotoStripKey(
    private val key: (Int, File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
