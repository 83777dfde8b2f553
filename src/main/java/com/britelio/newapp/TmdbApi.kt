/*
 * Fetches TV show, detail and season data from TMDB's v3 REST API and turns the JSON into small
 * data classes. Each public call first checks its input, then builds a URL with the API key and
 * en-US language. The host comes from the tmdb.url system property, or the public API host if that
 * is unset. The call fetches through httpGet and parses the body with org.json. A failed request
 * gives null or an empty list, and every image path goes through img.
 */
package com.britelio.newapp

import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class TmdbApi(
    private val apiKey: String,
    private val http: OkHttpClient
) {
    data class TvSearchResult(
        val id: Int,
        val name: String,
        val firstAirDate: String,
        val overview: String,
        val posterPath: String, // full URL or ""
        val backdropPath: String // full URL or ""
    )

    data class TvDetails(
        val id: Int,
        val name: String,
        val overview: String,
        val firstAirDate: String,
        val posterPath: String, // full URL or ""
        val backdropPath: String // full URL or ""
    )

    data class EpisodeMeta(
        val episodeNumber: Int,
        val name: String,
        val overview: String,
        val stillPath: String // full URL or ""
    )

    /**
     * Returns the body only for a 2xx response. Any other status or any thrown exception gives
     * null, so callers cannot tell a network error from an HTTP error. The use block closes the
     * response on both paths.
     */
    private fun httpGet(url: String): String? {
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body?.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun img(path: String, size: String = "w780"): String {
        val p = path.trim()
        // optString gives the text "null" for a JSON null, as TMDB sends for a missing image.
        if (p.isBlank() || p == "null") return ""
        return if (p.startsWith("http://", true) || p.startsWith("https://", true)) p
        else "https://image.tmdb.org/t/p/$size$p"
    }

    /**
     * A blank query returns null without any request. Only the first entry of page 1 is used. A
     * missing id defaults to 0, so takeIf drops such a result.
     */
    fun searchTvBestMatch(query: String): TvSearchResult? {
        val q = query.trim()
        if (q.isBlank()) return null

        // Encoding keeps spaces and symbols in the title from breaking the query string; for
        // example, "Doctor Who" becomes "Doctor+Who".
        val enc = URLEncoder.encode(q, "UTF-8")
        val url =
            "${System.getProperty("tmdb.url", "https://api.themoviedb.org")}/3/search/tv" +
            "?api_key=$apiKey" +
            "&language=en-US" +
            "&query=$enc" +
            "&page=1" +
            "&include_adult=false"

        val body = httpGet(url) ?: return null
        val root = JSONObject(body)
        val results = root.optJSONArray("results") ?: JSONArray()
        if (results.length() == 0) return null

        val o = results.optJSONObject(0) ?: return null
        val id = o.optInt("id", 0)
        val name = o.optString("name", "")
        val first = o.optString("first_air_date", "")
        val overview = o.optString("overview", "")
        val poster = img(o.optString("poster_path", ""), "w500")
        val backdrop = img(o.optString("backdrop_path", ""), "w1280")

        return TvSearchResult(
            id = id,
            name = name,
            firstAirDate = first,
            overview = overview,
            posterPath = poster,
            backdropPath = backdrop
        ).takeIf { it.id > 0 }
    }

    /**
     * An id of zero or less is rejected before any request. A body without an id parses to 0 and
     * is turned into null by takeIf.
     */
    fun getTvDetails(tvId: Int): TvDetails? {
        if (tvId <= 0) return null
        val url =
            "${System.getProperty("tmdb.url", "https://api.themoviedb.org")}/3/tv/$tvId" +
            "?api_key=$apiKey" +
            "&language=en-US"

        val body = httpGet(url) ?: return null
        val o = JSONObject(body)
        return TvDetails(
            id = o.optInt("id", 0),
            name = o.optString("name", ""),
            overview = o.optString("overview", ""),
            firstAirDate = o.optString("first_air_date", ""),
            posterPath = img(o.optString("poster_path", ""), "w500"),
            backdropPath = img(o.optString("backdrop_path", ""), "w1280")
        ).takeIf { it.id > 0 }
    }

    /**
     * Season 0 is allowed, and only negative season numbers are rejected. Entries that are not
     * objects, or that have no episode_number or one of zero or less, are skipped. The rest keep
     * the order of the response.
     */
    fun getSeasonEpisodes(tvId: Int, seasonNumber: Int): List<EpisodeMeta> {
        if (tvId <= 0 || seasonNumber < 0) return emptyList()
        val url =
            "${System.getProperty("tmdb.url", "https://api.themoviedb.org")}/3/tv/$tvId/season/$seasonNumber" +
            "?api_key=$apiKey" +
            "&language=en-US"

        val body = httpGet(url) ?: return emptyList()
        val root = JSONObject(body)
        val eps = root.optJSONArray("episodes") ?: return emptyList()

        val out = ArrayList<EpisodeMeta>(eps.length())
        for (i in 0 until eps.length()) {
            val e = eps.optJSONObject(i) ?: continue
            val num = e.optInt("episode_number", -1)
            if (num <= 0) continue
            out.add(
                EpisodeMeta(
                    episodeNumber = num,
                    name = e.optString("name", ""),
                    overview = e.optString("overview", ""),
                    stillPath = img(e.optString("still_path", ""), "w780")
                )
            )
        }
        return out
    }
}
