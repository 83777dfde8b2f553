/*
 * Stand-in for the three servers the app talks to, none of which can be reached here:
 * the operator's portal (/config/<code>/control.php), the IPTV server (Xtream Codes
 * /player_api.php) and TMDB (/3/...). One JDK HTTP server on loopback; every reply is computed
 * from the request and stubs/data.json. Image paths in the data ("/img/...") are made absolute
 * on this server, which answers each with a small PNG of one solid colour computed from the path.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val data: JSONObject) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Runs before each JSON reply with the request's path and query; a test can hold a reply back here.
     */
    @Volatile var hold: (String) -> Unit = {}

    init {
        // Requests are answered side by side, so one held reply doesn't hold the others
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val (code, body) = try {
                hold(ex.requestURI.toString())
                route(ex.requestURI.path, query(ex))
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString()).toString()
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.createContext("/img/") { ex ->
            val bytes = image(ex.requestURI.path)
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun route(path: String, q: Map<String, String>): Pair<Int, String> {
        val parts = path.trim('/').split("/")
        return when {
            parts.size == 3 && parts[0] == "config" && parts[2] == "control.php" -> control(parts[1])
            path.endsWith("/player_api.php") -> 200 to playerApi(q)
            // This search takes no API key and answers with only page 1 and its results, while the
            // real TMDB API refuses a request without a key and also reports total_pages and
            // total_results.
            parts.size == 3 && parts[0] == "3" && parts[1] == "search" && parts[2] == "tv" -> {
                val words = q["query"].orEmpty().lowercase(Locale.US)
                val hits = tmdbShows().filter { words.isNotBlank() && it.getString("name").lowercase(Locale.US).contains(words) }
                200 to JSONObject().put("page", 1).put("results", JSONArray(hits.map { tmdbShow(it) })).toString()
            }
            parts.size >= 3 && parts[0] == "3" && parts[1] == "tv" -> {
                val show = tmdbShows().firstOrNull { it.getInt("id").toString() == parts[2] }
                    ?: return 404 to """{"status_message":"The resource you requested could not be found."}"""
                if (parts.size == 5 && parts[3] == "season") {
                    val eps = show.getJSONObject("seasons").optJSONArray(parts[4])
                        ?: return 404 to """{"status_message":"The resource you requested could not be found."}"""
                    200 to JSONObject().put("season_number", parts[4].toInt()).put("episodes", absolute(eps)).toString()
                } else {
                    200 to tmdbShow(show).toString()
                }
            }
            else -> 404 to """{"error":"not found"}"""
        }
    }

    // -------------------- portal --------------------

    private fun control(code: String): Pair<Int, String> {
        val c = data.getJSONObject("customers").optJSONObject(code) ?: return 404 to """{"error":"unknown customer"}"""
        val out = JSONObject()
        for (k in c.keys()) if (k != "hosts") out.put(k, absolute(c.get(k)))
        val hosts = c.optJSONArray("hosts") ?: JSONArray()
        if (hosts.length() == 0) {
            out.put("host", base)
        } else {
            // localhost and 127.0.0.1 reach this same server under two addresses
            val urls = listOf(base, base.replace("127.0.0.1", "localhost"))
            out.put("host_urls", JSONArray((0 until hosts.length()).map {
                JSONObject().put("name", hosts.getString(it)).put("url", urls[it % urls.size])
            }))
        }
        return 200 to out.toString()
    }

    // -------------------- IPTV server --------------------

    private fun playerApi(q: Map<String, String>): String {
        val accounts = data.getJSONArray("accounts")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == q["username"] && it.getString("password") == q["password"] }
            ?: return """{"user_info":{"auth":0}}"""
        val status = account.getString("status")
        val userInfo = JSONObject().put("auth", 1).put("status", status).put("username", account.getString("username"))
        if (!status.equals("active", true) || q["action"].isNullOrBlank()) {
            return JSONObject().put("user_info", userInfo)
                .put("server_info", JSONObject().put("url", base).put("timestamp_now", System.currentTimeMillis() / 1000))
                .toString()
        }
        fun inCategory(key: String) = JSONArray(list(key).filter {
            q["category_id"].isNullOrBlank() || it.optString("category_id") == q["category_id"]
        }.map { absolute(it) })
        return when (q["action"]) {
            "get_live_categories" -> data.getJSONArray("live_categories").toString()
            "get_vod_categories" -> data.getJSONArray("vod_categories").toString()
            "get_series_categories" -> data.getJSONArray("series_categories").toString()
            "get_live_streams" -> inCategory("live_streams").toString()
            "get_vod_streams" -> inCategory("vod_streams").toString()
            "get_series" -> inCategory("series").toString()
            "get_vod_info" -> {
                val info = data.getJSONObject("vod_info").optJSONObject(q["vod_id"].orEmpty()) ?: return "{}"
                val movie = list("vod_streams").first { it.getInt("stream_id").toString() == q["vod_id"] }
                JSONObject().put("info", absolute(info))
                    .put("movie_data", JSONObject().put("stream_id", movie.getInt("stream_id")).put("name", movie.getString("name")))
                    .toString()
            }
            "get_series_info" -> data.getJSONObject("series_info").optJSONObject(q["series_id"].orEmpty())?.let { absolute(it).toString() } ?: "{}"
            "get_short_epg" -> shortEpg(q["stream_id"].orEmpty(), q["limit"]?.toIntOrNull() ?: 4).toString()
            else -> "[]"
        }
    }

    /**
     * Programmes back to back from the start of the current half hour; title and description
     * Base64-encoded, times as text (UTC) and as Unix seconds.
     */
    private fun shortEpg(streamId: String, limit: Int): JSONObject {
        val progs = data.getJSONObject("epg").optJSONArray(streamId) ?: JSONArray()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val b64 = Base64.getEncoder()
        var start = System.currentTimeMillis() / 1_800_000L * 1_800_000L
        val out = JSONArray()
        for (i in 0 until minOf(limit, progs.length())) {
            val p = progs.getJSONObject(i)
            val end = start + p.optInt("minutes", 30) * 60_000L
            out.put(JSONObject()
                .put("id", "$streamId$i")
                .put("title", b64.encodeToString(p.getString("title").toByteArray()))
                .put("description", b64.encodeToString(p.optString("description").toByteArray()))
                .put("start", fmt.format(Date(start)))
                .put("end", fmt.format(Date(end)))
                .put("start_timestamp", (start / 1000).toString())
                .put("stop_timestamp", (end / 1000).toString()))
            start = end
        }
        return JSONObject().put("epg_listings", out)
    }

    // -------------------- TMDB --------------------

    private fun tmdbShows(): List<JSONObject> = list("tmdb")

    private fun tmdbShow(show: JSONObject): JSONObject {
        val out = JSONObject()
        // Show replies here leave out the seasons entry, while a real TMDB TV details reply
        // includes a list of season summaries.
        for (k in show.keys()) if (k != "seasons") out.put(k, absolute(show.get(k)))
        return out
    }

    // -------------------- helpers --------------------

    /**
     * A 64x64 PNG of one bright colour, its hue computed from the path, so that two images tell apart.
     */
    private fun image(path: String): ByteArray {
        val rgb = Color.HSBtoRGB((path.hashCode() and 0xFFFF) / 65536f, 0.6f, 0.85f)
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { rgb }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun list(key: String): List<JSONObject> {
        val arr = data.getJSONArray(key)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * A copy with each "/img/..." string made into a URL on this server.
     */
    private fun absolute(v: Any): Any = when (v) {
        is JSONObject -> JSONObject().also { o -> for (k in v.keys()) o.put(k, absolute(v.get(k))) }
        is JSONArray -> JSONArray((0 until v.length()).map { absolute(v.get(it)) })
        is String -> if (v.startsWith("/img/")) base + v else v
        else -> v
    }

    companion object {
        /**
         * Starts the stand-in and points the app's two settings at it.
         */
        fun startForApp(): StubServer {
            val s = StubServer(JSONObject(File("stubs/data.json").readText())).start()
            System.setProperty("portal.url", s.base)
            System.setProperty("tmdb.url", s.base)
            return s
        }
    }
}
