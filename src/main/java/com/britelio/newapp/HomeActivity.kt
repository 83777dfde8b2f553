/*
 * Builds a TV-style home screen with a collapsible left navigation rail, a rotating banner, and
 * horizontal rows of movie, series and favorite live-channel cards. onCreate binds views, applies
 * the cached control JSON, then refreshes it from the portal on a worker thread. It also fills the
 * rows with placeholder cards and swaps in real adapters once Xtream data arrives. Focusing a card
 * highlights its row title, fades its image in as a hero background with a slow parallax, and
 * scrolls the page so that row sits at a fixed band; focusing the rail or banner clears all of
 * that. The rail width is animated by a self-reposting runnable driven by SlideState, and key
 * handling makes BACK toggle the rail. Worker threads hand their results back through
 * runOnUiThread, so shared fields such as expanded, currentHeroUrl and bannerList are changed on
 * the main thread.
 */
package com.britelio.newapp

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds all home-screen state; every view field is lateinit and bound in onCreate, so none may be
 * touched before setContentView and the bindings have run.
 */
class HomeActivity : AppCompatActivity() {

    // ===== Rail =====
    private lateinit var leftRail: LinearLayout
    /**
     * Overlay that fades in while the rail is expanded; it is clickable only then, and a tap
     * collapses the rail.
     */
    private lateinit var menuScrim: View

    // ===== Background =====
    private lateinit var scrim: View   // background colour overlay
    private lateinit var bg: ImageView // background image (control.icons.background)

    // ===== Hero background poster + info card =====
    private lateinit var heroBg: ImageView
    /**
     * Every hero path here sets this GONE with alpha 0, and heroTitle and heroSub are only ever
     * cleared.
     */
    private lateinit var heroInfo: View
    private lateinit var heroTitle: TextView
    private lateinit var heroSub: TextView

    // ===== Home scroll/content =====
    private lateinit var homeScroll: ScrollView
    /**
     * Its focus listener collapses the rail, and its clipping is turned off in onCreate so
     * children may draw outside their bounds.
     */
    private lateinit var homeContent: View

    // ===== Logo =====
    private lateinit var logo: ImageView

    // ===== Rail items =====
    private lateinit var itemLive: View
    private lateinit var itemMovies: View
    private lateinit var itemSeries: View
    private lateinit var itemLogout: View
    private lateinit var itemExit: View

    /**
     * Icons shift 14dp right while the rail is collapsed and are tinted on focus by
     * installRailFocus.
     */
    private lateinit var iconLive: ImageView
    private lateinit var iconMovies: ImageView
    private lateinit var iconSeries: ImageView
    private lateinit var iconLogout: ImageView
    private lateinit var iconExit: ImageView

    /**
     * Labels fade to alpha 0 when collapsed but stay VISIBLE, so they keep their layout space.
     */
    private lateinit var textLive: TextView
    private lateinit var textMovies: TextView
    private lateinit var textSeries: TextView
    private lateinit var textLogout: TextView
    private lateinit var textExit: TextView

    // ===== Banner carousel =====
    private lateinit var bannerWrap: FrameLayout
    private lateinit var bannerImg: ImageView
    /**
     * Index into bannerList; reset to 0 on every control apply and advanced modulo the list size
     * by bannerRunnable.
     */
    private var bannerIndex = 0
    /**
     * Pairs of image URL and click URL taken from the control JSON's icons object, at most five;
     * the click URL may be blank.
     */
    private var bannerList: List<Pair<String, String>> = emptyList()

    // banner auto-rotate (5 sec/image)
    private val bannerRotateMs = 5000L

    // ===== Rows (RecyclerViews from layout) =====
    private lateinit var rowTitleFav: TextView
    /**
     * Stays hidden until loadFavoritesRowFromLiveSession finds at least one favorite channel that
     * has a stream id.
     */
    lateinit var rowRecyclerFav: RecyclerView
    private lateinit var rowTitle1: TextView
    private lateinit var rowTitle2: TextView
    private lateinit var rowTitle3: TextView
    /**
     * Rows 1 to 3 start with placeholder adapters from setupRows and are replaced only when the
     * Xtream fetch returns a non-empty list for that row.
     */
    lateinit var rowRecycler1: RecyclerView
    lateinit var rowRecycler2: RecyclerView
    lateinit var rowRecycler3: RecyclerView

    // ===== State =====
    private var expanded = false
    /**
     * Restored from shared preferences in onCreate; decides which rail item has isSelected set.
     */
    private var selectedItemId = R.id.itemLive
    /**
     * Rail widths in dp; dp() converts them to pixels before they become layout widths.
     */
    private val collapsedWidthDp = 80
    private val expandedWidthDp = 240

    // Row gutters: left starts row, right ends row
    private val rowLeftGutterDp = 12
    private val rowRightGutterDp = 18

    // Keep focused row band near top
    private val rowLockCardTopDp = 270
    /**
     * Row whose band the scroll last locked to: 0 favorites, 1 to 3 the other rows, -1 none. It is
     * reset to -1 when the rail or banner gains focus, so going back into the same row scrolls
     * again.
     */
    private var currentFocusedRow = -1

    /**
     * Created on the first control fetch; one client serves every request.
     */
    private val http: OkHttpClient by lazy { OkHttpClient() }
    /**
     * Main-thread handler used for the banner rotation.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every bannerRotateMs even while the list is empty, so rotation picks up once
     * a control apply fills bannerList; onPause removes it. With three banners, index 2 becomes (2
     * + 1) % 3 = 0.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            if (bannerList.isNotEmpty()) {
                bannerIndex = (bannerIndex + 1) % bannerList.size
                applyBannerIndex(bannerIndex)
            }
            ui.postDelayed(this, bannerRotateMs)
        }
    }

    // Hero BG parallax (subtle infinite)
    private var heroAnim: ValueAnimator? = null
    /**
     * Trimmed image URL now shown as the hero; empty means none. applyHeroFromCard compares
     * against it to skip reloading the same image.
     */
    private var currentHeroUrl: String = ""

    // ===== Rail smooth width animation (single runnable) =====
    private data class SlideState(
        val start: Int,
        val end: Int,
        val startTime: Long,
        val dur: Long,
        val itp: DecelerateInterpolator
    )
    /**
     * Parameters of the rail slide in progress; replaced on each animated applyRailState, and
     * slideRunnable does nothing while it is null.
     */
    private var slideState: SlideState? = null

    /**
     * Recomputes the width from elapsed wall-clock time on each posted run rather than counting
     * steps, so a late frame catches up. Example at density 1: start 80, end 240, 90 ms into 180
     * ms gives t 0.5, decelerated to 1 - 0.5² = 0.75, so the width is 80 + 160 × 0.75 = 200.
     */
    private val slideRunnable = object : Runnable {
        override fun run() {
            val st = slideState ?: return
            // t is clamped to 1 so the last run lands exactly on end; dur is never 0 here because
            // only animated calls set slideState.
            val t = ((System.currentTimeMillis() - st.startTime).toFloat() / st.dur).coerceIn(0f, 1f)
            val eased = st.itp.getInterpolation(t)
            val w = (st.start + (st.end - st.start) * eased).roundToInt()

            // Reassigning layoutParams makes the rail relayout at the new width.
            leftRail.layoutParams = leftRail.layoutParams.apply { width = w }
            // Keeps reposting on the view's queue until t reaches 1.
            if (t < 1f) leftRail.post(this)
        }
    }

    // label of the row whose card has focus
    var currentSectionLabel: String = ""

    // ===== last focused position per row =====
    var lastVodPos = 0
    var lastSeriesPos = 0
    var lastRecentPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // ===== Bind views =====
        leftRail = findViewById(R.id.leftRail)
        menuScrim = findViewById(R.id.menuScrim)
        scrim = findViewById(R.id.scrim)
        bg = findViewById(R.id.bg)

        // hero overlay
        heroBg = findViewById(R.id.heroBg)
        heroInfo = findViewById(R.id.heroInfo)
        heroTitle = findViewById(R.id.heroTitle)
        heroSub = findViewById(R.id.heroSub)

        homeScroll = findViewById(R.id.homeScroll)
        homeContent = findViewById(R.id.homeContent)

        logo = findViewById(R.id.logo)

        itemLive = findViewById(R.id.itemLive)
        itemMovies = findViewById(R.id.itemMovies)
        itemSeries = findViewById(R.id.itemSeries)
        itemLogout = findViewById(R.id.itemLogout)
        itemExit = findViewById(R.id.itemExit)

        iconLive = findViewById(R.id.iconLive)
        iconMovies = findViewById(R.id.iconMovies)
        iconSeries = findViewById(R.id.iconSeries)
        iconLogout = findViewById(R.id.iconLogout)
        iconExit = findViewById(R.id.iconExit)

        textLive = findViewById(R.id.textLive)
        textMovies = findViewById(R.id.textMovies)
        textSeries = findViewById(R.id.textSeries)
        textLogout = findViewById(R.id.textLogout)
        textExit = findViewById(R.id.textExit)

        bannerWrap = findViewById(R.id.bannerWrap)
        bannerImg = findViewById(R.id.bannerImg)

        rowTitleFav = findViewById(R.id.rowTitleFav)
        rowRecyclerFav = findViewById(R.id.rowRecyclerFav)
        rowTitle1 = findViewById(R.id.rowTitle1)
        rowTitle2 = findViewById(R.id.rowTitle2)
        rowTitle3 = findViewById(R.id.rowTitle3)
        rowRecycler1 = findViewById(R.id.rowRecycler1)
        rowRecycler2 = findViewById(R.id.rowRecycler2)
        rowRecycler3 = findViewById(R.id.rowRecycler3)

        // Restores the last rail selection; setSelected writes the same key.
        val prefs = getSharedPreferences("fcd_prefs", MODE_PRIVATE)
        selectedItemId = prefs.getInt("home_selected_item_id", R.id.itemLive)

        // Prevent card clipping in content
        homeScroll.clipToPadding = false
        (homeContent as? ViewGroup)?.clipChildren = false
        (homeContent as? ViewGroup)?.clipToPadding = false

        // Apply cached control first then refresh from server
        applyControlFromLocal()
        // Does nothing without a customer code in customer.json, in which case the cached control
        // stays in effect.
        refreshControlFromServerAndApply()

        // Hero hidden initially
        heroInfo.visibility = View.GONE
        heroInfo.alpha = 0f
        heroTitle.text = ""
        heroSub.text = ""

        // Rows adapters + wire focus -> hero background
        setupRows()

        // Load rows data
        loadRowsFromXtreamInBackground()
        // Called again in every onResume, so the row is rebuilt after returning from another
        // screen.
        loadFavoritesRowFromLiveSession()

        // Rail state init (collapsed)
        applyRailState(expand = false, animate = false)
        // Marks the restored item as selected once the rail views are bound.
        applySelectedState()

        // Focus listeners
        leftRail.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) applyRailState(true, animate = true) }
        homeContent.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) applyRailState(false, animate = true) }
        // A tap on the scrim collapses the rail and moves focus back to the banner.
        menuScrim.setOnClickListener { collapseToContent() }

        // Clicks
        itemLive.setOnClickListener {
            setSelected(R.id.itemLive)
            startActivity(Intent(this, LiveActivity::class.java))
        }
        itemMovies.setOnClickListener {
            setSelected(R.id.itemMovies)
            startActivity(Intent(this, MoviesActivity::class.java))
        }
        itemSeries.setOnClickListener {
            setSelected(R.id.itemSeries)
            startActivity(Intent(this, SeriesActivity::class.java))
        }
        // Deletes the stored customer, control and service files, opens login, and finishes Home
        // so it is not left underneath.
        itemLogout.setOnClickListener {
            setSelected(R.id.itemLogout)
            AppFiles.deleteFile(this, "customer.json")
            AppFiles.deleteFile(this, "control.json")
            AppFiles.deleteFile(this, "service_data.json")
            startActivity(Intent(this, CustomerLoginActivity::class.java))
            finish()
        }
        // finishAffinity closes this activity and every activity below it in the same task.
        itemExit.setOnClickListener {
            setSelected(R.id.itemExit)
            finishAffinity()
        }

        // Nice focus styling
        installRailFocus(itemLive, iconLive, textLive)
        installRailFocus(itemMovies, iconMovies, textMovies)
        installRailFocus(itemSeries, iconSeries, textSeries)
        installRailFocus(itemLogout, iconLogout, textLogout)
        installRailFocus(itemExit, iconExit, textExit)

        // The banner gets a rounded frame and scale on focus; its listener also clears the hero,
        // the row highlight and the locked row.
        installFocusFrame(bannerWrap, radiusDp = 16)

        // When a rail item is focused => hide hero + remove row highlight
        fun clearHeroAndRows(hasFocus: Boolean) {
            if (!hasFocus) return
            clearHero()
            highlightNone()
            currentFocusedRow = -1
        }
        // Each rail item keeps its installRailFocus listener and runs it first
        for (item in listOf(itemLive, itemMovies, itemSeries, itemLogout, itemExit)) {
            // Read before being replaced; installRailFocus must have run for each item first,
            // otherwise railFocus is null and the wrapper throws on the first focus change.
            val railFocus = item.onFocusChangeListener
            item.setOnFocusChangeListener { v, hasFocus -> railFocus.onFocusChange(v, hasFocus); clearHeroAndRows(hasFocus) }
        }

        // Init hero bg
        heroBg.alpha = 0f
        stopHeroParallax()

        // Initial focus is requested on the banner rather than on the rail.
        bannerWrap.requestFocus()
    }

    override fun onResume() {
        super.onResume()

        // Removing before posting keeps at most one pending rotation.
        ui.removeCallbacks(bannerRunnable)
        ui.postDelayed(bannerRunnable, bannerRotateMs)

        loadFavoritesRowFromLiveSession()
    }

    override fun onPause() {
        super.onPause()
        // Stops rotation while the screen is paused; onResume restarts it after a full
        // bannerRotateMs delay.
        ui.removeCallbacks(bannerRunnable)
    }

    override fun onDestroy() {
        // The hero's parallax repeats forever; it would go on holding this screen's views
        stopHeroParallax()
        super.onDestroy()
    }

    /**
     * Configures all four rows the same way, hides the favorites row, and installs placeholder
     * adapters for rows 1 to 3 whose callbacks match those installed later by
     * loadRowsFromXtreamInBackground.
     */
    private fun setupRows() {
        fun setupRv(rv: RecyclerView) {
            rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // Clipping is off so children may draw into the padding and outside the row's bounds.
            rv.clipToPadding = false
            rv.clipChildren = false

            // gutters so first/last are comfortable
            rv.setPadding(
                dp(rowLeftGutterDp),
                dp(10),
                dp(rowRightGutterDp),
                dp(14)
            )

            // the row itself is not focusable
            rv.isFocusable = false
            // No item animator and a fixed size, since the rows change by having their whole
            // adapter replaced.
            rv.itemAnimator = null
            rv.setHasFixedSize(true)
        }

        // Favorites row
        setupRv(rowRecyclerFav)
        rowTitleFav.visibility = View.GONE
        rowRecyclerFav.visibility = View.GONE

        // Rows 1..3
        setupRv(rowRecycler1)
        setupRv(rowRecycler2)
        setupRv(rowRecycler3)

        // Twelve placeholder cards carrying only a title, shared by all three rows.
        val dummy = (1..12).map { HomeCard(title = "Loading...") }

        // onOpen plays only movie cards with a positive id. onFocusCard records the position,
        // names the section, highlights row 1, sets the hero and may scroll the page.
        rowRecycler1.adapter = HomeRowAdapter(
            dummy,
            onMore = {
                setSelected(R.id.itemMovies)
                startActivity(Intent(this, MoviesActivity::class.java))
            },
            onOpen = { card, _ -> if (card.kind == HomeCard.Kind.MOVIE && card.id > 0) playMovieByStreamId(card.id, card.title) },
            onFocusCard = { card, pos, _ ->
                if (pos >= 0) lastVodPos = pos
                currentSectionLabel = "Trending Movies"
                highlightRow(1)
                applyHeroFromCard(card)
                lockRowIfNeeded(1, rowRecycler1)
            }
        )

        // Series cards open the series info screen instead of playing.
        rowRecycler2.adapter = HomeRowAdapter(
            dummy,
            onMore = {
                setSelected(R.id.itemSeries)
                startActivity(Intent(this, SeriesActivity::class.java))
            },
            onOpen = { card, _ -> if (card.kind == HomeCard.Kind.SERIES && card.id > 0) openSeriesById(card.id, card.title) },
            onFocusCard = { card, pos, _ ->
                if (pos >= 0) lastSeriesPos = pos
                currentSectionLabel = "Trending Series"
                highlightRow(2)
                applyHeroFromCard(card)
                lockRowIfNeeded(2, rowRecycler2)
            }
        )

        rowRecycler3.adapter = HomeRowAdapter(
            dummy,
            onMore = {
                setSelected(R.id.itemMovies)
                startActivity(Intent(this, MoviesActivity::class.java))
            },
            onOpen = { card, _ -> if (card.kind == HomeCard.Kind.MOVIE && card.id > 0) playMovieByStreamId(card.id, card.title) },
            onFocusCard = { card, pos, _ ->
                if (pos >= 0) lastRecentPos = pos
                currentSectionLabel = "Recently Added"
                highlightRow(3)
                applyHeroFromCard(card)
                lockRowIfNeeded(3, rowRecycler3)
            }
        )
    }

    /**
     * Scrolls only when focus moves to a different row, so moving left or right within a row keeps
     * the page still.
     */
    fun lockRowIfNeeded(rowIndex: Int, rowRv: RecyclerView) {
        if (currentFocusedRow == rowIndex) return
        currentFocusedRow = rowIndex
        lockCardsToBand(rowRv)
    }

    /**
     * Scrolls the ScrollView so the focused row sits at a fixed "cards top" band.
     */
    private fun lockCardsToBand(rowRv: RecyclerView) {
        // Posted so rowRv.y reflects the current layout when it is read.
        rowRv.post {
            val rowYInContent = rowRv.y.toInt()
            val targetCardsTop = dp(rowLockCardTopDp)

            // Scroll so row's Y goes near targetCardsTop
            val desiredScroll = (rowYInContent - targetCardsTop).coerceAtLeast(0)

            val cur = homeScroll.scrollY
            // Skips moves of 6dp or less.
            if (abs(desiredScroll - cur) > dp(6)) {
                homeScroll.smoothScrollTo(0, desiredScroll)
            }
        }
    }

    /**
     * Runs the three fetches one after another on a worker thread, maps the results to cards, and
     * swaps adapters on the main thread. Missing credentials end the thread with the placeholders
     * left in place, and an empty list keeps that row's placeholder adapter.
     */
    private fun loadRowsFromXtreamInBackground() {
        thread {
            val creds = XtreamApi.readCredsFromServiceData(this) ?: return@thread
            val vod = XtreamApi.fetchHomeVodRow(creds, limit = 24)
            val series = XtreamApi.fetchHomeSeriesRow(creds, limit = 24)
            val recent = XtreamApi.fetchHomeVodRow(creds, limit = 24)

            // Movie cards carry streamId and series cards carry seriesId as their id; onOpen later
            // passes that id on to play or open the item.
            val vodCards = vod.map { HomeCard(it.name, it.poster, HomeCard.Kind.MOVIE, id = it.streamId) }
            val seriesCards = series.map { HomeCard(it.name, it.cover, HomeCard.Kind.SERIES, id = it.seriesId) }
            val recentCards = recent.map { HomeCard(it.name, it.poster, HomeCard.Kind.MOVIE, id = it.streamId) }

            runOnUiThread {
                if (vodCards.isNotEmpty()) {
                    rowRecycler1.adapter = HomeRowAdapter(
                        vodCards,
                        onMore = {
                            setSelected(R.id.itemMovies)
                            startActivity(Intent(this, MoviesActivity::class.java))
                        },
                        onOpen = { card, _ -> if (card.kind == HomeCard.Kind.MOVIE && card.id > 0) playMovieByStreamId(card.id, card.title) },
                        onFocusCard = { card, pos, _ ->
                            if (pos >= 0) lastVodPos = pos
                            currentSectionLabel = "Trending Movies"
                            highlightRow(1)
                            applyHeroFromCard(card)
                            lockRowIfNeeded(1, rowRecycler1)
                        }
                    )
                }
                if (seriesCards.isNotEmpty()) {
                    rowRecycler2.adapter = HomeRowAdapter(
                        seriesCards,
                        onMore = {
                            setSelected(R.id.itemSeries)
                            startActivity(Intent(this, SeriesActivity::class.java))
                        },
                        onOpen = { card, _ -> if (card.kind == HomeCard.Kind.SERIES && card.id > 0) openSeriesById(card.id, card.title) },
                        onFocusCard = { card, pos, _ ->
                            if (pos >= 0) lastSeriesPos = pos
                            currentSectionLabel = "Trending Series"
                            highlightRow(2)
                            applyHeroFromCard(card)
                            lockRowIfNeeded(2, rowRecycler2)
                        }
                    )
                }
                if (recentCards.isNotEmpty()) {
                    rowRecycler3.adapter = HomeRowAdapter(
                        recentCards,
                        onMore = {
                            setSelected(R.id.itemMovies)
                            startActivity(Intent(this, MoviesActivity::class.java))
                        },
                        onOpen = { card, _ -> if (card.kind == HomeCard.Kind.MOVIE && card.id > 0) playMovieByStreamId(card.id, card.title) },
                        onFocusCard = { card, pos, _ ->
                            if (pos >= 0) lastRecentPos = pos
                            currentSectionLabel = "Recently Added"
                            highlightRow(3)
                            applyHeroFromCard(card)
                            lockRowIfNeeded(3, rowRecycler3)
                        }
                    )
                }
            }
        }
    }

    /**
     * Matches the stored favorite URLs against the channels held in LiveSession. Each empty case
     * (no favorites, no channels, no match, no stream ids) hides the row; otherwise the row is
     * shown with a fresh adapter.
     */
    private fun loadFavoritesRowFromLiveSession() {
        thread {
            val favUrls = LiveFavoritesStore.getFavorites(this)
            if (favUrls.isEmpty()) {
                runOnUiThread {
                    rowTitleFav.visibility = View.GONE
                    rowRecyclerFav.visibility = View.GONE
                }
                return@thread
            }

            // If LiveSession holds no channels, the row stays hidden even when favorites exist.
            val all = LiveSession.channels
            if (all.isEmpty()) {
                runOnUiThread {
                    rowTitleFav.visibility = View.GONE
                    rowRecyclerFav.visibility = View.GONE
                }
                return@thread
            }

            // Matching is by stream URL; channels without one are dropped.
            val favList = all.filter { ch ->
                val u = ch.url
                u != null && favUrls.contains(u)
            }

            if (favList.isEmpty()) {
                runOnUiThread {
                    rowTitleFav.visibility = View.GONE
                    rowRecyclerFav.visibility = View.GONE
                }
                return@thread
            }

            // Channels lacking a streamId are skipped because playback builds its URL from that
            // id; a missing logo becomes an empty string.
            val favCards = favList.mapNotNull { ch ->
                val sid = ch.streamId ?: return@mapNotNull null
                HomeCard(ch.name, ch.logoUrl ?: "", HomeCard.Kind.MOVIE, id = sid)
            }

            if (favCards.isEmpty()) {
                runOnUiThread {
                    rowTitleFav.visibility = View.GONE
                    rowRecyclerFav.visibility = View.GONE
                }
                return@thread
            }

            runOnUiThread {
                rowTitleFav.text = "Favorites"
                rowTitleFav.visibility = View.VISIBLE
                rowRecyclerFav.visibility = View.VISIBLE

                // A click plays the channel live by stream id; focus highlights row 0 without
                // touching currentSectionLabel or any saved position.
                rowRecyclerFav.adapter = HomeRowAdapter(
                    favCards,
                    onMore = {
                        setSelected(R.id.itemLive)
                        startActivity(Intent(this, LiveActivity::class.java))
                    },
                    onOpen = { card, _ -> if (card.id > 0) playLiveByStreamId(card.id, card.title) },
                    onFocusCard = { card, _, _ ->
                        highlightRow(0)
                        applyHeroFromCard(card)
                        lockRowIfNeeded(0, rowRecyclerFav)
                    }
                )
            }
        }
    }

    /**
     * Row card focus -> show hero poster background + keep info hidden.
     */
    fun applyHeroFromCard(card: HomeCard?) {
        // keep hero info hidden by default
        heroInfo.visibility = View.GONE
        heroInfo.alpha = 0f

        if (card == null) {
            clearHero()
            return
        }

        val url = card.imageUrl.trim()
        if (url.isBlank()) {
            clearHero()
            return
        }

        // same url? do nothing
        if (url == currentHeroUrl) return
        currentHeroUrl = url

        // load background
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(android.R.color.black)
            .into(heroBg)

        // Cancelling first stops a running fade-out from clearHero competing with this fade-in.
        heroBg.animate().cancel()
        heroBg.animate()
            .alpha(1f)
            .setDuration(220)
            .setInterpolator(DecelerateInterpolator())
            .start()

        startHeroParallax()
    }

    private fun clearHero() {
        // Emptying the URL makes the next focused card reload even if its URL matches the one just
        // cleared.
        currentHeroUrl = ""
        heroBg.animate().cancel()
        heroBg.animate()
            .alpha(0f)
            .setDuration(180)
            .setInterpolator(DecelerateInterpolator())
            .start()

        heroInfo.visibility = View.GONE
        heroInfo.alpha = 0f

        stopHeroParallax()
    }

    /**
     * Stops any earlier animator so only one drives heroBg. Over 9 s each way the image moves from
     * (-10, 8) to (10, -8) pixels and grows from HERO_PARALLAX_SCALE_MIN by 0.04, then reverses,
     * repeating forever. At t 0.5 the offset is (0, 0) and the scale is the minimum plus 0.02.
     */
    private fun startHeroParallax() {
        stopHeroParallax()

        heroBg.scaleX = UiTuning.HERO_PARALLAX_SCALE_MIN
        heroBg.scaleY = UiTuning.HERO_PARALLAX_SCALE_MIN
        heroBg.translationX = 0f
        heroBg.translationY = 0f

        heroAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 9000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                val t = a.animatedValue as Float
                heroBg.translationX = (-10f + 20f * t)
                heroBg.translationY = (8f - 16f * t)
                val s = (UiTuning.HERO_PARALLAX_SCALE_MIN + 0.04f * t)
                heroBg.scaleX = s
                heroBg.scaleY = s
            }
            start()
        }
    }

    /**
     * Can be called with no animator running; it then only resets the transform to identity.
     */
    private fun stopHeroParallax() {
        heroAnim?.cancel()
        heroAnim = null
        heroBg.translationX = 0f
        heroBg.translationY = 0f
        heroBg.scaleX = 1f
        heroBg.scaleY = 1f
    }

    /**
     * Makes target focusable and sets a rounded 2dp stroke drawable as its foreground, hidden at
     * alpha 0 until focus. The focus listener set here replaces any earlier one on target.
     */
    private fun installFocusFrame(target: View, radiusDp: Int = 16) {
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

        // On focus the view scales to 1.03 and the frame becomes opaque; gaining focus also clears
        // the hero, the row highlight and the locked row.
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

            if (hasFocus) {
                clearHero()
                highlightNone()
                currentFocusedRow = -1
            }
        }
    }

    /**
     * Reads credentials on a worker thread, builds the movie URL and starts PlayerActivity with
     * url and title extras; without credentials nothing happens.
     */
    fun playMovieByStreamId(streamId: Int, title: String) {
        thread {
            val creds = XtreamApi.readCredsFromServiceData(this) ?: return@thread
            val url = buildXtreamMovieUrl(creds.dns, creds.username, creds.password, streamId)
            runOnUiThread {
                val i = Intent(this, PlayerActivity::class.java)
                i.putExtra("url", url)
                i.putExtra("title", title)
                startActivity(i)
            }
        }
    }

    /**
     * Sends the URL and title under both the plain keys and the extra_ keys, plus extra_is_live
     * set to true; without credentials nothing starts.
     */
    fun playLiveByStreamId(streamId: Int, title: String) {
        thread {
            val creds = XtreamApi.readCredsFromServiceData(this) ?: return@thread
            val url = buildLiveStreamUrl(creds, streamId.toString())

            runOnUiThread {
                val i = Intent(this, PlayerActivity::class.java)

                i.putExtra("url", url)
                i.putExtra("title", title)

                i.putExtra("extra_url", url)
                i.putExtra("extra_title", title)

                i.putExtra("extra_is_live", true)

                startActivity(i)
            }
        }
    }

    /**
     * Opens series info directly on the main thread, passing the id as a string.
     */
    fun openSeriesById(seriesId: Int, title: String) {
        setSelected(R.id.itemSeries)
        startActivity(
            Intent(this, SeriesInfoActivity::class.java)
                .putExtra("series_id", seriesId.toString())
                .putExtra("series_name", title)
        )
    }

    private fun buildXtreamMovieUrl(dns: String, username: String, password: String, streamId: Int): String {
        var d = dns.trim()
        if (!d.startsWith("http://", true) && !d.startsWith("https://", true)) d = "http://$d"
        d = d.trimEnd('/')
        return "$d/movie/$username/$password/$streamId"
    }

    /**
     * Normalizes the host the same way through normalizeBaseUrl, with live as the path segment.
     */
    private fun buildLiveStreamUrl(creds: XtreamApi.Creds, streamId: String): String {
        val base = normalizeBaseUrl(creds.dns)
        return "$base/live/${creds.username}/${creds.password}/$streamId"
    }

    private fun normalizeBaseUrl(raw: String): String {
        var s = raw.trim()
        if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) s = "http://$s"
        return s.trimEnd('/')
    }

    /**
     * Resets all four row titles to the idle color.
     */
    private fun highlightNone() {
        rowTitleFav.setTextColor(Color.parseColor("#B0B8C4"))
        rowTitle1.setTextColor(Color.parseColor("#B0B8C4"))
        rowTitle2.setTextColor(Color.parseColor("#B0B8C4"))
        rowTitle3.setTextColor(Color.parseColor("#B0B8C4"))
    }

    /**
     * 0 is favorites and 1 to 3 the other rows; any other value leaves all four idle.
     */
    fun highlightRow(which: Int) {
        highlightNone()
        when (which) {
            0 -> rowTitleFav.setTextColor(Color.parseColor("#EEFFFFFF"))
            1 -> rowTitle1.setTextColor(Color.parseColor("#EEFFFFFF"))
            2 -> rowTitle2.setTextColor(Color.parseColor("#EEFFFFFF"))
            3 -> rowTitle3.setTextColor(Color.parseColor("#EEFFFFFF"))
        }
    }

    /**
     * Persists asynchronously with apply() and updates the rail selection at once.
     */
    fun setSelected(id: Int) {
        selectedItemId = id
        getSharedPreferences("fcd_prefs", MODE_PRIVATE).edit().putInt("home_selected_item_id", id).apply()
        applySelectedState()
    }

    private fun applySelectedState() {
        arrayOf(itemLive, itemMovies, itemSeries, itemLogout, itemExit).forEach { v ->
            v.isSelected = v.id == selectedItemId
        }
    }

    /**
     * Installs the listener that the loop in onCreate later wraps. Focus expands the rail, scales
     * the item to SCALE_FOCUS and tints the icon and label white, and losing focus reverts the
     * scale and colors.
     */
    private fun installRailFocus(item: View, icon: ImageView, label: TextView) {
        item.isFocusable = true
        item.isFocusableInTouchMode = true

        item.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) applyRailState(true, animate = true)

            v.animate().cancel()
            v.animate()
                .scaleX(if (hasFocus) UiTuning.SCALE_FOCUS else 1f)
                .scaleY(if (hasFocus) UiTuning.SCALE_FOCUS else 1f)
                .setDuration(140)
                .setInterpolator(DecelerateInterpolator())
                .start()

            val tint = if (hasFocus) Color.WHITE else Color.parseColor("#B0B8C4")
            icon.setColorFilter(tint)

            val txt = if (hasFocus) Color.WHITE else Color.parseColor("#B0B8C4")
            label.setTextColor(txt)
        }
    }

    // -------------------- Control load/apply --------------------

    private fun applyControlFromLocal() {
        // With no cached control.json the layout defaults stay.
        val control = AppFiles.readJson(this, "control.json") ?: return
        applyControl(control)
    }

    /**
     * Sets the scrim color (with a fallback), the background image or black, the logo if one is
     * given, and rebuilds the banner list from index 0. It also clears the hero, so a refresh
     * arriving while the user is browsing drops the current hero image.
     */
    private fun applyControl(control: JSONObject) {
        // The portal's reply can come after Home is gone, and Glide refuses a destroyed activity.
        if (isDestroyed) return
        val icons = control.optJSONObject("icons")

        val logoUrl = icons?.optString("logo", "")?.trim().orEmpty()
        val bgUrl = icons?.optString("background", "")?.trim().orEmpty()
        val bgColor = control.optString("backgroundColor", "")

        // Color.parseColor throws on an empty or invalid string, so parseColorSafe returns the
        // fallback for those.
        scrim.setBackgroundColor(parseColorSafe(bgColor, Color.parseColor("#99000000")))

        if (bgUrl.isNotBlank()) {
            Glide.with(this).load(bgUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(android.R.color.black).into(bg)
        } else {
            bg.setImageResource(android.R.color.black)
        }

        clearHero()

        // With a blank logo URL the logo view keeps whatever it showed before.
        if (logoUrl.isNotBlank()) {
            Glide.with(this).load(logoUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(logo)
        }

        bannerList = buildBannerList(control)
        bannerIndex = 0
        applyBannerIndex(bannerIndex)
    }

    /**
     * Reads five image/click key pairs in fixed order and keeps an entry only when its image is
     * non-blank, so gaps are skipped. For example, if only banner and banner3 are set, the result
     * has two entries.
     */
    private fun buildBannerList(control: JSONObject): List<Pair<String, String>> {
        val icons = control.optJSONObject("icons") ?: return emptyList()
        val out = ArrayList<Pair<String, String>>()

        fun add(bannerKey: String, urlKey: String) {
            val img = icons.optString(bannerKey, "").trim()
            val click = icons.optString(urlKey, "").trim()
            if (img.isNotBlank()) out.add(img to click)
        }

        add("banner", "banner_url")
        add("banner2", "banner_url2")
        add("banner3", "banner_url3")
        add("banner4", "banner_url4")
        add("banner5", "banner_url5")

        return out
    }

    /**
     * index must be within bannerList; callers pass 0 after a rebuild or a result taken modulo the
     * size. An empty list hides the banner wrapper.
     */
    private fun applyBannerIndex(index: Int) {
        if (bannerList.isEmpty()) {
            bannerWrap.visibility = View.GONE
            return
        }
        bannerWrap.visibility = View.VISIBLE

        val (imgUrl, clickUrl) = bannerList[index]
        Glide.with(this).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(bannerImg)

        // The listener is replaced on each rotation so it opens the current banner's URL; a blank
        // URL, or one no app can open, does nothing.
        bannerWrap.setOnClickListener {
            if (clickUrl.isNotBlank()) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Builds the endpoint from the portal.url system property (with a built-in default) and the
     * customer code. It fetches on a worker thread, caches the JSON and applies it on the main
     * thread. A failed fetch leaves the cached control shown, and a failed write still applies the
     * new one.
     */
    private fun refreshControlFromServerAndApply() {
        val customerCode = readCustomerCode()
        if (customerCode.isBlank()) return

        val base = "${System.getProperty("portal.url", "https://login.portal.example")}/config/$customerCode/control.php"

        thread {
            val json = fetchJson(base) ?: return@thread
            try { AppFiles.writeJson(this, "control.json", json) } catch (_: Exception) {}

            runOnUiThread { applyControl(json) }
        }
    }

    /**
     * Blocking call, so callers must be off the main thread. Returns null for a non-2xx status, a
     * missing body, a network error or a body that is not a JSON object.
     */
    private fun fetchJson(url: String): JSONObject? {
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                JSONObject(body.string())
            }
        } catch (_: Exception) { null }
    }

    /**
     * Returns an empty string when customer.json is missing or has no customer_code.
     */
    private fun readCustomerCode(): String {
        return AppFiles.readJson(this, "customer.json")?.optString("customer_code", "").orEmpty().trim()
    }

    // -------------------- Menu collapse/expand --------------------

    private fun collapseToContent() {
        // Collapses the rail and returns focus to the banner.
        applyRailState(expand = false, animate = true)
        bannerWrap.requestFocus()
    }

    /**
     * Expands the rail and focuses its first item, Live.
     */
    private fun openRailFromContent() {
        applyRailState(expand = true, animate = true)
        itemLive.requestFocus()
    }

    /**
     * Animated calls return early when the rail is already in the requested state; non-animated
     * calls always apply, which onCreate uses to set the starting width. The slide starts from the
     * current layout width, or from the collapsed width when that is not a positive pixel value
     * such as MATCH_PARENT or WRAP_CONTENT.
     */
    private fun applyRailState(expand: Boolean, animate: Boolean) {
        if (expanded == expand && animate) return
        expanded = expand

        val targetWidth = if (expanded) dp(expandedWidthDp) else dp(collapsedWidthDp)
        val dur = if (animate) 180L else 0L
        val itp = DecelerateInterpolator()

        val lp = leftRail.layoutParams
        val start = if (lp.width > 0) lp.width else dp(collapsedWidthDp)
        val end = targetWidth

        // Stops any slide in progress so two runs never compete; the new slide starts from the
        // width reached so far.
        leftRail.removeCallbacks(slideRunnable)

        if (!animate) {
            leftRail.layoutParams = lp.apply { width = end }
        } else {
            slideState = SlideState(start, end, System.currentTimeMillis(), dur, itp)
            leftRail.post(slideRunnable)
        }

        menuScrim.animate().cancel()
        // The scrim catches taps only while the rail is expanded.
        menuScrim.isClickable = expanded
        menuScrim.animate().alpha(if (expanded) 1f else 0f).setDuration(dur).setInterpolator(itp).start()

        val labelAlpha = if (expanded) 1f else 0f
        arrayOf(textLive, textMovies, textSeries, textLogout, textExit).forEach { tv ->
            tv.animate().cancel()
            // Labels are made VISIBLE before fading, so a collapsed rail keeps them at alpha 0
            // rather than removing them.
            tv.visibility = View.VISIBLE
            tv.animate().alpha(labelAlpha).setDuration(dur).setInterpolator(itp).start()
        }

        // Collapsed icons shift 14dp right; expanded ones sit at 0.
        val iconShift = if (expanded) 0f else dp(14).toFloat()
        arrayOf(iconLive, iconMovies, iconSeries, iconLogout, iconExit).forEach { ic ->
            ic.animate().cancel()
            ic.animate().translationX(iconShift).setDuration(dur).setInterpolator(itp).start()
        }
    }

    /**
     * Handles key-down events only. BACK is always consumed here: it collapses an expanded rail
     * and otherwise opens it, so it never reaches super to finish Home. DPAD_RIGHT is consumed
     * only while expanded and otherwise goes to normal focus handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (expanded) collapseToContent() else openRailFromContent()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (expanded) {
                        collapseToContent()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Truncates toward zero; at density 1.5, 13dp becomes 19 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Returns fallback for any parse exception, including on empty input.
     */
    private fun parseColorSafe(s: String, fallback: Int): Int = try { Color.parseColor(s) } catch (_: Exception) { fallback }
}
