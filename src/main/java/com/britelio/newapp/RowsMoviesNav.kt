/*
 * Marks the Movies menu item as selected, then opens MoviesActivity.
 */
package com.britelio.newapp

import android.content.Intent

internal val goMovies: HomeActivity.() -> Unit = {
    setSelected(R.id.itemMovies)
    startActivity(Intent(this, MoviesActivity::class.java))
}
