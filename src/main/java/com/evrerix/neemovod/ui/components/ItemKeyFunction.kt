package com.evrerix.neemovod.ui.components

// Represents an item key function.
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index must be below items.size, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
