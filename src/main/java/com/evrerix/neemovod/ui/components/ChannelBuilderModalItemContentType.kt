/*
 * Wraps a per-item content-type lambda as an index lambda that looks up items[index] first; an
 * out-of-range index throws.
 */
package com.evrerix.neemovod.ui.components

class ChannelBuilderModalItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
