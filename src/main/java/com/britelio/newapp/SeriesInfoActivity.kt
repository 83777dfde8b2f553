/*
 * Shows a detail screen for one series and lets the user browse and play its episodes. It reads
 * the series id and name from the launching intent and fetches the series record on a worker
 * thread. From that record it builds a sorted season list, then finds a TMDB id, either from the
 * record or by searching the name, and loads TMDB details for the header and background. Each
 * season load builds episode cards from the record's "episodes" map and merges in cached TMDB
 * per-episode names, plots and stills. The cards fill a horizontal row; the focused card drives
 * the hero text, and clicking a card opens PlayerActivity. A dialog switches seasons, worker
 * threads hand every view change back through runOnUiThread, and currentSeason decides which
 * season load may fill the row.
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

import java.util.concurrent.ConcurrentHashMap

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

class SeriesInfoActivity : AppCompatActivity() {

    companion object {
        private const val TMDB_KEY = "YOUR_TMDB_API_KEY"
    }

    private lateinit var bg: ImageView
    private lateinit var scrim: View

    private lateinit var infoTitle: TextView
    private lateinit var infoMeta: TextView
    private lateinit var infoPlot: TextView

    private lateinit var dropdown: FrameLayout
    private lateinit var dropdownLabel: TextView
    private lateinit var progress: ProgressBar

    private lateinit var row: RecyclerView
    private lateinit var rowAdapter: EpisodeRowAdapter

    /**
     * Built lazily and first touched through tmdb inside resolveTmdbAndBackground, so creation
     * happens on the fetch worker thread.
     */
    private val http by lazy { OkHttpClient.Builder().build() }
    private val tmdb by lazy { TmdbApi(TMDB_KEY, http) }

    private var seriesId: String = ""
    private var seriesName: String = ""

    private var seriesInfo: JSONObject? = null
    private var tmdbDetails: TmdbApi.TvDetails? = null
    /**
     * Zero means no TMDB match; enrichEpisodesWithTmdb and resolveTmdbAndBackground act only on a
     * positive id.
     */
    private var tmdbTvId: Int = 0

    /**
     * Stays empty until fetchXtreamSeriesInfo succeeds, after which it always holds at least one
     * season; the dropdown ignores clicks while it is empty.
     */
    private var seasons: List<Int> = emptyList()
    private var currentSeason: Int = 1

    /**
     * Holds one entry per season number for the life of the activity, so returning to a season
     * skips the network; it is concurrent because each season load writes it from its own thread.
     */
    private val tmdbSeasonCache = ConcurrentHashMap<Int, List<TmdbApi.EpisodeMeta>>()

    /**
     * Blank until a card gains focus or a season loads; while blank, applySeriesHeader may put the
     * series overview in the plot view, and once set, the episode plot is left alone.
     */
    private var lastFocusedEpisodeId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_info)

        bg = findViewById(R.id.seriesInfoBg)
        scrim = findViewById(R.id.seriesInfoScrim)

        infoTitle = findViewById(R.id.seriesInfoTitle)
        infoMeta = findViewById(R.id.seriesInfoMeta)
        infoPlot = findViewById(R.id.seriesInfoPlot)

        dropdown = findViewById(R.id.seasonDropdown)
        dropdownLabel = findViewById(R.id.seasonLabel)

        progress = findViewById(R.id.seriesInfoProgress)

        row = findViewById(R.id.episodesRow)

        seriesId = intent.getStringExtra("series_id")?.trim().orEmpty()
        // A missing or blank name falls back to "Series", which is also what later titles and the
        // TMDB name search use.
        seriesName = intent.getStringExtra("series_name")?.trim().orEmpty().ifBlank { "Series" }

        // Without an id nothing can be fetched, so the screen closes before the row, dropdown or
        // fetch are set up.
        if (seriesId.isBlank()) {
            Toast.makeText(this, "Missing series_id", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Episodes row (fanart cards)
        row.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Together with clipChildren, this lets a card that scales up on focus draw past the row's
        // padding instead of being cut at the edges.
        row.clipToPadding = false
        row.clipChildren = false
        row.setPadding(dp(22), dp(8), dp(22), dp(18))
        // Only the cards take D-pad focus, not the row container.
        row.isFocusable = false
        row.itemAnimator = null
        row.setHasFixedSize(true)

        // Each click reads the credentials again and builds the play URL from the episode id; the
        // player title reads like "Series • E3".
        rowAdapter = EpisodeRowAdapter(
            items = emptyList(),
            onClick = { ep ->
                val creds = readCreds(this)
                val url = buildEpisodeUrl(creds, ep.epId)
                startActivity(
                    Intent(this, PlayerActivity::class.java).apply {
                        putExtra("url", url)
                        putExtra("title", "$seriesName • E${ep.epNum}")
                    }
                )
            },
            onFocused = { ep ->
                lastFocusedEpisodeId = ep.epId
                applyHero(ep)
            }
        )
        row.adapter = rowAdapter

        // Dropdown: focusable with white ring + scale, opens the season picker
        installFocusFrame(dropdown, radiusDp = 16) { }
        // Clicks that arrive before the season list exists do nothing.
        dropdown.setOnClickListener {
            if (seasons.isNotEmpty()) showSeasonPicker()
        }

        // The spinner stays up until the first season load finishes or the fetch fails.
        setLoading(true)

        infoTitle.text = seriesName
        infoMeta.text = " "
        infoPlot.text = " "

        fetchXtreamSeriesInfo()
    }

    /**
     * The first Back press from anywhere moves focus to the season dropdown; only Back pressed
     * while the dropdown already has focus leaves the screen.
     */
    override fun onBackPressed() {
        // Back: if not dropdown focused -> focus dropdown
        if (!dropdown.isFocused) {
            dropdown.requestFocus()
            return
        }
        super.onBackPressed()
    }

    private fun fetchXtreamSeriesInfo() {
        // Blocking network calls run here; the order is record, seasons, TMDB lookup, then the
        // first season load, which is posted to the UI thread.
        Thread {
            try {
                val creds = readCreds(this)
                val info = getSeriesInfo(creds, seriesId)
                seriesInfo = info

                val s = parseSeasons(info)
                // A record with neither a "seasons" array nor numeric episode keys still yields
                // one season, 1, so the picker and loader always have something to work with.
                seasons = if (s.isEmpty()) listOf(1) else s
                // parseSeasons sorts ascending, so the lowest season opens first; for [0, 1, 2]
                // that is season 0.
                currentSeason = seasons.first()

                runOnUiThread {
                    dropdownLabel.text = "Season $currentSeason"
                }

                // TMDB id and background first, on this worker thread, so the first season has them
                resolveTmdbAndBackground()

                // Load the first season and focus its first episode; loadSeason touches views
                runOnUiThread { loadSeason(currentSeason, autoFocusRow = true) }

            } catch (e: Exception) {
                // If credentials, the fetch or parsing throw, seasons keeps its empty value, so
                // the dropdown stays inert and only the toast explains why.
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Runs on the fetch worker thread because the TMDB calls block. An id stored in the Xtream
     * record wins over a name search, and details are fetched only for a positive id. The
     * background and header are then applied on the UI thread.
     */
    private fun resolveTmdbAndBackground() {
        try {
            val info = seriesInfo ?: return
            // Xtream records may nest these fields under "info"; otherwise the top-level object is
            // read.
            val inner = info.optJSONObject("info") ?: info

            // "tmdb_id" is preferred over "tmdb"; missing or non-numeric text gives 0, so "1399"
            // becomes 1399 and "" becomes 0.
            val tmdbFromXtream = inner.optString("tmdb_id", inner.optString("tmdb", "")).trim().toIntOrNull() ?: 0
            tmdbTvId = tmdbFromXtream

            if (tmdbTvId <= 0) {
                val m = tmdb.searchTvBestMatch(seriesName)
                tmdbTvId = m?.id ?: 0
            }

            if (tmdbTvId > 0) {
                tmdbDetails = tmdb.getTvDetails(tmdbTvId)
            }

            runOnUiThread {
                applySeriesBackground()
                applySeriesHeader()
            }
        } catch (_: Exception) {
            // On any failure the background is still applied, and with no details it falls through
            // to the Xtream cover.
            runOnUiThread { applySeriesBackground() }
        }
    }

    /**
     * The title prefers the TMDB name over the intent name, and the meta line holds only the year:
     * a first air date of "2011-04-17" gives "2011", while no date gives a single space.
     */
    private fun applySeriesHeader() {
        val td = tmdbDetails
        infoTitle.text = td?.name?.takeIf { it.isNotBlank() } ?: seriesName

        val meta = mutableListOf<String>()
        val year = td?.firstAirDate?.take(4).orEmpty()
        if (year.isNotBlank()) meta += year
        infoMeta.text = if (meta.isEmpty()) " " else meta.joinToString(" • ")

        if (lastFocusedEpisodeId.isBlank()) {
            infoPlot.text = td?.overview?.takeIf { it.isNotBlank() } ?: " "
        }
    }

    private fun applySeriesBackground() {
        // A reply can come after the screen is gone, and Glide refuses a destroyed activity.
        if (isDestroyed) return
        // backdrop -> poster -> xtream cover
        val info = seriesInfo
        val inner = info?.optJSONObject("info") ?: info

        // The poster is tried only when the backdrop is present but blank; a null backdrop or null
        // details gives "", which hands over to the Xtream cover.
        val tmdbBg = tmdbDetails?.backdropPath?.ifBlank { tmdbDetails?.posterPath.orEmpty() } ?: ""
        // Tries cover_big, then cover, then stream_icon, each trimmed.
        val xtCover = inner?.optString("cover_big", "").orEmpty().trim()
            .ifBlank { inner?.optString("cover", "").orEmpty().trim() }
            .ifBlank { inner?.optString("stream_icon", "").orEmpty().trim() }

        val url = tmdbBg.ifBlank { xtCover }
        // A failed load paints black, as does the empty-URL branch below.
        if (url.isNotBlank()) {
            Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(android.R.color.black)
                .into(bg)
        } else {
            bg.setImageResource(android.R.color.black)
        }
    }

    /**
     * Prefers the "seasons" array's season_number values and skips entries with a missing or
     * negative number. Otherwise it uses the numeric keys of "episodes". Duplicates are removed
     * and the result is sorted as numbers, so keys "1", "10", "2" give [1, 2, 10].
     */
    private fun parseSeasons(info: JSONObject?): List<Int> {
        if (info == null) return emptyList()

        val seasonsArr = info.optJSONArray("seasons")
        // An empty "seasons" array falls through to the episode keys.
        if (seasonsArr != null && seasonsArr.length() > 0) {
            val out = ArrayList<Int>(seasonsArr.length())
            for (i in 0 until seasonsArr.length()) {
                val s = seasonsArr.optJSONObject(i) ?: continue
                val n = s.optInt("season_number", -1)
                if (n >= 0) out += n
            }
            return out.distinct().sorted()
        }

        val episodesObj = info.optJSONObject("episodes")
        if (episodesObj != null) {
            val it = episodesObj.keys()
            val out = ArrayList<Int>()
            while (it.hasNext()) {
                val k = it.next()
                val n = k.toIntOrNull()
                if (n != null && n >= 0) out += n
            }
            return out.distinct().sorted()
        }

        return emptyList()
    }

    /**
     * Called on the UI thread. currentSeason is set before the worker starts, so a result can
     * later tell whether it is still wanted. If the user picks season 2 and then season 3 quickly,
     * the season 2 result finds currentSeason equal to 3 and is dropped.
     */
    private fun loadSeason(seasonNumber: Int, autoFocusRow: Boolean) {
        currentSeason = seasonNumber
        dropdownLabel.text = "Season $seasonNumber"
        setLoading(true)

        Thread {
            // Blocking work on this thread, since enrichment may call TMDB the first time a season
            // is seen.
            val baseEpisodes = buildEpisodesFromXtream(seasonNumber)

            // merge TMDB metadata (title/plot/still) if available
            val merged = enrichEpisodesWithTmdb(seasonNumber, baseEpisodes)

            runOnUiThread {
                // A later pick owns the row; its own load ends the loading
                if (currentSeason != seasonNumber) return@runOnUiThread
                setLoading(false)

                // The row is cleared and the hero shows a notice; focus goes back to the dropdown
                // so the user can pick another season.
                if (merged.isEmpty()) {
                    rowAdapter.setItems(emptyList())
                    infoMeta.text = "Season $seasonNumber"
                    infoPlot.text = "No episodes returned for this season."
                    if (autoFocusRow) dropdown.requestFocus()
                    return@runOnUiThread
                }

                rowAdapter.setItems(merged)
                // Marking the first card as focused keeps a later applySeriesHeader from replacing
                // its plot with the series overview.
                lastFocusedEpisodeId = merged.first().epId
                applyHero(merged.first())

                if (autoFocusRow) {
                    // Posting waits until the row has laid out the new items; before that, no view
                    // holder exists at position 0 and nothing would gain focus.
                    row.post {
                        row.scrollToPosition(0)
                        row.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                    }
                }
            }
        }.start()
    }

    /**
     * Episodes sit under the season number as a string key, and a missing season gives an empty
     * list. The episode number falls back from episode_num to episode_number to the 1-based
     * position. Entries with neither id nor stream_id are skipped because they cannot be played.
     * The title passes through Base64Fix.decodeMaybe and becomes "Episode N" when blank.
     */
    private fun buildEpisodesFromXtream(seasonNumber: Int): List<EpisodeCard> {
        val info = seriesInfo ?: return emptyList()
        val episodesObj = info.optJSONObject("episodes") ?: return emptyList()
        val arr = episodesObj.optJSONArray(seasonNumber.toString()) ?: JSONArray()

        val out = ArrayList<EpisodeCard>(arr.length())
        for (i in 0 until arr.length()) {
            val ep = arr.optJSONObject(i) ?: continue

            val epNum = ep.optInt("episode_num", ep.optInt("episode_number", i + 1))
            val epId = ep.optString("id", ep.optString("stream_id", "")).trim()
            if (epId.isBlank()) continue

            val title = Base64Fix.decodeMaybe(
                ep.optString("title", ep.optString("name", "Episode $epNum"))
            ).trim().ifBlank { "Episode $epNum" }

            // plot: Xtream sometimes sends JSON inside plot
            val rawPlot = ep.optString("plot", ep.optString("info", ep.optString("overview", "")))
            // The raw text comes from plot, then info, then overview, whichever exists first.
            val plot = extractCleanPlot(rawPlot)

            // duration: Xtream may send JSON with "duration":"00:45:23" or duration_secs
            val duration = extractDuration(ep, rawPlot)

            // thumb candidates (Xtream)
            val img = ep.optString("movie_image", "").trim()
                .ifBlank { ep.optString("cover_big", "").trim() }
                .ifBlank { ep.optString("cover", "").trim() }
                .ifBlank { ep.optString("stream_icon", "").trim() }
                .ifBlank { ep.optString("episode_image", "").trim() }
                .ifBlank { ep.optString("screenshot", "").trim() }

            // imageUrl is "" when none of the six image keys has a value, and the card then paints
            // black.
            out += EpisodeCard(
                epId = epId,
                epNum = epNum,
                title = title,
                plot = plot,
                duration = duration,
                imageUrl = img
            )
        }
        return out
    }

    /**
     * Returns the Xtream cards unchanged when there are none or no TMDB id. Each season's TMDB
     * list is fetched once and cached, and an empty reply is cached too, so that season is not
     * requested again.
     */
    private fun enrichEpisodesWithTmdb(seasonNumber: Int, base: List<EpisodeCard>): List<EpisodeCard> {
        if (base.isEmpty()) return base
        if (tmdbTvId <= 0) return base

        val metas = tmdbSeasonCache[seasonNumber] ?: tmdb.getSeasonEpisodes(tmdbTvId, seasonNumber).also {
            tmdbSeasonCache[seasonNumber] = it
        }

        if (metas.isEmpty()) return base

        // Keyed by episode number; if two TMDB entries share a number, the later one wins.
        val map = HashMap<Int, TmdbApi.EpisodeMeta>(metas.size).apply {
            for (m in metas) put(m.episodeNumber, m)
        }

        return base.map { ep ->
            val m = map[ep.epNum]
            val still = m?.stillPath?.trim().orEmpty()
            // Cards are matched only by episode number. A TMDB name replaces only titles that
            // start with "Episode ", so "Episode 4" takes the TMDB name while "Pilot" stays. The
            // TMDB overview fills only an empty plot, and a non-blank still replaces the Xtream
            // image.
            ep.copy(
                title = if (ep.title.startsWith("Episode ", ignoreCase = true) && !m?.name.isNullOrBlank())
                    (m?.name ?: ep.title).trim()
                else ep.title,
                plot = if (ep.plot.isBlank() && !m?.overview.isNullOrBlank())
                    (m?.overview ?: ep.plot).trim()
                else ep.plot,
                imageUrl = still.ifBlank { ep.imageUrl }
            )
        }
    }

    /**
     * Runs whenever a card gains focus and after each season load, so the background and header
     * follow the latest TMDB state. The meta line uses currentSeason: season 2, episode 5 with
     * duration "42:10" shows "Season 2 • Episode 5 • 42:10".
     */
    private fun applyHero(ep: EpisodeCard) {
        applySeriesBackground()
        infoTitle.text = tmdbDetails?.name?.takeIf { it.isNotBlank() } ?: seriesName

        val meta = StringBuilder()
        meta.append("Season ").append(currentSeason).append(" • Episode ").append(ep.epNum)
        if (ep.duration.isNotBlank()) meta.append(" • ").append(ep.duration)
        infoMeta.text = meta.toString()

        infoPlot.text = ep.plot.ifBlank { " " }
    }

    private fun showSeasonPicker() {
        // Reuses the category picker layout. Choosing a season dismisses the dialog and then loads
        // that season with focus on its first card.
        val dv = layoutInflater.inflate(R.layout.dialog_category_picker, null, false)
        val rv = dv.findViewById<RecyclerView>(R.id.categoryList)
        rv.layoutManager = LinearLayoutManager(this)
        rv.clipToPadding = false
        rv.setPadding(dp(6), dp(6), dp(6), dp(6))
        rv.itemAnimator = null

        val ad: AlertDialog = AlertDialog.Builder(this)
            .setTitle("Select Season")
            .setView(dv)
            .setNegativeButton("Close", null)
            .create()

        // Each season number is paired with its label and compared against currentSeason for the
        // highlight.
        val items = seasons.map { it to "Season $it" }

        rv.adapter = SeasonAdapter(
            items = items,
            current = currentSeason,
            onClick = {
                ad.dismiss()
                loadSeason(it, autoFocusRow = true)
            }
        )

        ad.show()

        // If the current season is somehow absent, indexOf gives -1, which is raised to the first
        // row.
        val idx = seasons.indexOf(currentSeason).coerceAtLeast(0)
        // Posted after show() so the list has laid out its rows before focus is requested.
        rv.post {
            rv.scrollToPosition(idx)
            rv.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    // ---------------- Focus helper (white ring + scale) ----------------
    private fun installFocusFrame(target: View, radiusDp: Int = 16, onFocus: () -> Unit) {
        // Focus also works in touch mode. The ring is always installed but hidden at alpha 0;
        // focus raises it to full opacity and scales the view to 1.03, and losing focus reverses
        // both.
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
                .scaleX(if (hasFocus) 1.03f else 1f)
                .scaleY(if (hasFocus) 1.03f else 1f)
                .setDuration(120)
                .setInterpolator(DecelerateInterpolator())
                .start()
            frame.alpha = if (hasFocus) 255 else 0
            v.foreground = frame
            if (hasFocus) onFocus()
        }
    }

    /**
     * Truncates toward zero: 22 dp at density 1.5 gives 33 px, and 2 dp at density 1.75 gives 3 px
     * instead of 3.5.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---------------- Models ----------------
    data class EpisodeCard(
        val epId: String,
        val epNum: Int,
        val title: String,
        val plot: String,
        val duration: String,
        val imageUrl: String
    )

    // ---------------- Episode row adapter (fanart cards) ----------------
    private class EpisodeRowAdapter(
        private var items: List<EpisodeCard>,
        private val onClick: (EpisodeCard) -> Unit,
        private val onFocused: (EpisodeCard) -> Unit
    ) : RecyclerView.Adapter<EpisodeRowAdapter.VH>() {

        // Replaces the whole list and rebinds every visible card.
        fun setItems(newItems: List<EpisodeCard>) {
            items = newItems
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
            private val poster: ImageView = itemView.findViewById(R.id.poster)

            /**
             * Every bind creates a new ring drawable and replaces the focus and click listeners,
             * so a recycled view reports only its current item. The ring has a 14 dp radius and a
             * 2 dp stroke.
             */
            fun bind(item: EpisodeCard, onClick: (EpisodeCard) -> Unit, onFocused: (EpisodeCard) -> Unit) {
                val ctx = itemView.context

                val img = item.imageUrl.trim()
                if (img.isNotBlank()) {
                    Glide.with(ctx)
                        .load(img)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(android.R.color.black)
                        .into(poster)
                } else {
                    poster.setImageResource(android.R.color.black)
                }

                // white ring + scale on focus
                val radiusPx = 14 * ctx.resources.displayMetrics.density
                val frame = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = radiusPx
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * ctx.resources.displayMetrics.density).toInt(), Color.parseColor("#EEFFFFFF"))
                    alpha = 0
                }
                itemView.foreground = frame

                // Focus scales the card to UiTuning.SCALE_FOCUS and reports the item through
                // onFocused, which in this activity updates lastFocusedEpisodeId and the hero.
                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate()
                        .scaleX(if (hasFocus) UiTuning.SCALE_FOCUS else 1f)
                        .scaleY(if (hasFocus) UiTuning.SCALE_FOCUS else 1f)
                        .setDuration(120)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    frame.alpha = if (hasFocus) 255 else 0
                    v.foreground = frame
                    if (hasFocus) onFocused(item)
                }

                itemView.setOnClickListener { onClick(item) }
            }
        }
    }

    // ---------------- Season adapter ----------------
    private class SeasonAdapter(
        private val items: List<Pair<Int, String>>,
        private val current: Int,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_row, parent, false)
            return VH(v)
        }

        /**
         * The row for the season that was current when the picker opened gets the selected tint.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val (season, label) = items[position]
            holder.bind(label, season == current) { onClick(season) }
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name: TextView = itemView.findViewById(R.id.catName)

            /**
             * The background is rebuilt on each bind, so a recycled row never keeps another
             * season's tint.
             */
            fun bind(label: String, selected: Boolean, onClick: () -> Unit) {
                name.text = label

                val ctx = itemView.context
                val bg = GradientDrawable().apply {
                    cornerRadius = 10 * ctx.resources.displayMetrics.density
                    setColor(if (selected) Color.parseColor("#33FFFFFF") else Color.TRANSPARENT)
                }
                itemView.background = bg

                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.animate().cancel()
                    v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f)
                        .setDuration(120)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    // Focus takes the strongest tint; losing focus falls back to the selected tint
                    // or to transparent.
                    bg.setColor(
                        when {
                            hasFocus -> Color.parseColor("#44FFFFFF")
                            selected -> Color.parseColor("#33FFFFFF")
                            else -> Color.TRANSPARENT
                        }
                    )
                    itemView.background = bg
                }

                itemView.setOnClickListener { onClick() }
            }
        }
    }

    // ---------------- Text helpers ----------------
    private fun extractCleanPlot(rawPlot: String): String {
        // The text passes through Base64Fix.decodeMaybe first. If the result looks like a JSON
        // object, its "plot" and then its "overview" are tried. A parse failure or two blank
        // fields return the whole text unchanged.
        val p = Base64Fix.decodeMaybe(rawPlot).trim()
        if (p.isBlank()) return ""
        if (p.startsWith("{") && p.endsWith("}")) {
            try {
                val js = JSONObject(p)
                val plot = js.optString("plot", "").trim()
                if (plot.isNotBlank()) return plot
                val overview = js.optString("overview", "").trim()
                if (overview.isNotBlank()) return overview
            } catch (_: Exception) {}
        }
        return p
    }

    private fun extractDuration(ep: JSONObject, rawPlotOrInfo: String): String {
        // "00:00:00" counts as absent, so the next sources get a chance.
        val d1 = ep.optString("duration", "").trim()
        if (d1.isNotBlank() && d1 != "00:00:00") return d1

        // Example: duration_secs 2723 formats as "45:23".
        val secs = ep.optInt("duration_secs", 0)
        if (secs > 0) return formatDuration(secs)

        // sometimes Xtream puts JSON inside plot
        val p = Base64Fix.decodeMaybe(rawPlotOrInfo).trim()
        // Last resort: the same two keys read from JSON carried in the plot text; with no hit, the
        // card shows no duration.
        if (p.startsWith("{") && p.endsWith("}")) {
            try {
                val js = JSONObject(p)
                val d2 = js.optString("duration", "").trim()
                if (d2.isNotBlank() && d2 != "00:00:00") return d2
                val s2 = js.optInt("duration_secs", 0)
                if (s2 > 0) return formatDuration(s2)
            } catch (_: Exception) {}
        }
        return ""
    }

    private fun formatDuration(totalSecs: Int): String {
        // Negative totals become 0. Hours appear only when nonzero, so 3725 gives "1:02:05" and 59
        // gives "0:59".
        val s = if (totalSecs < 0) 0 else totalSecs
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }
}
