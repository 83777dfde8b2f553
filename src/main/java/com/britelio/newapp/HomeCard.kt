package com.britelio.newapp

/**
 * A single card shown in a Home row.
 */
data class HomeCard(
    val title: String,
    val imageUrl: String = "",          // image URL, empty if none
    val kind: Kind = Kind.GENERIC,
    val id: Int = -1                    // stream or series id, -1 if none
) {
    /**
     * GENERIC is the default and matches neither the movie nor the series click check.
     */
    enum class Kind { GENERIC, MOVIE, SERIES }
}
