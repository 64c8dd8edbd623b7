/*
 * Lists three play orders, each with a readable displayName.
 */
package com.evrerix.neemovod.data.model

enum class PlayOrderMode(val displayName: String) {
    SHUFFLE("Random Shuffle"),
    SEQUENTIAL("Sequential Order"),
    SERIES_BINGE("Series Binge Order")
}
