/*
 * A content-type function that returns null for every item.
 */
package com.garrinia.arbitragepro.ui.admin

private object TestersScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
