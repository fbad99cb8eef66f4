/*
 * Gives each photo strip position a content type: it indexes items, then returns null.
 */
package com.garrinia.arbitragepro.ui.scan

import java.io.File

internal class PhotoStripContentType(private val items: List<File>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
