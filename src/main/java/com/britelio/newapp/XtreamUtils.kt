/*
 * Fetches Xtream Codes player_api.php listings over HTTP and builds playback URLs for live, movie
 * and series streams. readCreds resolves a Creds value first from the JSON file, then from
 * preferences, and every other public function takes that Creds. Each list fetch builds its query
 * URL with playerApi, runs it through getJsonArray or getJsonObject on the shared lazy
 * OkHttpClient, then maps the JSON entries to data classes. Network, HTTP and parse failures all
 * become null, and the list functions turn that null into an empty list.
 */
package com.britelio.newapp

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Very small Xtream Codes client.
 *
 * Reads credentials from service_data.json via AppFiles and/or SharedPreferences "fcd_prefs".
 */
object XtreamUtils {

    data class Creds(val dns: String, val username: String, val password: String)

    data class Category(val id: String, val name: String)

    data class LiveStream(
        val streamId: Int,
        val name: String,
        val icon: String,
        val epgChannelId: String,
    )

    data class VodStream(
        val streamId: Int,
        val name: String,
        val poster: String,
    )

    data class SeriesItem(
        val seriesId: Int,
        val name: String,
        val cover: String,
    )

    /**
     * Created on first use and shared by every request, with OkHttp's default settings.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .build()
    }

    /**
     * Returns the first source whose dns, username and password are all non-blank after trimming.
     * A source with any blank field is skipped whole, so fields are never mixed across sources.
     * Returns null when neither source qualifies.
     */
    fun readCreds(ctx: Context): Creds? {
        // service_data.json
        val obj = AppFiles.readJson(ctx, "service_data.json")
        // A null obj makes each field empty, which fails the check below and falls through to
        // preferences.
        val dns = obj?.optString("dns", "")?.trim().orEmpty()
        val u = obj?.optString("username", "")?.trim().orEmpty()
        val p = obj?.optString("password", "")?.trim().orEmpty()
        if (dns.isNotBlank() && u.isNotBlank() && p.isNotBlank()) return Creds(dns, u, p)

        // SharedPreferences fallback
        val sp: SharedPreferences = ctx.getSharedPreferences("fcd_prefs", Context.MODE_PRIVATE)
        val dns2 = sp.getString("dns", "")?.trim().orEmpty()
        val u2 = sp.getString("username", "")?.trim().orEmpty()
        val p2 = sp.getString("password", "")?.trim().orEmpty()
        if (dns2.isNotBlank() && u2.isNotBlank() && p2.isNotBlank()) return Creds(dns2, u2, p2)

        return null
    }

    fun buildLiveStreamUrl(creds: Creds, streamId: Int): String =
        "${creds.dns}/live/${enc(creds.username)}/${enc(creds.password)}/${streamId}"

    fun buildMovieUrl(creds: Creds, streamId: Int): String =
        "${creds.dns}/movie/${enc(creds.username)}/${enc(creds.password)}/${streamId}"

    fun buildEpisodeUrl(creds: Creds, episodeId: Int): String =
        "${creds.dns}/series/${enc(creds.username)}/${enc(creds.password)}/${episodeId}"

    fun getLiveCategories(creds: Creds): List<Category> {
        // A failed request yields an empty list, which looks the same as a server with no
        // categories.
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_live_categories"))) ?: return emptyList()
        val out = ArrayList<Category>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id", "").trim()
            val name = o.optString("category_name", "").trim()
            // Categories missing either an id or a name are dropped.
            if (id.isNotBlank() && name.isNotBlank()) out.add(Category(id, name))
        }
        return out
    }

    fun getLiveStreams(creds: Creds, categoryId: String): List<LiveStream> {
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_live_streams", "category_id" to categoryId))) ?: return emptyList()
        val out = ArrayList<LiveStream>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing or non-numeric stream_id reads as 0, and that entry is dropped. The name
            // fallback applies only when the key is absent.
            val sid = o.optInt("stream_id", 0)
            if (sid == 0) continue
            val name = o.optString("name", "Channel").trim()
            val icon = o.optString("stream_icon", "").trim()
            val epg = o.optString("epg_channel_id", "").trim()
            out.add(LiveStream(sid, name, icon, epg))
        }
        return out
    }

    fun getVodCategories(creds: Creds): List<Category> {
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_vod_categories"))) ?: return emptyList()
        val out = ArrayList<Category>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id", "").trim()
            val name = o.optString("category_name", "").trim()
            if (id.isNotBlank() && name.isNotBlank()) out.add(Category(id, name))
        }
        return out
    }

    fun getVodStreams(creds: Creds, categoryId: String): List<VodStream> {
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_vod_streams", "category_id" to categoryId))) ?: return emptyList()
        val out = ArrayList<VodStream>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val sid = o.optInt("stream_id", 0)
            if (sid == 0) continue
            val name = o.optString("name", "Movie").trim()
            val poster = o.optString("stream_icon", "").trim()
            out.add(VodStream(sid, name, poster))
        }
        return out
    }

    fun getSeriesCategories(creds: Creds): List<Category> {
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_series_categories"))) ?: return emptyList()
        val out = ArrayList<Category>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id", "").trim()
            val name = o.optString("category_name", "").trim()
            if (id.isNotBlank() && name.isNotBlank()) out.add(Category(id, name))
        }
        return out
    }

    fun getSeries(creds: Creds, categoryId: String): List<SeriesItem> {
        val arr = getJsonArray(playerApi(creds, mapOf("action" to "get_series", "category_id" to categoryId))) ?: return emptyList()
        val out = ArrayList<SeriesItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Same filter as the stream lists, keyed on series_id instead.
            val sid = o.optInt("series_id", 0)
            if (sid == 0) continue
            val name = o.optString("name", "Series").trim()
            val cover = o.optString("cover", "").trim()
            out.add(SeriesItem(sid, name, cover))
        }
        return out
    }

    /**
     * Returns the raw JSON object without mapping it, or null on any failure.
     */
    fun getSeriesInfo(creds: Creds, seriesId: Int): JSONObject? =
        getJsonObject(playerApi(creds, mapOf("action" to "get_series_info", "series_id" to seriesId.toString())))

    /**
     * Null if the request fails or the response has no epg_listings array; limit is sent as a
     * query parameter.
     */
    fun getShortEpg(creds: Creds, streamId: Int, limit: Int = 4): JSONArray? =
        getJsonObject(playerApi(creds, mapOf("action" to "get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString())))?.optJSONArray("epg_listings")

    /**
     * Credentials go first, then params in map iteration order; e.g. user a b, password p&q and
     * action get_live_categories give
     * <dns>/player_api.php?username=a+b&password=p%26q&action=get_live_categories.
     */
    private fun playerApi(creds: Creds, params: Map<String, String>): String {
        val base = "${creds.dns}/player_api.php"
        val q = buildList {
            add("username=${enc(creds.username)}")
            add("password=${enc(creds.password)}")
            for ((k, v) in params) add("${enc(k)}=${enc(v)}")
        }
        return base + "?" + q.joinToString("&")
    }

    /**
     * Form encoding: a space becomes + and & becomes %26.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Blocks the calling thread, since execute() is synchronous.
     */
    private fun getJsonObject(url: String): JSONObject? {
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                // A body that is not a JSON object throws here and ends as null in the catch.
                JSONObject(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun getJsonArray(url: String): JSONArray? {
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                JSONArray(body)
            }
        } catch (_: Exception) {
            null
        }
    }
}
