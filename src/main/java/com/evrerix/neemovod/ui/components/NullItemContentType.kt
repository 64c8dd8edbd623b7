package com.evrerix.neemovod.ui.components

// Default content type for list items: always null.
object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
