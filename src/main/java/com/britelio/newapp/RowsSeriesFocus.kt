/*
 * Focusing a series card stores its position, labels and highlights row 2, fills the hero area
 * from the card and runs that row's lock check.
 */
package com.britelio.newapp

import android.view.View

internal val onSeriesCardFocused: HomeActivity.(HomeCard, Int, View) -> Unit = { hc, pos, _ ->
    if (pos >= 0) lastSeriesPos = pos
    currentSectionLabel = "Trending Series"
    highlightRow(2)
    applyHeroFromCard(hc)
    lockRowIfNeeded(2, rowRecycler2)
}
