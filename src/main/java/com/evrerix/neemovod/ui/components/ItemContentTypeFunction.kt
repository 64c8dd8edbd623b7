package com.evrerix.neemovod.ui.components

// Represents an item content type function.
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
