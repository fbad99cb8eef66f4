package com.garrinia.arbitragepro.ui.item

/** Maps a list index to the content type of the item at that position. */
class ItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as ItemsKeyAt, but a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
