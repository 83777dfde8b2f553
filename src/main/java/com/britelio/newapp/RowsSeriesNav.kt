/*
 * Marks the Series menu item as selected, then opens SeriesActivity.
 */
package com.britelio.newapp

import android.content.Intent

internal val goSeries: HomeActivity.() -> Unit = {
    setSelected(R.id.itemSeries)
    startActivity(Intent(this, SeriesActivity::class.java))
}
