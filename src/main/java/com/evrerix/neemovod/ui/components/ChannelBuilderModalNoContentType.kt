package com.evrerix.neemovod.ui.components

// Default per-item lambda for the lazy list: yields no value for any item.
object ChannelBuilderModalNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
