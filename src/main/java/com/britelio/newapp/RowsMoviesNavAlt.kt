/*
 * Selects the Movies menu item and starts MoviesActivity, exactly as goMovies does.
 */
package com.britelio.newapp

import android.content.Intent

internal val goMovies2: HomeActivity.() -> Unit = {
    setSelected(R.id.itemMovies)
    startActivity(Intent(this, MoviesActivity::class.java))
}
