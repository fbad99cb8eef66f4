package com.garrinia.arbitragepro.ui.item

/** Maps a list index to the key of the item at that position. */
class ItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items; otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
