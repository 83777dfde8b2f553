/*
 * Shows a horizontal row of movies from one chosen category over a full-screen backdrop, with a
 * text panel describing the focused movie, and fills both from a player_api.php style service. On
 * create it loads the category list on a worker thread, picks the first category, and loads that
 * category's streams into MovieRowAdapter. Focusing a card updates the backdrop and text through
 * applyHero; when the card has no plot, maybeFetchDetails also fetches get_vod_info on a worker
 * thread and caches the merged result. Each thread block returns to the views through
 * runOnUiThread, where currentCategory and lastFocusedStreamId decide whether a late reply may
 * still change the screen. Clicking a card opens PlayerActivity with a URL and title, and clicking
 * the dropdown opens a dialog listing the categories.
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

class MoviesActivity : AppCompatActivity() {

    private lateinit var bg: ImageView
    private lateinit var scrim: View

    private lateinit var infoTitle: TextView
    private lateinit var infoMeta: TextView
    private lateinit var infoPlot: TextView

    private lateinit var dropdown: FrameLayout
    private lateinit var dropdownLabel: TextView

    private lateinit var progress: ProgressBar
    private lateinit var row: RecyclerView

    private lateinit var rowAdapter: MovieRowAdapter

    /**
     * Built lazily on the first httpGet call, which happens on a worker thread, and then shared by
     * every later details request.
     */
    private val http by lazy { OkHttpClient.Builder().build() }

    /**
     * Being a data class, two Category values are equal when both id and name match, so re-picking
     * the same category counts as the current one in the reply check in loadMoviesForCategory.
     */
    data class Category(val id: String, val name: String)

    private var categories: List<Category> = emptyList()
    private var currentCategory: Category? = null

    /**
     * Immutable; mergeDetails returns a copy rather than changing a card. Every field is a
     * non-null string, and blank means the server gave nothing.
     */
    private data class MovieCard(
        val streamId: Int,
        val title: String,
        val poster: String,
        val fanart: String,
        val plot: String,
        val year: String,
        val rating: String
    )

    /**
     * Keyed by streamId. It is written from worker threads and read on the UI thread, hence the
     * concurrent map; entries are never removed here.
     */
    private val detailsCache = ConcurrentHashMap<Int, MovieCard>()
    /**
     * Starts at -1, which no card can match because parseMovies drops ids of 0 or below.
     */
    private var lastFocusedStreamId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        bg = findViewById(R.id.moviesBg)
        scrim = findViewById(R.id.moviesScrim)

        infoTitle = findViewById(R.id.moviesTitle)
        infoMeta = findViewById(R.id.moviesMeta)
        infoPlot = findViewById(R.id.moviesPlot)

        dropdown = findViewById(R.id.categoryDropdown)
        dropdownLabel = findViewById(R.id.categoryLabel)

        progress = findViewById(R.id.moviesProgress)
        row = findViewById(R.id.moviesRow)

        row.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        row.clipToPadding = false
        // Lets a focused card's scale-up draw past its own bounds and the row's padding.
        row.clipChildren = false
        row.setPadding(dp(22), dp(8), dp(22), dp(18))
        row.isFocusable = false
        row.itemAnimator = null          // kill add/remove animations
        row.setHasFixedSize(true)
        row.overScrollMode = View.OVER_SCROLL_NEVER
        row.isNestedScrollingEnabled = false
        // The row itself is not focusable, so D-pad focus lands on the card views rather than on
        // the list.
        row.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        row.requestFocusFromTouch()

        // Credentials are read again on every click, so the URL always uses whatever readCreds
        // returns at that moment.
        rowAdapter =
            MovieRowAdapter(
                emptyList(),
                onClick = { card ->
                    val creds = readCreds(this)
                    val url = buildMovieUrl(creds, card.streamId.toString())
                    startActivity(
                        Intent(this, PlayerActivity::class.java).apply {
                            // These extra keys must match the ones PlayerActivity reads.
                            putExtra("url", url)
                            putExtra("title", card.title)
                        }
                    )
                },
                onFocused = { card ->
                    applyHero(card)
                    maybeFetchDetails(card)
                }
            )

        row.adapter = rowAdapter

        // Passes an empty callback, so the dropdown only gets the focus frame and scale effect.
        installFocusFrame(dropdown, 16) { }

        dropdown.setOnClickListener {
            // Clicks do nothing until the category reply has filled the list.
            if (categories.isNotEmpty()) showCategoryPicker()
        }

        // The spinner stays visible until the first category's movies arrive or a load fails.
        setLoading(true)
        infoTitle.text = "Movies"
        infoMeta.text = " "
        infoPlot.text = " "

        loadCategoriesThenFirst()
    }

    // ---------------- Loading flow ----------------

    private fun loadCategoriesThenFirst() {
        thread {
            try {
                val creds = readCreds(this)
                val arr = getVodCategories(creds)

                val out = ArrayList<Category>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing name becomes "Category", and so does a name that is blank after
                    // decoding. Entries whose id is blank are skipped entirely.
                    val name = Base64Fix.decodeMaybe(o.optString("category_name", "Category")).trim()
                    val id = o.optString("category_id", "").trim()
                    if (id.isNotBlank()) out.add(Category(id, name.ifBlank { "Category" }))
                }

                runOnUiThread {
                    // categories is only assigned here on the UI thread, so the click handler and
                    // picker never see a half-built list.
                    categories = out
                    if (categories.isEmpty()) {
                        setLoading(false)
                        dropdownLabel.text = "No categories"
                        Toast.makeText(this, "No movie categories found.", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    selectCategory(categories.first(), autoFocusRow = true)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false)
                    dropdownLabel.text = "Error loading categories"
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * currentCategory is set before the load starts, so that reply check compares against the
     * latest pick.
     */
    private fun selectCategory(cat: Category, autoFocusRow: Boolean) {
        currentCategory = cat
        dropdownLabel.text = cat.name
        loadMoviesForCategory(cat, autoFocusRow)
    }

    private fun loadMoviesForCategory(cat: Category, autoFocusRow: Boolean) {
        setLoading(true)

        thread {
            try {
                val creds = readCreds(this)
                val arr = getVodStreams(creds, cat.id)
                // Parsing happens on the worker thread; only the finished list is handed to the UI
                // thread.
                val cards = parseMovies(arr)

                runOnUiThread {
                    // A later pick owns the row; its own reply ends the loading
                    if (currentCategory != cat) return@runOnUiThread
                    setLoading(false)

                    if (cards.isEmpty()) {
                        rowAdapter.setItems(emptyList())
                        infoTitle.text = "Movies"
                        infoMeta.text = cat.name
                        infoPlot.text = "No movies found in this category."
                        bg.setImageResource(android.R.color.black)
                        // With no cards there is nothing in the row to focus, so focus goes back
                        // to the dropdown.
                        if (autoFocusRow) dropdown.requestFocus()
                        return@runOnUiThread
                    }

                    rowAdapter.setItems(cards)
                    // The first card fills the backdrop and text even before any card has focus.
                    applyHero(cards.first())
                    maybeFetchDetails(cards.first())

                    if (autoFocusRow) {
                        // Posting waits for the row to lay out the new items. If position 0 still
                        // has no view holder, the lookup returns null and no focus is requested.
                        row.post {
                            row.scrollToPosition(0)
                            row.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // The dropdown label keeps the chosen category's name; only the spinner is
                    // hidden.
                    setLoading(false)
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Example: {"stream_id":"42","name":"","cover_big":"","stream_icon":"p.jpg"} becomes id 42,
     * title "Movie", poster and fanart "p.jpg". A stream_id of "abc" parses to 0 and the entry is
     * dropped, as are array slots that are not objects.
     */
    private fun parseMovies(arr: JSONArray): List<MovieCard> {
        val out = ArrayList<MovieCard>(arr.length())
        for (i in 0 until arr.length()) {
            val o: JSONObject = arr.optJSONObject(i) ?: continue
            val title = Base64Fix.decodeMaybe(o.optString("name", "Movie")).trim()
            val id = o.optString("stream_id", "0").trim().toIntOrNull() ?: 0
            if (id <= 0) continue

            val poster = o.optString("stream_icon", "").trim()
            val cover = o.optString("cover_big", "").trim()
            // fanart prefers cover_big and falls back to the poster, so it is blank only when both
            // are blank.
            val fanart = if (cover.isNotBlank()) cover else poster

            // description is used only when the plot key is absent; an empty plot string does not
            // fall back to it.
            val plotRaw = o.optString("plot", o.optString("description", ""))
            val plot = Base64Fix.decodeMaybe(plotRaw).trim()

            val year = o.optString("year", "").trim()
            val rating = o.optString("rating", "").trim()

            out.add(
                MovieCard(
                    streamId = id,
                    title = title.ifBlank { "Movie" },
                    poster = poster,
                    fanart = fanart,
                    plot = plot,
                    year = year,
                    rating = rating
                )
            )
        }
        return out
    }

    /**
     * The focus id is recorded before anything else, so a reply still pending for an earlier card
     * is ignored when it lands. A card that already has a plot never triggers a request.
     */
    private fun maybeFetchDetails(card: MovieCard) {
        lastFocusedStreamId = card.streamId
        if (card.plot.isNotBlank()) return
        // A cached card is reused even if its plot is still blank, so each stream is fetched at
        // most once after a request completes. If getVodInfo returns null, mergeDetails returns
        // the card unchanged and that copy is cached.
        detailsCache[card.streamId]?.let {
            if (lastFocusedStreamId == it.streamId) applyHero(it)
            return
        }

        thread {
            try {
                val creds = readCreds(this)
                val info = getVodInfo(creds, card.streamId)
                val merged = mergeDetails(card, info)
                detailsCache[card.streamId] = merged
                runOnUiThread {
                    if (lastFocusedStreamId == merged.streamId) applyHero(merged)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Fields are read from "info", else "movie_data", else the root itself. A non-blank fetched
     * plot, rating or year replaces the card's value; blank ones keep the original.
     */
    private fun mergeDetails(base: MovieCard, root: JSONObject?): MovieCard {
        if (root == null) return base

        val infoObj =
            root.optJSONObject("info")
                ?: root.optJSONObject("movie_data")
                ?: root

        val plot = Base64Fix.decodeMaybe(infoObj.optString("plot", "")).trim()
        val rating = infoObj.optString("rating", "").trim()
        // Example: a releasedate of "2019-05-02" gives "2019"; a blank releasedate falls back to
        // the year key.
        val year = infoObj.optString("releasedate", "").trim().take(4).ifBlank { infoObj.optString("year", "").trim() }

        val coverBig = infoObj.optString("cover_big", "").trim()
        val movieImage = infoObj.optString("movie_image", "").trim()

        val poster = base.poster.ifBlank { movieImage }
        // Because parseMovies already copies the poster into fanart, cover_big is used only when
        // the card had neither image. Example: base poster "" and fanart "", movie_image "m.jpg"
        // and cover_big "" give poster and fanart both "m.jpg".
        val fanart = base.fanart.ifBlank { coverBig }.ifBlank { poster }

        return base.copy(
            plot = plot.ifBlank { base.plot },
            rating = rating.ifBlank { base.rating },
            year = year.ifBlank { base.year },
            poster = poster,
            fanart = fanart
        )
    }

    private fun applyHero(card: MovieCard) {
        // A reply can come after the screen is gone, and Glide refuses a destroyed activity.
        if (isDestroyed) return
        // The backdrop prefers fanart, while the cards prefer the poster.
        val url = card.fanart.ifBlank { card.poster }.trim()
        if (url.isNotBlank()) {
            Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(android.R.color.black)
                .into(bg)
        } else {
            bg.setImageResource(android.R.color.black)
        }

        infoTitle.text = card.title

        val metaParts = ArrayList<String>()
        val cat = currentCategory?.name?.trim() ?: ""
        if (cat.isNotBlank()) metaParts.add(cat)
        if (card.year.isNotBlank()) metaParts.add(card.year)
        if (card.rating.isNotBlank()) metaParts.add("\u2605 ${card.rating}")
        // Example: category "Action", year "2019" and rating "7.5" give "Action • 2019 • ★ 7.5".
        // Missing parts are skipped without leaving extra separators, and an empty result becomes
        // a single space.
        infoMeta.text = if (metaParts.isEmpty()) " " else metaParts.joinToString(" \u2022 ")

        infoPlot.text = if (card.plot.isNotBlank()) card.plot else " "
    }

    // ---------------- Category picker ----------------

    private fun showCategoryPicker() {
        val v: View = layoutInflater.inflate(R.layout.dialog_category_picker, null, false)
        val rv = v.findViewById<RecyclerView>(R.id.categoryList)

        rv.layoutManager = LinearLayoutManager(this)
        rv.clipToPadding = false
        rv.setPadding(dp(6), dp(6), dp(6), dp(6))
        rv.itemAnimator = null

        val dialog =
            AlertDialog.Builder(this)
                .setTitle("Select Category")
                .setView(v)
                .setNegativeButton("Close", null)
                .create()

        // The adapter takes the categories list as it is when the dialog opens.
        val adapter =
            CategoryAdapter(categories) { chosen ->
                dialog.dismiss()
                selectCategory(chosen, autoFocusRow = true)
            }

        rv.adapter = adapter
        dialog.show()

        // idx is -1 when nothing is selected yet or the current category is not in the list;
        // position 0 is used then.
        val idx = categories.indexOfFirst { it.id == currentCategory?.id }
        // Posted so the list has laid out inside the shown dialog before its first visible row is
        // looked up and focused.
        rv.post {
            val pos = if (idx >= 0) idx else 0
            rv.scrollToPosition(pos)
            rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        }
    }

    // ---------------- UI utils ----------------

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * One frame drawable is created per call and reused for every focus change. Its alpha switches
     * between 0 and 255 while the view scales to 1.03 over 120 ms; cancelling first keeps fast
     * focus changes from stacking animations.
     */
    private fun installFocusFrame(target: View, radiusDp: Int = 16, onFocus: () -> Unit) {
        target.isFocusable = true
        target.isFocusableInTouchMode = true

        val frame = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(2), Color.parseColor("#EEFFFFFF"))
            alpha = 0
        }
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
     * Truncates toward zero: at density 1.5, dp(22) is 33, and at density 0.75, dp(2) is 1.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---------------- VOD API ----------------

    private fun getVodInfo(credsAny: Any, streamId: Int): JSONObject? {
        val dns = getCredString(credsAny, "dns")
        val user = getCredString(credsAny, "username")
        val pass = getCredString(credsAny, "password")
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return null

        val base = normalizeBaseUrl(dns)
        // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c" and cannot break the query
        // string.
        val encUser = URLEncoder.encode(user, "UTF-8")
        val encPass = URLEncoder.encode(pass, "UTF-8")
        val url = "$base/player_api.php?username=$encUser&password=$encPass&action=get_vod_info&vod_id=$streamId"
        val body = httpGet(url) ?: return null
        if (body.isBlank()) return null
        return JSONObject(body)
    }

    private fun normalizeBaseUrl(raw: String): String {
        var s = raw.trim()
        if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
            s = "http://$s"
        }
        while (s.endsWith("/")) s = s.dropLast(1)
        return s
    }

    /**
     * Runs synchronously through execute, so it must only be called from a worker thread. use
     * closes the response; non-2xx codes and any exception give null.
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
     * Tries a JSONObject, then a Map, then a no-argument getter, then a field, returning the first
     * non-blank trimmed value or "" if none is found. Example: key "dns" looks for a method named
     * getDns, then for any declared field named dns in any letter case.
     */
    private fun getCredString(credsAny: Any, key: String): String {
        if (credsAny is JSONObject) return credsAny.optString(key, "").trim()

        if (credsAny is Map<*, *>) {
            val v = credsAny[key]
            return (v?.toString() ?: "").trim()
        }

        // Fall back to a bean-style getter, then to a field of the same name
        val getterName = "get" + key.replaceFirstChar { it.uppercaseChar() }
        try {
            // methods lists only public methods, inherited ones included.
            val m = credsAny.javaClass.methods.firstOrNull { it.name == getterName && it.parameterTypes.isEmpty() }
            val v = m?.invoke(credsAny)?.toString()
            if (!v.isNullOrBlank()) return v.trim()
        } catch (_: Exception) {
        }

        try {
            val f = credsAny.javaClass.declaredFields.firstOrNull { it.name.equals(key, true) }
            if (f != null) {
                // Needed so that private fields can be read.
                f.isAccessible = true
                val v = f.get(credsAny)?.toString()
                if (!v.isNullOrBlank()) return v.trim()
            }
        } catch (_: Exception) {
        }

        return ""
    }

    // ---------------- Adapters ----------------

    private class MovieRowAdapter(
        private var items: List<MovieCard>,
        private val onClick: (MovieCard) -> Unit,
        private val onFocused: (MovieCard) -> Unit
    ) : RecyclerView.Adapter<MovieRowAdapter.VH>() {

        /**
         * The whole list is replaced, and every visible card is rebound.
         */
        fun setItems(newItems: List<MovieCard>) {
            items = newItems
            notifyDataSetChanged() // no item animation because itemAnimator=null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_movie_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position], onClick, onFocused)
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val poster = itemView.findViewById<ImageView>(R.id.poster)

            /**
             * Holders are recycled, so each bind replaces the click and focus listeners left by
             * the previous item and builds a new frame drawable.
             */
            fun bind(item: MovieCard, onClick: (MovieCard) -> Unit, onFocused: (MovieCard) -> Unit) {
                val ctx = itemView.context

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

                // The corner radius stays as a float in pixels, with no truncation unlike dp.
                val r = 14 * ctx.resources.displayMetrics.density
                val frame = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = r
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * ctx.resources.displayMetrics.density).toInt(), Color.parseColor("#EEFFFFFF"))
                    alpha = 0
                }
                itemView.foreground = frame

                itemView.setOnFocusChangeListener { v, hasFocus ->
                    // scale around the centre of the card
                    v.pivotX = v.width / 2f
                    v.pivotY = v.height / 2f

                    // reset any vertical offset
                    v.translationY = 0f

                    v.animate().cancel()
                    v.animate()
                        .scaleX(if (hasFocus) UiTuning.SCALE_FOCUS else 1.0f)
                        .scaleY(if (hasFocus) UiTuning.SCALE_FOCUS else 1.0f)
                        .setDuration(120)
                        .setInterpolator(DecelerateInterpolator())
                        .start()

                    frame.alpha = if (hasFocus) 255 else 0
                    v.foreground = frame
                    // Called after the visual change, so the backdrop update follows the card's
                    // own focus feedback.
                    if (hasFocus) onFocused(item)
                }

                itemView.setOnClickListener { onClick(item) }
            }
        }
    }

    /**
     * Holds the list it was built with; nothing here replaces it.
     */
    private class CategoryAdapter(
        private val items: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_row, parent, false)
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
                val r = 10 * ctx.resources.displayMetrics.density

                // A new drawable is created for each bind; focus swaps its fill colour and scales
                // the row to 1.02, and losing focus makes it transparent again.
                val bg = GradientDrawable().apply {
                    cornerRadius = r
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
    }
}
