package com.britelio.newapp

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TvRowRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * Returning false ignores a child's own requestRectangleOnScreen. Focus changes still scroll
     * the row to the focused card: RecyclerView asks its layout manager for that directly.
     */
    override fun requestChildRectangleOnScreen(
        child: View,
        rect: Rect,
        immediate: Boolean
    ): Boolean {
        return false
    }
}
