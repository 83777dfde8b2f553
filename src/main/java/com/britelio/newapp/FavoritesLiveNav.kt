/*
 * Marks the Live menu item as selected, then opens LiveActivity.
 */
package com.britelio.newapp

import android.content.Intent

internal val goLive: HomeActivity.() -> Unit = {
    setSelected(R.id.itemLive)
    startActivity(Intent(this, LiveActivity::class.java))
}
