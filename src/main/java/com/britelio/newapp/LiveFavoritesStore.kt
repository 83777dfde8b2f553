/*
 * Keeps favorite channels as a set of stream URLs in private shared preferences, so channels
 * without a URL are never favorites.
 */
package com.britelio.newapp

import android.content.Context

object LiveFavoritesStore {
    private const val PREF_NAME = "live_favorites_store"
    private const val KEY_URL_SET = "favorite_urls"

    fun getFavorites(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Copies the stored set, because the set returned by preferences must not be modified in
        // place.
        return prefs.getStringSet(KEY_URL_SET, emptySet())?.toMutableSet() ?: mutableSetOf()
    }

    fun isFavorite(context: Context, channel: LiveChannel): Boolean {
        val url = channel.url ?: return false
        return getFavorites(context).contains(url)
    }

    fun toggleFavorite(context: Context, channel: LiveChannel): Boolean {
        val url = channel.url ?: return false
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val current = prefs.getStringSet(KEY_URL_SET, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Flips membership and reports the new state; for example, a URL already stored is removed
        // and false is returned.
        val favored = if (current.contains(url)) {
            current.remove(url)
            false
        } else {
            current.add(url)
            true
        }
        prefs.edit().putStringSet(KEY_URL_SET, current).apply()
        return favored
    }
}
