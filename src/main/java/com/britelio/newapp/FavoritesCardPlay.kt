/*
 * Plays a clicked favorite card as a live stream when its id is positive, so cards with the
 * default id -1 do nothing.
 */
package com.britelio.newapp

internal val onFavoriteCardPlay: HomeActivity.(HomeCard, Int) -> Unit = { card, _ ->
    if (card.id > 0) playLiveByStreamId(card.id, card.title)
}
