/*
 * Plays MOVIE-kind cards with a positive id as movies; series, generic and id -1 cards are
 * ignored.
 */
package com.britelio.newapp

internal val onRowMovieCardClick: HomeActivity.(HomeCard, Int) -> Unit = { clicked, _ ->
    if (clicked.kind == HomeCard.Kind.MOVIE && clicked.id > 0) {
        playMovieByStreamId(clicked.id, clicked.title)
    }
}
