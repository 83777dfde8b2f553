/*
 * Stores a playback position and duration per stream in one private preferences file, each under
 * its own key prefix.
 */
package com.britelio.newapp

import android.content.Context

/**
 * Lightweight resume/position store (SharedPreferences) for VOD (movies/episodes).
 * Keyed by stream ID.
 */
object ResumeManager {
    private const val PREF_NAME = "vod_resume_store"
    private const val KEY_PREFIX_POS = "pos_"
    private const val KEY_PREFIX_DUR = "dur_"

    fun saveResumePosition(ctx: Context, streamId: String, position: Long, duration: Long) {
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Both values go in one edit, so they are applied together; apply writes to disk
        // asynchronously.
        sp.edit()
            .putLong(KEY_PREFIX_POS + streamId, position)
            .putLong(KEY_PREFIX_DUR + streamId, duration)
            .apply()
    }

    fun getResumePosition(ctx: Context, streamId: String): Long {
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // An unsaved stream reads as position 0.
        return sp.getLong(KEY_PREFIX_POS + streamId, 0L)
    }

    fun clearResume(ctx: Context, streamId: String) {
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Both keys are removed in one edit; the duration is written and cleared here but never
        // read.
        sp.edit().remove(KEY_PREFIX_POS + streamId).remove(KEY_PREFIX_DUR + streamId).apply()
    }
}
