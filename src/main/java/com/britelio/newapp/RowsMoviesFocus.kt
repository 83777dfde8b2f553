/*
 * Focusing a movie card stores its position, labels and highlights row 1, fills the hero area from
 * the card and runs the lock check for that row.
 */
package com.britelio.newapp

import android.view.View

internal val onMovieCardFocused: HomeActivity.(HomeCard, Int, View) -> Unit = { hc, pos, _ ->
    if (pos >= 0) lastVodPos = pos
    currentSectionLabel = "Trending Movies"
    highlightRow(1)
    applyHeroFromCard(hc)
    lockRowIfNeeded(1, rowRecycler1)
}
