/*
 * Shows a Live TV browser: a category dropdown above a horizontal row of channel cards, with a
 * hero area (background image, title, meta line, plot) describing the focused card. Categories and
 * per-category streams are fetched on worker threads, and the UI work is posted back with
 * runOnUiThread, where a check on currentCategory drops replies for a category the user has since
 * left. Focusing a card fills the hero and fetches a short EPG, which is cached per stream id.
 * Clicking a card merges the row's channels into LiveSession and starts PlayerActivity. A
 * Favorites pseudo-category is built by matching LiveFavoritesStore URLs against the session
 * channel list.
 */
package com.britelio.newapp

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Views and screen state are touched on the main thread. Worker threads read credentials, fetch
 * and parse data, write epgCache and LiveSession, and post view updates back.
 */
class LiveActivity : AppCompatActivity() {

    private lateinit var bg: ImageView
    private lateinit var scrim: View

    private lateinit var infoTitle: TextView
    private lateinit var infoMeta: TextView
    private lateinit var infoPlot: TextView

    private lateinit var dropdown: FrameLayout
    private lateinit var dropdownLabel: TextView

    private lateinit var progress: ProgressBar
    private lateinit var row: RecyclerView
    private lateinit var rowAdapter: ChannelRowAdapter

    /**
     * Created on first use and shared by every httpGet call, so all EPG requests reuse one client.
     */
    private val http by lazy { OkHttpClient() }

    // Categories
    data class Category(val id: String, val name: String, val isFavorites: Boolean = false)

    /**
     * Filled once by loadCategoriesThenFirst. When Favorites is present it sits at index 0. The
     * dropdown opens the picker only while this list is non-empty.
     */
    private var categories: List<Category> = emptyList()
    /**
     * The category whose row is shown or loading. Loaders compare their reply against it to ignore
     * a category the user has left. Because Category is a data class, two picks with the same id,
     * name and flag count as the same category.
     */
    private var currentCategory: Category? = null

    // Cache EPG per channel
    private val epgCache = ConcurrentHashMap<Int, List<EpgEntry>>() // stream_id -> entries
    /**
     * Stream id of the card that last took focus, or -1 before any card has. EPG replies update
     * the plot only if this still matches their stream.
     */
    private var lastFocusedStreamId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies) // Reuses the Movies layout

        bg = findViewById(R.id.moviesBg)
        scrim = findViewById(R.id.moviesScrim)

        infoTitle = findViewById(R.id.moviesTitle)
        infoMeta = findViewById(R.id.moviesMeta)
        infoPlot = findViewById(R.id.moviesPlot)

        dropdown = findViewById(R.id.categoryDropdown)
        dropdownLabel = findViewById(R.id.categoryLabel)

        progress = findViewById(R.id.moviesProgress)

        row = findViewById(R.id.moviesRow)

        // Row setup
        row.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // With clipping disabled, focused cards can scale past their bounds and into the padding
        // without being cut off.
        row.setClipToPadding(false)
        row.setClipChildren(false)
        row.setPadding(dp(22), dp(8), dp(22), dp(18))
        // The row itself never takes focus. With FOCUS_AFTER_DESCENDANTS, focus lands on the cards
        // inside it.
        row.isFocusable = false
        row.overScrollMode = View.OVER_SCROLL_NEVER
        row.isNestedScrollingEnabled = false
        row.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        row.setHasFixedSize(true)
        row.itemAnimator = null

        // The row has two callbacks. A click builds the playback playlist and launches the player.
        // Focus drives the hero area and the EPG lookup.
        rowAdapter = ChannelRowAdapter(
            items = emptyList(),
            onClick = { card ->
                val creds = readCreds(this)
                val currentCatName = currentCategory?.name ?: ""

                // Merge the channels of the current row into the session playlist
                val existing = LiveSession.channels.toMutableList()
                val currentRowChannels = rowAdapter.items.map { c ->
                    LiveChannel(
                        name = c.title,
                        url = buildLiveStreamUrl(creds, c.streamId.toString()),
                        logoUrl = c.logo.ifBlank { null },
                        group = currentCatName,
                        streamId = c.streamId
                    )
                }
                val existingUrls = existing.mapNotNull { it.url }.toMutableSet()
                for (lc in currentRowChannels) {
                    // Only channels whose URL is not yet in the set are appended, and the set
                    // grows as the loop runs, so repeats within the row are skipped too. Example:
                    // the session holds A and B and the row shows B and C. After merging it holds
                    // A, B, C, and clicking C sets currentIndex to 2. If the clicked URL is not
                    // found, the index falls back to 0.
                    val u = lc.url
                    if (u != null && !existingUrls.contains(u)) {
                        existing.add(lc)
                        existingUrls.add(u)
                    }
                }
                LiveSession.channels = existing

                val urlToPlay = buildLiveStreamUrl(creds, card.streamId.toString())
                val index = LiveSession.channels.indexOfFirst { it.url == urlToPlay }
                LiveSession.currentIndex = if (index < 0) 0 else index

                val nowEpg = epgCache[card.streamId]?.firstOrNull()
                val nowTitle = nowEpg?.title ?: card.epgNow.ifBlank { card.title }
                var nowTime = ""
                if (nowEpg != null) {
                    // The time range comes from the first cached EPG entry, formatted as 12-hour
                    // time with AM/PM in the device locale. nowTime stays empty when this channel
                    // has nothing cached.
                    val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
                    val s = fmt.format(Date(nowEpg.startMillis))
                    val e = fmt.format(Date(nowEpg.endMillis))
                    nowTime = "$s – $e"
                }
                val nowDesc = nowEpg?.desc ?: if (infoPlot.text.isNullOrBlank()) {
                    "Enjoy this channel from your Xtream Live TV."
                } else {
                    // With no EPG description, the text currently in the plot area is reused. A
                    // plot holding a single space counts as blank and gets the fixed message above
                    // instead.
                    infoPlot.text.toString()
                }

                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("url", urlToPlay)
                intent.putExtra("title", card.title)
                intent.putExtra("extra_url", urlToPlay)
                intent.putExtra("extra_title", card.title)
                intent.putExtra("extra_is_live", true)
                intent.putExtra("extra_now_title", nowTitle)
                intent.putExtra("extra_now_time", nowTime)
                intent.putExtra("extra_now_desc", nowDesc)
                intent.putExtra("extra_logo_url", card.logo)
                intent.putExtra("extra_stream_id", card.streamId.toString())
                startActivity(intent)
            },
            onFocused = { card ->
                lastFocusedStreamId = card.streamId
                applyHero(card)
                maybeFetchEpg(card)
            }
        )

        row.adapter = rowAdapter

        // Dropdown focus/zoom
        installFocusFrame(dropdown, radiusDp = 16) { }
        // Clicks before categories have loaded, or after a failed load, do nothing.
        dropdown.setOnClickListener {
            if (categories.isNotEmpty()) showCategoryPicker()
        }

        // Load
        setLoading(true)
        infoTitle.text = "Live TV"
        infoMeta.text = " "
        infoPlot.text = " "

        // Starts the first network load. The progress bar stays visible until a category reply or
        // an error hides it.
        loadCategoriesThenFirst()
    }

    /**
     * Fetches the category list on a worker thread. The first entry is then selected on the UI
     * thread, and a session-wide channel preload starts on another thread.
     */
    private fun loadCategoriesThenFirst() {
        thread {
            try {
                val creds = readCreds(this)
                val arr = getLiveCategories(creds)

                val list = mutableListOf<Category>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = Base64Fix.decodeMaybe(o.optString("category_name", "Category")).trim()
                    val id = o.optString("category_id", "").trim()
                    // Entries without an id are dropped because the id is what
                    // loadChannelsForCategory passes to getLiveStreams. A blank name becomes
                    // Category instead.
                    if (id.isBlank()) continue
                    list.add(Category(id, if (name.isBlank()) "Category" else name))
                }

                // Add Favorites category first if user has any favorites
                val favUrls = LiveFavoritesStore.getFavorites(this)
                // Favorites is offered only if the store held at least one URL when categories
                // loaded. A favorite added later does not bring the entry in until the next load.
                if (favUrls.isNotEmpty()) {
                    list.add(0, Category("FAV", "★ Favorites", isFavorites = true))
                }

                // categories is assigned on the UI thread, the same thread that reads it in the
                // dropdown listener and the picker.
                runOnUiThread {
                    categories = list

                    if (categories.isEmpty()) {
                        setLoading(false)
                        dropdownLabel.text = "No categories"
                        Toast.makeText(this, "No live TV categories found.", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // When Favorites is present this opens the favorites row first; otherwise it
                    // opens the first server category. The preload below skips Favorites, since it
                    // has no server id.
                    selectCategory(categories.first(), autoFocusRow = true)
                }
                // Preload all live channels for the session
                preloadAllChannelsForSession(creds, list.filter { !it.isFavorites })

            } catch (e: Exception) {
                // Failures in reading credentials or fetching and parsing the category list end
                // the load here, and the message is shown in a toast.
                runOnUiThread {
                    setLoading(false)
                    dropdownLabel.text = "Error loading categories"
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Builds one flat channel list across the given categories, fetched one after another, and
     * replaces LiveSession with it. Any failure abandons the whole preload silently and leaves the
     * session as it was.
     */
    private fun preloadAllChannelsForSession(creds: XtreamApi.Creds, cats: List<Category>) {
        thread {
            try {
                val all = ArrayList<LiveChannel>()
                for (cat in cats) {
                    val cards = parseChannels(getLiveStreams(creds, cat.id))
                    for (c in cards) {
                        all.add(
                            LiveChannel(
                                name = c.title,
                                url = buildLiveStreamUrl(creds, c.streamId.toString()),
                                logoUrl = c.logo.ifBlank { null },
                                group = cat.name,
                                streamId = c.streamId
                            )
                        )
                    }
                }
                // The list is published in one assignment only after it is complete, so readers
                // see either the old list or the full new one.
                LiveSession.channels = all
                LiveSession.currentIndex = 0
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Shared entry point for the first load and the picker. currentCategory and the label change
     * before any fetch starts, so a reply for the previous pick is dropped when it arrives.
     */
    fun selectCategory(cat: Category, autoFocusRow: Boolean) {
        currentCategory = cat
        dropdownLabel.text = cat.name

        if (cat.isFavorites) {
            loadFavoritesCategory(autoFocusRow)
        } else {
            loadChannelsForCategory(cat, autoFocusRow)
        }
    }

    /**
     * Builds the Favorites row by matching stored favorite URLs against the session channel list.
     * A favorite appears only if its channel is in that list.
     */
    private fun loadFavoritesCategory(autoFocusRow: Boolean) {
        setLoading(true)

        thread {
            try {
                val favUrls = LiveFavoritesStore.getFavorites(this)
                // With an empty store, the row is cleared and focus moves to the dropdown, since
                // there is no card to focus.
                if (favUrls.isEmpty()) {
                    runOnUiThread {
                        setLoading(false)
                        rowAdapter.items = emptyList()
                        infoTitle.text = "Favorites"
                        infoMeta.text = " "
                        infoPlot.text = "No favorites yet. Long press a channel to add it."
                        bg.setImageResource(android.R.color.black)
                        if (autoFocusRow) dropdown.requestFocus()
                    }
                    return@thread
                }

                // Use the session channels; if none are loaded yet, fetch all categories
                var all = LiveSession.channels
                // When no preload has finished yet, every category is fetched here one by one. The
                // result is also stored in LiveSession so later clicks and Favorites loads reuse
                // it.
                if (all.isEmpty()) {
                    val creds = readCreds(this)
                    val catsJson = getLiveCategories(creds)
                    val tmpAll = ArrayList<LiveChannel>()
                    for (i in 0 until catsJson.length()) {
                        val o = catsJson.optJSONObject(i) ?: continue
                        val catId = o.optString("category_id", "").trim()
                        if (catId.isBlank()) continue
                        val catName = Base64Fix.decodeMaybe(o.optString("category_name", "Category")).trim()
                        val streams = getLiveStreams(creds, catId)
                        val cards = parseChannels(streams)
                        for (c in cards) {
                            tmpAll.add(
                                LiveChannel(
                                    name = c.title,
                                    url = buildLiveStreamUrl(creds, c.streamId.toString()),
                                    logoUrl = c.logo.ifBlank { null },
                                    group = catName,
                                    streamId = c.streamId
                                )
                            )
                        }
                    }
                    all = tmpAll
                    LiveSession.channels = tmpAll
                    LiveSession.currentIndex = 0
                }

                // Matching is by exact URL string, and channels without a URL never match.
                val favChannels = all.filter {
                    val u = it.url
                    u != null && favUrls.contains(u)
                }

                // Convert to cards for row UI
                val cards = favChannels.map { ch ->
                    ChannelCard(
                        streamId = ch.streamId ?: 0,
                        title = ch.name,
                        logo = ch.logoUrl ?: "",
                        fanart = ch.logoUrl ?: "",
                        number = "",
                        epgNow = ""
                    )
                }.filter { it.streamId > 0 }

                // Channels without a stream id were mapped to 0 and removed by the filter above,
                // so every card here has a positive id.
                runOnUiThread {
                    // The reply is dropped if the user moved off Favorites while this ran.
                    if (currentCategory?.isFavorites != true) return@runOnUiThread
                    setLoading(false)

                    // Favorites exist in the store, but none matched a loaded channel.
                    if (cards.isEmpty()) {
                        rowAdapter.items = emptyList()
                        infoTitle.text = "Favorites"
                        infoMeta.text = " "
                        infoPlot.text = "No favorites found for this session."
                        bg.setImageResource(android.R.color.black)
                        if (autoFocusRow) dropdown.requestFocus()
                        return@runOnUiThread
                    }

                    rowAdapter.items = cards
                    // The first card fills the hero immediately, before any card has taken focus.
                    applyHero(cards.first())
                    maybeFetchEpg(cards.first())

                    if (autoFocusRow) {
                        // Posting waits for the RecyclerView to lay out the new items. Before
                        // layout, there is no holder at position 0 and focus would not move.
                        row.post {
                            row.scrollToPosition(0)
                            row.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Loads one server category's streams on a worker thread and shows them in the row.
     */
    private fun loadChannelsForCategory(cat: Category, autoFocusRow: Boolean) {
        setLoading(true)

        thread {
            try {
                val creds = readCreds(this)
                val arr = getLiveStreams(creds, cat.id)
                val cards = parseChannels(arr)

                runOnUiThread {
                    // A later pick owns the row; its own reply ends the loading
                    if (currentCategory != cat) return@runOnUiThread
                    setLoading(false)

                    // An empty category still ends loading and hands focus to the dropdown so the
                    // user can pick another category.
                    if (cards.isEmpty()) {
                        rowAdapter.items = emptyList()
                        infoTitle.text = "Live TV"
                        infoMeta.text = cat.name
                        infoPlot.text = "No channels found in this category."
                        bg.setImageResource(android.R.color.black)
                        if (autoFocusRow) dropdown.requestFocus()
                        return@runOnUiThread
                    }

                    rowAdapter.items = cards
                    applyHero(cards.first())
                    maybeFetchEpg(cards.first())

                    if (autoFocusRow) {
                        row.post {
                            row.scrollToPosition(0)
                            row.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // -------------------------
    // Parsing
    // -------------------------
    fun parseChannels(arr: JSONArray): List<ChannelCard> {
        // Turns a stream JSON array into cards, with capacity sized to the input. Items that are
        // not objects, or lack a positive numeric stream_id, are skipped, so the result can be
        // shorter than the array.
        val out = ArrayList<ChannelCard>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue

            val name = Base64Fix.decodeMaybe(o.optString("name", "Channel")).trim()
            // optString reads stream_id whether it arrives as a number or a string. Anything
            // unparsable becomes 0 and is skipped. Example: "12a" gives null, then 0.
            val streamId = o.optString("stream_id", "0").trim().toIntOrNull() ?: 0
            if (streamId <= 0) continue

            val logo = o.optString("stream_icon", "").trim()
            // Without a cover, fanart reuses the logo so applyHero still has an image to show.
            val fanart = o.optString("cover", "").trim().ifBlank { logo }
            val number = o.optString("num", "").trim()

            // Current programme title from "now_playing" or "epg_title", if present
            val epgNow = Base64Fix.decodeMaybe(o.optString("now_playing", o.optString("epg_title",""))).trim()

            out.add(
                ChannelCard(
                    streamId = streamId,
                    title = if (name.isBlank()) "Channel" else name,
                    logo = logo,
                    fanart = fanart,
                    number = number,
                    epgNow = epgNow
                )
            )
        }
        return out
    }

    // -------------------------
    // Short EPG
    // -------------------------
    private fun maybeFetchEpg(card: ChannelCard) {
        // Claims the plot for this stream before any lookup, so an older fetch still in flight
        // stops writing to it.
        lastFocusedStreamId = card.streamId

        // use cache
        val cached = epgCache[card.streamId]
        // A cache hit is shown at once with no request.
        if (cached != null) {
            if (lastFocusedStreamId == card.streamId) applyEpgToPlot(cached)
            return
        }

        // fetch
        thread {
            try {
                val creds = readCreds(this)
                val entries = fetchShortEpg(creds, card.streamId)
                // Only non-empty results are cached, so a channel with no EPG is requested again
                // each time it gains focus.
                if (entries.isNotEmpty()) {
                    epgCache[card.streamId] = entries
                    runOnUiThread {
                        // If focus moved to another card while the request ran, the result is
                        // cached but not shown.
                        if (lastFocusedStreamId == card.streamId) applyEpgToPlot(entries)
                    }
                }
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Calls the get_short_epg action directly and keeps at most four entries with usable start and
     * end times. HTTP and JSON failures yield an empty list rather than an exception.
     */
    private fun fetchShortEpg(creds: XtreamApi.Creds, streamId: Int): List<EpgEntry> {
        val base = normalizeBaseUrl(creds.dns)
        // Username and password are form-encoded so reserved characters don't break the query
        // string.
        val user = URLEncoder.encode(creds.username, "UTF-8")
        val pass = URLEncoder.encode(creds.password, "UTF-8")
        val url = "$base/player_api.php?username=$user&password=$pass" +
                "&action=get_short_epg&stream_id=$streamId&limit=4"

        val body = httpGet(url) ?: return emptyList()
        val json = try { JSONObject(body) } catch (_: Exception) { return emptyList() }

        // The listing is accepted under either epg_listings or epg. A missing or non-array value
        // returns no entries.
        val epgArr = when {
            json.has("epg_listings") -> json.optJSONArray("epg_listings")
            json.has("epg") -> json.optJSONArray("epg")
            else -> null
        } ?: return emptyList()

        val out = ArrayList<EpgEntry>()
        for (i in 0 until epgArr.length()) {
            val o = epgArr.optJSONObject(i) ?: continue

            // Title/description may be base64-encoded
            val title = Base64Fix.decodeMaybe(o.optString("title", o.optString("epg_title","Program")))
            val desc = Base64Fix.decodeMaybe(o.optString("description", o.optString("epg_description","")))

            // The *_timestamp keys fall back to start and end. parseEpgTime accepts either epoch
            // digits or date strings.
            val startTs = o.optString("start_timestamp", o.optString("start","")).trim()
            val stopTs  = o.optString("stop_timestamp", o.optString("end","")).trim()

            val start = parseEpgTime(startTs)
            val end   = parseEpgTime(stopTs)

            // Entries whose times fail to parse are dropped rather than shown with zero times.
            if (start > 0 && end > 0) {
                out.add(EpgEntry(title = if (title.isBlank()) "Program" else title,
                    startMillis = start,
                    endMillis = end,
                    desc = if (desc.isBlank()) null else desc))
            }
            // The request asks for four entries, and this cap holds even if the server sends more.
            if (out.size >= 4) break
        }
        return out
    }

    /**
     * Normalises a start or stop value to epoch milliseconds. Blank or unparsable input returns 0,
     * which fetchShortEpg treats as invalid.
     */
    private fun parseEpgTime(raw: String): Long {
        val s = raw.trim()
        if (s.isEmpty()) return 0L
        // epoch seconds (or millis)
        if (s.all { it.isDigit() }) {
            val v = s.toLongOrNull() ?: return 0L
            // All-digit values below 100,000,000,000 are read as seconds. Example: 1700000000
            // becomes 1700000000000 ms, while a 13-digit value is kept as milliseconds.
            return if (v < 100_000_000_000L) v * 1000L else v
        }
        // "yyyy-MM-dd HH:mm:ss"
        return try {
            // Non-numeric values are read with this pattern in UTC. Creating a formatter per call
            // means worker threads never share one SimpleDateFormat, which is not thread-safe.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(s)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Writes the programme lines into the plot, one per line. Example: the first line reads 08:00
     * PM – 09:00 PM  News  (Now), followed by the next slot. An empty list blanks the plot to a
     * single space.
     */
    private fun applyEpgToPlot(list: List<EpgEntry>) {
        if (list.isEmpty()) {
            infoPlot.text = " "
            return
        }

        val sb = StringBuilder()
        val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
        // Times are shown in the device's time zone. The stored values are epoch milliseconds, so
        // no server zone carries over.
        fmt.timeZone = TimeZone.getDefault()

        list.forEachIndexed { idx, e ->
            if (idx > 0) sb.append('\n')
            val s = fmt.format(Date(e.startMillis))
            val end = fmt.format(Date(e.endMillis))
            // The first entry is labelled (Now) by its position in the list, without any
            // comparison to the clock.
            if (idx == 0) sb.append("$s – $end  ${e.title}  (Now)")
            else sb.append("$s – $end  ${e.title}")
        }
        infoPlot.text = sb.toString()
    }

    // -------------------------
    // Hero UI
    // -------------------------
    private fun applyHero(card: ChannelCard) {
        // A reply can come after the screen is gone, and Glide refuses a destroyed activity.
        if (isDestroyed) return
        // The background prefers fanart and falls back to the logo. A load error, or no URL at
        // all, shows black rather than the previous channel's image.
        val bgUrl = if (card.fanart.isNotBlank()) card.fanart else card.logo
        if (bgUrl.trim().isNotBlank()) {
            Glide.with(this).load(bgUrl.trim())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(android.R.color.black)
                .into(bg)
        } else bg.setImageResource(android.R.color.black)

        infoTitle.text = card.title

        // meta
        val cat = currentCategory?.name?.trim().orEmpty()
        // The meta line joins the channel number and the category name. Example: number 5 in
        // Sports gives Ch 5 • Sports. With neither, a single space is shown.
        val bits = ArrayList<String>()
        if (card.number.isNotBlank()) bits.add("Ch ${card.number}")
        if (cat.isNotBlank()) bits.add(cat)
        infoMeta.text = if (bits.isEmpty()) " " else bits.joinToString(" • ")

        // plot temporarily; will update with EPG
        infoPlot.text = if (card.epgNow.isNotBlank()) card.epgNow else " "
    }

    // -------------------------
    // Dropdown picker
    // -------------------------
    private fun showCategoryPicker() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_category_picker, null, false)
        val rv = dialogView.findViewById<RecyclerView>(R.id.categoryList)
        rv.layoutManager = LinearLayoutManager(this)
        rv.setClipToPadding(false)
        rv.setPadding(dp(6), dp(6), dp(6), dp(6))
        rv.itemAnimator = null

        // The dialog is built before the adapter so the row click can dismiss it before switching
        // category.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle("Select Category")
            .setNegativeButton("Close", null)
            .create()

        val adapter = CategoryAdapter(categories) { cat ->
            dialog.dismiss()
            selectCategory(cat, autoFocusRow = true)
        }
        rv.adapter = adapter

        dialog.show()

        // The current pick is found by both id and the favorites flag. If none matches, the first
        // row is focused.
        val selectedIndex = categories.indexOfFirst { it.id == currentCategory?.id && it.isFavorites == currentCategory?.isFavorites }
        // Posted so it runs after the shown dialog lays out its list. If the row has not been
        // bound, there is no holder and focus stays where the dialog puts it.
        rv.post {
            val pos = if (selectedIndex >= 0) selectedIndex else 0
            rv.scrollToPosition(pos)
            rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        }
    }

    // -------------------------
    // Loading + helpers
    // -------------------------
    private fun setLoading(loading: Boolean) {
        // Only the bar's visibility changes. The row and dropdown stay interactive while loading.
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Gives a view a focus ring and a slight zoom. A rounded outline drawable, set as the
     * foreground, starts fully transparent and turns opaque on focus while the view scales to
     * 1.03. onFocus runs only when focus is gained.
     */
    private fun installFocusFrame(target: View, radiusDp: Int = 16, onFocus: () -> Unit) {
        target.isFocusable = true
        target.isFocusableInTouchMode = true

        val ring = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(2), Color.parseColor("#EEFFFFFF"))
            alpha = 0
        }
        target.foreground = ring

        // Cancelling first stops a half-finished zoom from fighting the new one when focus flips
        // quickly.
        target.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate().scaleX(if (hasFocus) 1.03f else 1f).scaleY(if (hasFocus) 1.03f else 1f)
                .setDuration(120).setInterpolator(DecelerateInterpolator()).start()

            ring.alpha = if (hasFocus) 255 else 0
            v.foreground = ring

            if (hasFocus) onFocus()
        }
    }

    /**
     * Converts dp to pixels, truncating the result. Example: at density 2.75, dp(22) is 60.5 and
     * becomes 60.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim().let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "http://$it"
        }
        return trimmed.trimEnd('/')
    }

    /**
     * Blocking GET, called only from worker threads. A non-2xx reply, a missing body or any
     * exception all return null, and use closes the response in each case.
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

    // -------------------------
    // Adapters + models
    // -------------------------
    data class ChannelCard(
        val streamId: Int,
        val title: String,
        val logo: String,
        val fanart: String,
        val number: String,
        val epgNow: String
    )

    /**
     * Times are epoch milliseconds from parseEpgTime. desc is null rather than blank when there is
     * no description.
     */
    private data class EpgEntry(
        val title: String,
        val startMillis: Long,
        val endMillis: Long,
        val desc: String?
    )

    /**
     * Row adapter (poster cards)
     */
    private class ChannelRowAdapter(
        items: List<ChannelCard>,
        private val onClick: (ChannelCard) -> Unit,
        private val onFocused: (ChannelCard) -> Unit
    ) : RecyclerView.Adapter<ChannelRowAdapter.VH>() {

        /**
         * Every assignment triggers a full notifyDataSetChanged with no diffing, so callers always
         * replace the whole list.
         */
        var items: List<ChannelCard> = items
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode_fanart_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onClick, onFocused)
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val poster = itemView.findViewById<ImageView>(R.id.poster)

            fun bind(
                item: ChannelCard,
                onClick: (ChannelCard) -> Unit,
                onFocused: (ChannelCard) -> Unit
            ) {
                val ctx = itemView.context

                // use logo/fanart as poster image
                val imgUrl = if (item.logo.isNotBlank()) item.logo.trim() else item.fanart.trim()
                // The poster prefers the logo over fanart, the reverse of applyHero's order.
                if (imgUrl.isNotBlank()) {
                    Glide.with(ctx).load(imgUrl)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(android.R.color.black)
                        .into(poster)
                } else {
                    poster.setImageResource(android.R.color.black)
                }

                // Each bind installs a fresh ring and focus listener, replacing those from the
                // item this holder showed before, so the callbacks always refer to the current
                // item.
                val ring = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 14 * ctx.resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * ctx.resources.displayMetrics.density).toInt(), Color.parseColor("#EEFFFFFF"))
                    alpha = 0
                }
                itemView.foreground = ring

                // The scale comes from UiTuning.SCALE_FOCUS. onFocused is the activity hook that
                // updates the hero and the EPG.
                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate().scaleX(if (hasFocus) UiTuning.SCALE_FOCUS else 1f).scaleY(if (hasFocus) UiTuning.SCALE_FOCUS else 1f)
                        .setDuration(120).setInterpolator(DecelerateInterpolator()).start()

                    ring.alpha = if (hasFocus) 255 else 0
                    v.foreground = ring

                    if (hasFocus) onFocused(item)
                }

                itemView.setOnClickListener { onClick(item) }

                // Long-press toggles favorite
                itemView.setOnLongClickListener { v: View ->
                    try {
                        // The favorite is keyed by the same built stream URL that the Favorites
                        // row later matches against. group is left null here.
                        val creds = readCreds(v.context)
                        val url = buildLiveStreamUrl(creds, item.streamId.toString())
                        val ch = LiveChannel(
                            name = item.title,
                            url = url,
                            logoUrl = item.logo.ifBlank { null },
                            group = null,
                            streamId = item.streamId
                        )
                        // toggleFavorite's result picks the message. Any exception is swallowed
                        // with no toast.
                        val added = LiveFavoritesStore.toggleFavorite(v.context, ch)
                        Toast.makeText(
                            v.context,
                            if (added) "Added to Favorites" else "Removed from Favorites",
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (_: Exception) { }
                    // Returning true consumes the long press, so releasing it does not also fire
                    // the click and start playback.
                    true
                }
            } // fun bind
        } // class VH
    }

    /**
     * Category list adapter for dialog
     */
    private class CategoryAdapter(
        private val items: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onClick)
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name = itemView.findViewById<TextView>(R.id.catName)

            fun bind(item: Category, onClick: (Category) -> Unit) {
                name.text = item.name

                val ctx = itemView.context
                // Each row gets its own background drawable. On focus it is recoloured to
                // highlight the row, and the row scales to 1.02.
                val bgDrawable = GradientDrawable().apply {
                    cornerRadius = 10 * ctx.resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                }
                itemView.background = bgDrawable

                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f)
                        .setDuration(120).setInterpolator(DecelerateInterpolator()).start()

                    bgDrawable.setColor(if (hasFocus) Color.parseColor("#44FFFFFF") else Color.TRANSPARENT)
                    v.background = bgDrawable
                }

                // The click hands the category back to showCategoryPicker, which dismisses the
                // dialog and selects it.
                itemView.setOnClickListener { onClick(item) }
            }
        }
    }
}
