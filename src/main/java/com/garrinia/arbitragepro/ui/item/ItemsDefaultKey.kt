package com.garrinia.arbitragepro.ui.item

/** Default `key` for items(): always null. */
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * With a null key, the lazy list falls back to the item's position.
     */
    override fun invoke(item: Any?): Any? = null
}
