/*
 * Plays a clicked card as a movie only when it is of MOVIE kind with a positive id; other cards do
 * nothing.
 */
package com.britelio.newapp

internal val onMovieCardPlay: HomeActivity.(HomeCard, Int) -> Unit = { card, _ ->
    if (card.kind == HomeCard.Kind.MOVIE && card.id > 0) {
        playMovieByStreamId(card.id, card.title)
    }
}
