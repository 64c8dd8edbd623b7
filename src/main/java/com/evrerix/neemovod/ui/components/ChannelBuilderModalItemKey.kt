/*
 * Turns a per-item key lambda into an index-based one over the given item list.
 */
package com.evrerix.neemovod.ui.components

class ChannelBuilderModalItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
