/*
 * Turns a per-item key function into a per-index one by looking up items[index].
 */
package com.garrinia.arbitragepro.ui.admin

private class TestersScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
