/*
 * Shows one category of series at a time as a horizontal row of poster cards, with a large hero
 * area above that shows the focused series' backdrop, title, meta line and plot. On create, a
 * worker thread loads the category list, selects the first category, then loads that category's
 * series into the row; the dropdown opens a dialog to switch category. Focusing a card fills the
 * hero from list data and, when the plot or backdrop looks missing, fetches series details over
 * HTTP, merges them into the card, caches them by series id and shows them again. Worker threads
 * hand results back through runOnUiThread, and currentCategory and lastFocusedSeriesId decide
 * whether a late reply may still change the screen.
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
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class SeriesActivity : AppCompatActivity() {
    /**
     * A picker entry; id is passed to getSeries and name is shown in the label, meta line and
     * picker. Parsed ids are never blank. Equality is structural, so two picks of the same
     * category count as the same owner in the reply guard of loadSeriesForCategory.
     */
    data class Category(val id: String, val name: String)

    /**
     * One row item. The poster is drawn on the card and the fanart behind the hero. categoryName
     * is filled by parseSeries, while the hero meta line reads the category from currentCategory.
     */
    private data class SeriesCard(
        val seriesId: Int,
        val title: String,
        val poster: String,
        val fanart: String,
        val plot: String,
        val year: String,
        val rating: String,
        val categoryName: String = ""
    )

    /**
     * Hero backdrop; applyHero reuses its current drawable as the placeholder for the next image.
     */
    private lateinit var bg: ImageView
    private lateinit var scrim: View

    /**
     * Opens the category picker and also takes focus when a category has no series.
     */
    private lateinit var dropdown: FrameLayout
    private lateinit var dropdownLabel: TextView
    private lateinit var progress: ProgressBar

    private lateinit var infoTitle: TextView
    private lateinit var infoMeta: TextView
    private lateinit var infoPlot: TextView

    private lateinit var row: RecyclerView
    private lateinit var rowAdapter: SeriesRowAdapter

    /**
     * Replaced once, on the UI thread, after categories load; while it is empty, dropdown clicks
     * do nothing.
     */
    private var categories: List<Category> = emptyList()
    /**
     * Set on the UI thread before each series load so that replies for older picks can be told
     * apart and dropped.
     */
    private var currentCategory: Category? = null

    // fetched series details, keyed by series id
    private val detailsCache = ConcurrentHashMap<Int, SeriesCard>()
    /**
     * -1 means nothing is focused yet; parseSeries drops ids <= 0, so no card can match it.
     */
    private var lastFocusedSeriesId: Int = -1

    /**
     * Built on first use and shared by every detail request.
     */
    private val http by lazy { OkHttpClient.Builder().build() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        bg = findViewById(R.id.seriesBg)
        scrim = findViewById(R.id.seriesScrim)

        infoTitle = findViewById(R.id.seriesTitle)
        infoMeta = findViewById(R.id.seriesMeta)
        infoPlot = findViewById(R.id.seriesPlot)

        dropdown = findViewById(R.id.seriesCategoryDropdown)
        dropdownLabel = findViewById(R.id.seriesCategoryLabel)
        progress = findViewById(R.id.seriesProgress)

        row = findViewById(R.id.seriesRow)
        row.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // With both clips off, the cards can scroll into the 22dp side padding, and a focused card
        // that scales up can draw past its bounds.
        row.clipToPadding = false
        row.clipChildren = false
        row.setPadding(dp(22), dp(8), dp(22), dp(18))
        // The row itself takes no focus, so D-pad focus lands on the cards.
        row.isFocusable = false

        row.itemAnimator = null
        row.setHasFixedSize(true)

        // A click opens SeriesInfoActivity with the id passed as a string. Focus first shows the
        // list data at once, then may fetch richer details.
        rowAdapter = SeriesRowAdapter(
            items = emptyList(),
            onClick = { card ->
                val i = Intent(this, SeriesInfoActivity::class.java)
                i.putExtra("series_id", card.seriesId.toString())
                i.putExtra("series_name", card.title)
                startActivity(i)
            },
            onFocused = { card ->
                applyHero(card)
                maybeFetchDetails(card)
            }
        )
        row.adapter = rowAdapter

        // Only the visual focus ring and scale; the no-op lambda adds no behaviour on focus.
        installFocusFrame(dropdown, radiusDp = 16) { }
        dropdown.setOnClickListener {
            if (categories.isNotEmpty()) showCategoryPicker()
        }

        // The spinner stays up until the category reply, or the series reply that follows it,
        // turns it off.
        setLoading(true)
        infoTitle.text = "Series"
        infoMeta.text = " "
        infoPlot.text = " "

        loadCategoriesThenFirst()
    }

    /**
     * Runs the network call off the UI thread. Entries with a blank category_id are dropped, and a
     * blank decoded name becomes "Category". When nothing is left, loading stops, the label reads
     * "No categories" and no series load starts.
     */
    private fun loadCategoriesThenFirst() {
        thread {
            try {
                val creds = readCreds(this)

                val arr = getSeriesCategories(creds)
                val out = ArrayList<Category>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = Base64Fix.decodeMaybe(o.optString("category_name", "Category")).trim()
                    val id = o.optString("category_id", "").trim()
                    if (id.isNotBlank()) out.add(Category(id, name.ifBlank { "Category" }))
                }

                runOnUiThread {
                    categories = out
                    if (categories.isEmpty()) {
                        setLoading(false)
                        dropdownLabel.text = "No categories"
                        Toast.makeText(this, "No series categories found.", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // The first category loads at once, and focus moves into its row.
                    selectCategory(categories.first(), autoFocusRow = true)
                }
            } catch (e: Exception) {
                // Any exception in the worker, from reading credentials through parsing, ends up
                // here.
                runOnUiThread {
                    setLoading(false)
                    dropdownLabel.text = "Error loading categories"
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * currentCategory is set before the load starts, so the reply guard always compares against
     * the latest pick.
     */
    private fun selectCategory(cat: Category, autoFocusRow: Boolean) {
        currentCategory = cat
        dropdownLabel.text = cat.name
        loadSeriesForCategory(cat, autoFocusRow)
    }

    private fun loadSeriesForCategory(cat: Category, autoFocusRow: Boolean) {
        setLoading(true)
        thread {
            try {
                val creds = readCreds(this)

                val arr = getSeries(creds, cat.id)
                val cards = parseSeries(arr, cat.name)

                runOnUiThread {
                    // A later pick owns the row; its own reply ends the loading
                    if (currentCategory != cat) return@runOnUiThread
                    setLoading(false)

                    // With no series, the row is cleared, the hero is reset and focus goes to the
                    // dropdown, because no card exists to focus.
                    if (cards.isEmpty()) {
                        rowAdapter.setItems(emptyList())
                        infoTitle.text = "Series"
                        infoMeta.text = cat.name
                        infoPlot.text = "No series found in this category."
                        bg.setImageResource(android.R.color.black)
                        if (autoFocusRow) dropdown.requestFocus()
                        return@runOnUiThread
                    }

                    rowAdapter.setItems(cards)
                    // The hero shows the first card before any card has focus, and its details may
                    // be fetched.
                    applyHero(cards.first())
                    maybeFetchDetails(cards.first())

                    if (autoFocusRow) {
                        // Posted so that layout after setItems has created the view holder; if
                        // position 0 is still not laid out, findViewHolderForAdapterPosition
                        // returns null and focus does not move.
                        row.post {
                            row.scrollToPosition(0)
                            row.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }
                }
            } catch (e: Exception) {
                // On failure the row keeps whatever items it showed before.
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Skips entries that are not objects and entries whose series_id is not a positive integer.
     * The poster comes from "cover", or from "stream_icon" only when "cover" is absent. Example:
     * cover "a" with an empty cover_big gives poster "a" and fanart "a", which later makes
     * maybeFetchDetails fetch, because the fanart equals the poster.
     */
    private fun parseSeries(arr: JSONArray, catName: String): List<SeriesCard> {
        val out = ArrayList<SeriesCard>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = Base64Fix.decodeMaybe(o.optString("name", "Series")).trim().ifBlank { "Series" }
            // A missing id defaults to "0" and a non-numeric one also maps to 0; both are skipped
            // by the check below.
            val sid = o.optString("series_id", "0").trim().toIntOrNull() ?: 0
            if (sid <= 0) continue

            val poster = o.optString("cover", o.optString("stream_icon", "")).trim()
            val coverBig = o.optString("cover_big", "").trim()
            val fanart = coverBig.ifBlank { poster }

            val plot = Base64Fix.decodeMaybe(
                o.optString("plot", o.optString("description", ""))
            ).trim()

            val year = o.optString("year", "").trim()
            val rating = o.optString("rating", "").trim()

            out.add(
                SeriesCard(
                    seriesId = sid,
                    title = title,
                    poster = poster,
                    fanart = fanart,
                    plot = plot,
                    year = year,
                    rating = rating,
                    categoryName = catName
                )
            )
        }
        return out
    }

    // -------------------- Details fetch --------------------

    private fun maybeFetchDetails(card: SeriesCard) {
        // Recorded before any early return, so a slower fetch for a card focused earlier no longer
        // matches and is not shown.
        lastFocusedSeriesId = card.seriesId

        // Fetch if plot missing OR fanart looks missing/same as poster
        val shouldFetch =
            card.plot.isBlank() ||
                    card.fanart.isBlank() ||
                    (card.poster.isNotBlank() && card.fanart == card.poster)

        // With a plot and a distinct backdrop already present, neither the cache nor the network
        // is consulted.
        if (!shouldFetch) return

        // cache hit
        detailsCache[card.seriesId]?.let { cached ->
            if (lastFocusedSeriesId == cached.seriesId) applyHero(cached)
            // A cached merge is reused without a new request.
            return
        }

        thread {
            try {
                val creds = readCreds(this)
                val root = getSeriesInfoHttp(creds, card.seriesId)
                val merged = mergeSeriesDetails(card, root)
                // Written from the worker thread and read on the UI thread, hence the concurrent
                // map.
                detailsCache[card.seriesId] = merged

                runOnUiThread {
                    // Example: focus id 5, then id 9 before 5's reply arrives; 5's merge is cached
                    // but not shown, because the last focused id is now 9.
                    if (lastFocusedSeriesId == merged.seriesId) applyHero(merged)
                }
            } catch (_: Exception) {
                // failures are ignored; the hero keeps the list data
            }
        }
    }

    private fun mergeSeriesDetails(base: SeriesCard, root: JSONObject?): SeriesCard {
        // A null root, as getSeriesInfoHttp returns for missing credentials or a failed request,
        // leaves the card unchanged.
        if (root == null) return base

        // details live under "info" when present
        val info = root.optJSONObject("info") ?: root

        val plot = Base64Fix.decodeMaybe(info.optString("plot", info.optString("description", ""))).trim()
        val rating = info.optString("rating", "").trim()

        // year taken from "releaseDate" / "releasedate", else "year"
        val releaseYear = info.optString("releaseDate", info.optString("releasedate", "")).trim().take(4)
        val year = releaseYear.ifBlank { info.optString("year", "").trim() }

        val cover = info.optString("cover", "").trim()
        val coverBig = info.optString("cover_big", "").trim()

        // backdrop_path can be a string OR array
        val backdrop =
            (info.opt("backdrop_path") as? String).orEmpty().trim().ifBlank {
                // Reached when backdrop_path is a blank string, missing or not a string. For an
                // array, the first non-blank element is used, so ["", "u"] gives "u"; otherwise
                // the result is "".
                val arr = info.optJSONArray("backdrop_path")
                if (arr != null && arr.length() > 0) {
                    // find first non-blank
                    var out = ""
                    for (i in 0 until arr.length()) {
                        val s = arr.optString(i, "").trim()
                        if (s.isNotBlank()) { out = s; break }
                    }
                    out
                } else ""
            }

        // The list poster wins; the detail cover only fills a blank poster.
        val posterFinal = base.poster.ifBlank { cover }
        // cover_big is preferred over the backdrop, and a candidate that is not an http(s) or
        // protocol-relative URL is dropped.
        val betterCandidate = firstNonBlank(coverBig, backdrop)
        val betterFanart = if (looksLikeRealUrl(betterCandidate)) betterCandidate else ""
        val shouldUpgradeFanart =
            base.fanart.isBlank() || (posterFinal.isNotBlank() && base.fanart == posterFinal)
        val fanartFinal = if (shouldUpgradeFanart) {
            betterFanart.ifBlank { base.fanart }.ifBlank { posterFinal }
        } else {
            // Reaching here means base.fanart is non-blank and differs from the poster, so it is
            // kept.
            base.fanart.ifBlank { betterFanart }.ifBlank { posterFinal }
        }

        // Each detail value replaces the list value only when it is non-blank.
        return base.copy(
            plot = plot.ifBlank { base.plot },
            rating = rating.ifBlank { base.rating },
            year = year.ifBlank { base.year },
            poster = posterFinal,
            fanart = fanartFinal
        )
    }

    /**
     * Scheme checks ignore case, and "//" protocol-relative URLs pass; a path such as "/img/a.jpg"
     * is rejected.
     */
    private fun looksLikeRealUrl(s: String): Boolean {
        val x = s.trim()
        if (x.isBlank()) return false
        return x.startsWith("http://", true) || x.startsWith("https://", true) || x.startsWith("//")
    }

    private fun firstNonBlank(vararg s: String): String = s.firstOrNull { it.isNotBlank() } ?: ""

    private fun applyHero(card: SeriesCard) {
        // A reply can come after the screen is gone, and Glide refuses a destroyed activity.
        if (isDestroyed) return
        // The backdrop falls back to the poster when the card has no fanart.
        val bgUrl = (card.fanart.ifBlank { card.poster }).trim()

        infoTitle.text = card.title

        val parts = ArrayList<String>()

        // Example meta line: "Drama • 2019 • ★ 7.5"; empty parts are left out along with their
        // separator.
        val catName = currentCategory?.name?.trim().orEmpty()
        if (catName.isNotBlank()) parts.add(catName)

        if (card.year.isNotBlank()) parts.add(card.year)

        if (card.rating.isNotBlank()) parts.add("★ ${card.rating}")

        infoMeta.text = if (parts.isEmpty()) " " else parts.joinToString(" • ")

        infoPlot.text = card.plot.ifBlank { " " }

        // A blank URL leaves the previous backdrop in place.
        if (bgUrl.isBlank()) return

        // The current image serves as both placeholder and error image, so the old backdrop stays
        // visible while loading and if the load fails; black is used only when nothing is shown
        // yet.
        val keep = bg.drawable
        val req = Glide.with(this)
            .load(bgUrl)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()

        if (keep != null) req.placeholder(keep).error(keep).into(bg)
        else req.error(android.R.color.black).into(bg)
    }

    // -------------------- Category picker --------------------

    private fun showCategoryPicker() {
        // Inflated without a parent, because the dialog hosts the view.
        val contentView = layoutInflater.inflate(R.layout.dialog_category_picker, null, false)
        val rv = contentView.findViewById<RecyclerView>(R.id.categoryList)

        rv.layoutManager = LinearLayoutManager(this)
        rv.clipToPadding = false
        rv.setPadding(dp(6), dp(6), dp(6), dp(6))
        rv.itemAnimator = null

        val dialog = AlertDialog.Builder(this)
            .setTitle("Select Category")
            .setView(contentView)
            .setNegativeButton("Close", null)
            .create()

        // Picking dismisses the dialog first; picking the current category again reloads it.
        val adapter = CategoryAdapter(categories) { selected ->
            dialog.dismiss()
            selectCategory(selected, autoFocusRow = true)
        }
        rv.adapter = adapter

        dialog.show()

        // -1 when the current category is not in the list, so position 0 gets focus instead.
        val focusIndex = categories.indexOfFirst { it.id == currentCategory?.id }
        rv.post {
            rv.scrollToPosition(if (focusIndex >= 0) focusIndex else 0)
            rv.findViewHolderForAdapterPosition(if (focusIndex >= 0) focusIndex else 0)
                ?.itemView?.requestFocus()
        }
    }

    // -------------------- helpers --------------------

    private fun setLoading(loading: Boolean) {
        // Only shows or hides the spinner; it does not block input.
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * One drawable is kept and toggled through its alpha. Any running animation is cancelled first
     * so fast focus moves don't stack. onFocus runs only when focus is gained.
     */
    private fun installFocusFrame(target: View, radiusDp: Int = 16, onFocus: () -> Unit) {
        target.isFocusable = true
        target.isFocusableInTouchMode = true

        val frame = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(2), Color.parseColor("#EEFFFFFF"))
        }
        frame.alpha = 0
        target.foreground = frame

        target.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate()
                .scaleX(if (hasFocus) 1.03f else 1.0f)
                .scaleY(if (hasFocus) 1.03f else 1.0f)
                .setDuration(120)
                .setInterpolator(DecelerateInterpolator())
                .start()

            frame.alpha = if (hasFocus) 255 else 0
            v.foreground = frame

            if (hasFocus) onFocus()
        }
    }

    /**
     * Binds a fixed list; any click hands back the bound Category.
     */
    private class CategoryAdapter(
        private val items: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name: TextView = itemView.findViewById(R.id.catName)

            fun bind(item: Category, onClick: (Category) -> Unit) {
                name.text = item.name

                val ctx = itemView.context
                // A new background is made per bind and captured by the listener, so focus tints
                // only this row's drawable.
                val bg = GradientDrawable().apply {
                    cornerRadius = 10 * ctx.resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                }
                itemView.background = bg

                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate()
                        .scaleX(if (hasFocus) 1.02f else 1.0f)
                        .scaleY(if (hasFocus) 1.02f else 1.0f)
                        .setDuration(120)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    bg.setColor(if (hasFocus) Color.parseColor("#44FFFFFF") else Color.TRANSPARENT)
                    v.background = bg
                }

                itemView.setOnClickListener { onClick(item) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onClick)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Holds the current category's cards; setItems swaps the whole list and rebinds every view.
     */
    private class SeriesRowAdapter(
        private var items: List<SeriesCard>,
        private val onClick: (SeriesCard) -> Unit,
        private val onFocused: (SeriesCard) -> Unit
    ) : RecyclerView.Adapter<SeriesRowAdapter.VH>() {

        fun setItems(newItems: List<SeriesCard>) {
            items = newItems
            notifyDataSetChanged()
        }

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val poster: ImageView = itemView.findViewById(R.id.poster)

            fun bind(item: SeriesCard, onClick: (SeriesCard) -> Unit, onFocused: (SeriesCard) -> Unit) {
                val ctx = itemView.context

                // The card uses the poster, else the fanart, and shows black when both are blank
                // or the load fails.
                val img = item.poster.ifBlank { item.fanart }.trim()
                if (img.isNotBlank()) {
                    Glide.with(ctx)
                        .load(img)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(android.R.color.black)
                        .into(poster)
                } else {
                    poster.setImageResource(android.R.color.black)
                }

                val r = 14 * ctx.resources.displayMetrics.density
                // The frame is rebuilt on each bind, so a recycled view never keeps another item's
                // drawable.
                val frame = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = r
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * ctx.resources.displayMetrics.density).toInt(), Color.parseColor("#EEFFFFFF"))
                }
                frame.alpha = 0
                itemView.foreground = frame

                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate()
                        .scaleX(if (hasFocus) UiTuning.SCALE_FOCUS else 1.0f)
                        .scaleY(if (hasFocus) UiTuning.SCALE_FOCUS else 1.0f)
                        .setDuration(120)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    frame.alpha = if (hasFocus) 255 else 0
                    v.foreground = frame

                    // Reports the item bound at the time focus is gained, not when it is lost.
                    if (hasFocus) onFocused(item)
                }

                itemView.setOnClickListener { onClick(item) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_series_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onClick, onFocused)
        }

        override fun getItemCount(): Int = items.size
    }

    // Fetch /player_api.php?action=get_series_info&series_id=...
    private fun getSeriesInfoHttp(credsAny: Any, seriesId: Int): JSONObject? {
        // If any of the three values is blank, the method returns null and mergeSeriesDetails
        // keeps the list data.
        val dns = getCredString(credsAny, "dns")
        val user = getCredString(credsAny, "username")
        val pass = getCredString(credsAny, "password")
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return null

        val base = normalizeBaseUrl(dns)
        // The username and password are URL-encoded so reserved characters survive in the query
        // string.
        val encUser = URLEncoder.encode(user, "UTF-8")
        val encPass = URLEncoder.encode(pass, "UTF-8")
        val url = "$base/player_api.php?username=$encUser&password=$encPass&action=get_series_info&series_id=$seriesId"

        val body = httpGet(url) ?: return null
        if (body.isBlank()) return null
        // A body that is not a JSON object throws here; maybeFetchDetails catches and ignores it.
        return JSONObject(body)
    }

    private fun normalizeBaseUrl(raw: String): String {
        var s = raw.trim()
        if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
            s = "http://$s"
        }
        return s.trimEnd('/')
    }

    /**
     * Returns null on a non-2xx status, a missing body or any exception; use closes the response
     * on every path.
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

    /**
     * Generic creds string getter that works whether readCreds(this) returns:
     * - JSONObject
     * - Map/HashMap
     * - a Kotlin class (data class or normal class)
     */
    private fun getCredString(credsAny: Any, key: String): String {
        // JSONObject and Map are read directly, and a missing key gives "".
        when (credsAny) {
            is JSONObject -> return credsAny.optString(key, "").trim()
            is Map<*, *> -> return credsAny[key]?.toString()?.trim().orEmpty()
        }

        // try getter: getDns()
        val cap = key.replaceFirstChar { it.uppercaseChar() }
        val getterName = "get$cap"
        try {
            // The getter name match is exact, so key "dns" looks for a public no-argument getDns,
            // inherited ones included.
            val m = credsAny.javaClass.methods.firstOrNull { it.name == getterName && it.parameterTypes.isEmpty() }
            val v = m?.invoke(credsAny)?.toString()
            if (!v.isNullOrBlank()) return v.trim()
        } catch (_: Exception) {
            // ignore
        }

        // try field: dns / username / password
        try {
            // Only fields declared on the object's own class are searched, matched
            // case-insensitively; isAccessible lets private fields be read.
            val f = credsAny.javaClass.declaredFields.firstOrNull { it.name.equals(key, ignoreCase = true) }
            if (f != null) {
                f.isAccessible = true
                val v = f.get(credsAny)?.toString()
                if (!v.isNullOrBlank()) return v.trim()
            }
        } catch (_: Exception) {
            // ignore
        }

        // "" tells getSeriesInfoHttp that the value is missing.
        return ""
    }

    /**
     * Example: 22 at density 2.0 gives 44; fractional results are truncated toward zero.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
