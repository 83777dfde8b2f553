/*
 * Stores named JSON objects as plain files in the app's private files directory, and every method
 * resolves the name through the same file helper.
 */
package com.britelio.newapp

import android.content.Context
import java.io.File
import org.json.JSONObject

object AppFiles {

    fun writeJson(ctx: Context, name: String, json: JSONObject) {
        file(ctx, name).writeText(json.toString())
    }

    fun readJson(ctx: Context, name: String): JSONObject? {
        val f = file(ctx, name)
        if (!f.exists()) return null
        // Unreadable or malformed content gives null, the same as a missing file.
        return try { JSONObject(f.readText()) } catch (_: Exception) { null }
    }

    fun deleteFile(ctx: Context, name: String): Boolean {
        return try {
            val f = file(ctx, name)
            // A file that is already absent counts as deleted.
            if (f.exists()) f.delete() else true
        } catch (_: Exception) { false }
    }

    fun exists(ctx: Context, name: String): Boolean = file(ctx, name).exists()

    private fun file(ctx: Context, name: String): File = File(ctx.filesDir, name)
}
