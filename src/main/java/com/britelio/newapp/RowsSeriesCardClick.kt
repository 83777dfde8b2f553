/*
 * Opens a clicked card as a series only when it is of SERIES kind with a positive id.
 */
package com.britelio.newapp

internal val onSeriesCardClick: HomeActivity.(HomeCard, Int) -> Unit = { card, _ ->
    if (card.kind == HomeCard.Kind.SERIES && card.id > 0) {
        openSeriesById(card.id, card.title)
    }
}
