/*
 * Reads the stored server login and turns it into URLs for an Xtream-style player_api.php
 * endpoint, then fetches and parses the JSON it returns. Every call needs a Creds value, so
 * readCreds or readCredsFromServiceData must run first. playerApi assembles each request,
 * Api.getString fetches the body, and that body is parsed into a JSONArray or JSONObject. The
 * home-row fetchers chain two requests: they pick the first category with a nonzero id, then list
 * that category's items up to a limit. The object keeps no state between calls.
 */
package com.britelio.newapp

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object XtreamApi {

    /**
     * The readers strip whitespace and trailing slashes from dns, so the builders can append
     * "/..." directly.
     */
    data class Creds(
        val dns: String,
        val username: String,
        val password: String
    )

    // =============================
    // Credenciales desde service_data.json
    // JSON:
    // { dns, username, password }
    // =============================
    fun readCreds(ctx: Context): Creds {
        /**
         * When AppFiles.readJson yields null this throws; callers that prefer a quiet fallback use
         * readCredsFromServiceData.
         */
        val j = AppFiles.readJson(ctx, "service_data.json")
            ?: throw Exception("Missing service_data.json. Please login first.")

        val dns = j.optString("dns", "").trim().trimEnd('/')
        val u = j.optString("username", "").trim()
        val p = j.optString("password", "").trim()
        /**
         * optString turns absent fields into "", so missing and whitespace-only values both fail
         * this check.
         */
        if (dns.isBlank() || u.isBlank() || p.isBlank()) {
            throw Exception("Invalid service_data.json (dns/username/password missing).")
        }
        return Creds(dns = dns, username = u, password = p)
    }

    // Igual que readCreds, pero devuelve null si falta el archivo o algún campo
    fun readCredsFromServiceData(ctx: Context): Creds? {
        val j = AppFiles.readJson(ctx, "service_data.json") ?: return null

        val dns = j.optString("dns", "").trim().trimEnd('/')
        val u = j.optString("username", "").trim()
        val p = j.optString("password", "").trim()
        // Same trimming and checks as readCreds, but a blank field returns null instead of
        // throwing.
        if (!dns.isBlank() && !u.isBlank() && !p.isBlank()) {
            return Creds(dns = dns, username = u, password = p)
        }
        return null
    }

    /**
     * Form-encodes each query value and path segment as UTF-8, so characters such as & or / in a
     * password cannot split the URL; a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Produces "dns/player_api.php?username=..&password=..&action=..", then appends each extra
     * pair in the map's order; for example, action "get_live_streams" with category_id "5" ends in
     * "&action=get_live_streams&category_id=5".
     */
    private fun playerApi(creds: Creds, action: String, extra: Map<String, String> = emptyMap()): String {
        val base = "${creds.dns}/player_api.php"
        val q = StringBuilder()
        q.append("username=").append(enc(creds.username))
            .append("&password=").append(enc(creds.password))
            .append("&action=").append(enc(action))
        extra.forEach { (k, v) ->
            q.append("&").append(enc(k)).append("=").append(enc(v))
        }
        return "$base?$q"
    }

    // =============================
    // Builders de URLs
    // =============================
    fun buildLiveStreamUrl(creds: Creds, streamId: String): String {
        // The credentials go into the path, not the query: user "a b", password "p" and stream
        // "101" give "dns/live/a+b/p/101".
        return "${creds.dns}/live/${enc(creds.username)}/${enc(creds.password)}/${enc(streamId)}"
    }

    fun buildMovieUrl(creds: Creds, streamId: String): String {
        return "${creds.dns}/movie/${enc(creds.username)}/${enc(creds.password)}/${enc(streamId)}"
    }

    /**
     * Takes an episode id rather than a series id; the layout matches the live and movie builders
     * except for the "series" segment.
     */
    fun buildEpisodeUrl(creds: Creds, episodeId: String): String {
        return "${creds.dns}/series/${enc(creds.username)}/${enc(creds.password)}/${enc(episodeId)}"
    }

    // =============================
    // API calls (JSON)
    // =============================
    @Throws(IOException::class, JSONException::class)
    fun getLiveCategories(creds: Creds): JSONArray {
        // Each call makes one request through Api.getString and parses the whole body; a body that
        // is not an array makes the JSONArray constructor throw JSONException.
        val url = playerApi(creds, "get_live_categories")
        return JSONArray(Api.getString(url))
    }

    @Throws(IOException::class, JSONException::class)
    fun getLiveStreams(creds: Creds, categoryId: String): JSONArray {
        val url = playerApi(creds, "get_live_streams", mapOf("category_id" to categoryId))
        return JSONArray(Api.getString(url))
    }

    fun getVodCategories(creds: Creds): JSONArray {
        val url = playerApi(creds, "get_vod_categories")
        return JSONArray(Api.getString(url))
    }

    fun getVodStreams(creds: Creds, categoryId: String): JSONArray {
        val url = playerApi(creds, "get_vod_streams", mapOf("category_id" to categoryId))
        return JSONArray(Api.getString(url))
    }

    fun getSeriesCategories(creds: Creds): JSONArray {
        val url = playerApi(creds, "get_series_categories")
        return JSONArray(Api.getString(url))
    }

    fun getSeries(creds: Creds, categoryId: String): JSONArray {
        val url = playerApi(creds, "get_series", mapOf("category_id" to categoryId))
        return JSONArray(Api.getString(url))
    }

    @Throws(IOException::class, JSONException::class)
    fun getSeriesInfo(creds: Creds, seriesId: String): JSONObject {
        // Series info is parsed as a single object, not an array.
        val url = playerApi(creds, "get_series_info", mapOf("series_id" to seriesId))
        return JSONObject(Api.getString(url))
    }

    // =============================
    // EPG (get_short_epg)
    // =============================
    @Throws(IOException::class, JSONException::class)
    fun getShortEpg(creds: Creds, streamId: String, limit: Int = 6): JSONObject {
        // limit is sent as a decimal string; the default of 6 here differs from the top-level
        // wrapper's default of 4.
        val url = playerApi(
            creds,
            "get_short_epg",
            mapOf(
                "stream_id" to streamId,
                "limit" to limit.toString()
            )
        )
        return JSONObject(Api.getString(url))
    }

    // =============================
    // Filas de inicio: usamos la primera categoría de cada lista.
    // =============================
    data class VodItem(val streamId: Int, val name: String, val poster: String)
    /**
     * Each item holds only what a home card shows: a nonzero id, a trimmed name and an image URL
     * that may be empty.
     */
    data class SeriesItem(val seriesId: Int, val name: String, val cover: String)

    /**
     * Walks the categories in server order and returns the first category_id that optInt reads as
     * nonzero. Missing or non-numeric ids read as 0 and are skipped; null means no category
     * qualified.
     */
    private fun firstVodCategoryId(creds: Creds): Int? {
        val cats = getVodCategories(creds)
        for (i in 0 until cats.length()) {
            val c = cats.optJSONObject(i) ?: continue
            val id = c.optInt("category_id", 0)
            if (id != 0) return id
        }
        return null
    }

    /**
     * Uses the same selection as firstVodCategoryId, applied to series categories.
     */
    private fun firstSeriesCategoryId(creds: Creds): Int? {
        val cats = getSeriesCategories(creds)
        for (i in 0 until cats.length()) {
            val c = cats.optJSONObject(i) ?: continue
            val id = c.optInt("category_id", 0)
            if (id != 0) return id
        }
        return null
    }

    fun fetchHomeVodRow(creds: Creds, limit: Int = 18): List<VodItem> {
        // With no usable category the row is empty, and no stream request is made.
        val firstCategoryId = firstVodCategoryId(creds) ?: return emptyList()
        val arr = getVodStreams(creds, firstCategoryId.toString())
        // Reserves the smaller of limit and the array length; for example, limit 18 with 40
        // entries reserves 18.
        val out = ArrayList<VodItem>(min(limit, arr.length()))

        for (i in 0 until arr.length()) {
            // The size is checked before each entry, so the row stops at exactly limit items.
            // Entries without a nonzero stream_id are skipped and not counted, so 18 kept items
            // can span more than 18 positions.
            if (out.size >= limit) break
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("stream_id", 0)
            if (id == 0) continue
            // A missing name falls back to "Movie", and a missing icon leaves poster as "".
            val name = o.optString("name", "Movie").trim()
            val poster = o.optString("stream_icon", "").trim()
            out.add(VodItem(id, name, poster))
        }
        return out
    }

    fun fetchHomeSeriesRow(creds: Creds, limit: Int = 18): List<SeriesItem> {
        val firstCategoryId = firstSeriesCategoryId(creds) ?: return emptyList()
        val arr = getSeries(creds, firstCategoryId.toString())
        val out = ArrayList<SeriesItem>(min(limit, arr.length()))

        // Works like the VOD loop, but keys on series_id, reads the cover field and falls back to
        // the name "Series".
        for (i in 0 until arr.length()) {
            if (out.size >= limit) break
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("series_id", 0)
            if (id == 0) continue
            val name = o.optString("name", "Series").trim()
            val cover = o.optString("cover", "").trim()
            out.add(SeriesItem(id, name, cover))
        }
        return out
    }
}
