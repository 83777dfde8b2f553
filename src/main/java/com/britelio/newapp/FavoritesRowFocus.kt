/*
 * Focusing a favorites card sets the section label, highlights row 0, fills the hero area from the
 * card and runs the row lock check for the favorites list.
 */
package com.britelio.newapp

import android.view.View

internal val onFavoritesFocus: HomeActivity.(HomeCard, Int, View) -> Unit = { hc, _, _ ->
    currentSectionLabel = "Favorites"
    highlightRow(0)
    applyHeroFromCard(hc)
    lockRowIfNeeded(0, rowRecyclerFav)
}
