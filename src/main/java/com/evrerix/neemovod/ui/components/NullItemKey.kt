package com.evrerix.neemovod.ui.components

// Default content type for list items: always null.
object NullItemKey : (Any?) -> Void? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Void? = null
}
