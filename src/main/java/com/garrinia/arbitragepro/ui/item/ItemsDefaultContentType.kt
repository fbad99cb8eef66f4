package com.garrinia.arbitragepro.ui.item

/** Default `contentType` for items(): always null. */
internal object ItemsDefaultContentType : (Any?) -> Any? {
    /**
     * With a null content type, every item of the lazy list shares one type.
     */
    override fun invoke(item: Any?): Any? = null
}
