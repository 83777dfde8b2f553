/*
 * Focusing a recently added card stores its position, labels and highlights row 3, fills the hero
 * area from the card and runs that row's lock check.
 */
package com.britelio.newapp

import android.view.View

internal val onRecentFocused: HomeActivity.(HomeCard, Int, View) -> Unit = { hc, pos, _ ->
    if (pos >= 0) lastRecentPos = pos
    currentSectionLabel = "Recently Added"
    highlightRow(3)
    applyHeroFromCard(hc)
    lockRowIfNeeded(3, rowRecycler3)
}
