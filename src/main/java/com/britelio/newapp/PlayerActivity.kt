/*
 * Plays one stream through libVLC in a full-screen activity, either a live channel or a movie or
 * episode, with two overlays on top. The intent gives the url, title, stream id, logo and optional
 * programme text. For live streams, zapping takes the shared LiveSession channel list and index,
 * overwrites those fields and calls play() again on the same player. dispatchKeyEvent routes
 * remote keys to zapping, the guide, closing the overlays one at a time, or the OSD. A tick on the
 * main-thread handler refreshes the clock and progress every second. Movie positions are saved
 * through ResumeManager on stop and restored in play().
 */
package com.britelio.newapp

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerActivity : AppCompatActivity() {

    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var playerTitle: TextView
    private lateinit var playerClock: TextView

    /**
     * Top-bar OSD; hideOsdRunnable hides it osdHideMs after the last showOsd, and each showOsd
     * call restarts that countdown.
     */
    private lateinit var osdContainer: View
    private lateinit var osdLogo: ImageView
    private lateinit var osdNowLine: TextView
    private lateinit var osdPlot: TextView
    private lateinit var osdProgress: ProgressBar
    private lateinit var labelPausePlay: TextView

    /**
     * Channel overlay for live streams: a group list, the channels of the focused group, and the
     * EPG panel for the focused channel.
     */
    private lateinit var channelOsd: View
    private lateinit var groupRecycler: RecyclerView
    private lateinit var channelRecycler: RecyclerView
    private lateinit var channelOsdTitle: TextView
    private lateinit var channelOsdNow: TextView
    private lateinit var channelOsdPlot: TextView
    private lateinit var channelOsdProgress: ProgressBar
    private lateinit var channelOsdNextList: TextView

    /**
     * Created in onCreate and released and nulled in onDestroy; methods that use them return early
     * when player is null.
     */
    private var libVlc: LibVLC? = null
    private var player: MediaPlayer? = null

    /**
     * url, title, streamId and logoUrl describe the stream now playing; playChannel overwrites all
     * four before calling play().
     */
    private var url = ""
    private var title = ""
    /**
     * Set once from the intent; it decides EPG-based or time-based progress, whether resume points
     * are kept, and which keys zap.
     */
    private var isLive = false
    private var streamId = ""
    private var logoUrl = ""

    // Current programme text; only LiveActivity hands it in, zapping clears it
    private var nowTitle = ""
    private var nowTime = ""
    private var nowDesc = ""

    /**
     * Tracks pause as toggled here; play() resets it to false.
     */
    private var paused = false
    /**
     * Index into getMainScaleTypes; it starts at 0, so the first press selects the mode at index
     * 1.
     */
    private var scaleIndex = 0
    /**
     * Channel whose EPG the overlay is showing; background replies compare against it and are
     * dropped once focus has moved on.
     */
    private var focusedOsdChannel: LiveChannel? = null

    /**
     * All delayed work (OSD hide and tick) goes through this one handler, so onDestroy can cancel
     * everything with a single call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val osdHideMs = 5000L
    private val hideOsdRunnable = Runnable { osdContainer.visibility = View.GONE }

    // clock + progress, once a second
    private val tickRunnable = object : Runnable {
        override fun run() {
            // 12-hour clock with AM/PM in the default locale.
            playerClock.text = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())
            updateProgress()
            // Reposts itself; only the removeCallbacksAndMessages call in onDestroy ends the loop.
            ui.postDelayed(this, 1000L)
        }
    }

    /**
     * Binds views, reads the intent, wires the top bar, builds the player, then starts playback
     * and the tick; without a url it finishes before any player exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        videoLayout = findViewById(R.id.vlcVideoLayout)
        playerTitle = findViewById(R.id.playerTitle)
        playerClock = findViewById(R.id.playerClock)

        osdContainer = findViewById(R.id.osdContainer)
        osdLogo = findViewById(R.id.osdLogo)
        osdNowLine = findViewById(R.id.osdNowLine)
        osdPlot = findViewById(R.id.osdPlot)
        osdProgress = findViewById(R.id.osdProgress)
        labelPausePlay = findViewById(R.id.labelPausePlay)

        channelOsd = findViewById(R.id.channelOsdContainer)
        groupRecycler = findViewById(R.id.channelGroupRecycler)
        channelRecycler = findViewById(R.id.channelListRecycler)
        channelOsdTitle = findViewById(R.id.channelOsdTitle)
        channelOsdNow = findViewById(R.id.channelOsdNow)
        channelOsdPlot = findViewById(R.id.channelOsdPlot)
        channelOsdProgress = findViewById(R.id.channelOsdProgress)
        channelOsdNextList = findViewById(R.id.channelOsdNextList)

        // Accepts both the plain and the extra_ key names, preferring the plain one; a missing or
        // whitespace-only url ends up blank and triggers the close below.
        url = (intent.getStringExtra("url") ?: intent.getStringExtra("extra_url")).orEmpty().trim()
        title = (intent.getStringExtra("title") ?: intent.getStringExtra("extra_title")).orEmpty()
        isLive = intent.getBooleanExtra("extra_is_live", false)
        // Movie and episode callers pass no id: the url's last segment is the stream id
        streamId = intent.getStringExtra("extra_stream_id")?.trim().orEmpty()
            .ifBlank { Uri.parse(url).lastPathSegment.orEmpty() }
        logoUrl = intent.getStringExtra("extra_logo_url").orEmpty()
        // Programme text from the intent takes precedence over EPG data in applyNow until a zap
        // clears it.
        nowTitle = intent.getStringExtra("extra_now_title").orEmpty()
        nowTime = intent.getStringExtra("extra_now_time").orEmpty()
        nowDesc = intent.getStringExtra("extra_now_desc").orEmpty()

        // On this path player stays null, so saveResume in onStop and the release in onDestroy do
        // nothing.
        if (url.isBlank()) {
            Toast.makeText(this, "Missing url", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Callers other than LiveActivity don't say which channel of the session this is
        if (isLive) LiveSession.channels.indexOfFirst { it.url == url }.takeIf { it >= 0 }?.let { LiveSession.currentIndex = it }

        groupRecycler.layoutManager = LinearLayoutManager(this)
        channelRecycler.layoutManager = LinearLayoutManager(this)

        installTopItem(R.id.topAudio, R.id.underlineAudio) { stepAudioTrack() }
        installTopItem(R.id.topCc, R.id.underlineCc) { stepSubtitleTrack() }
        installTopItem(R.id.topChannel, R.id.underlineChannel) { showChannelOsd() }
        installTopItem(R.id.topPause, R.id.underlinePause) { togglePause() }
        installTopItem(R.id.topResize, R.id.underlineResize) { stepScale() }
        // Channel list only makes sense for live TV
        findViewById<View>(R.id.topChannel).visibility = if (isLive) View.VISIBLE else View.GONE

        // Passes network caching as a LibVLC option, in milliseconds.
        libVlc = LibVLC(this, arrayListOf("--network-caching=1500"))
        // One MediaPlayer is kept for the whole screen; play() only swaps its media.
        player = MediaPlayer(libVlc).apply {
            // TextureView path: subtitles off, so no SurfaceView is needed
            attachViews(videoLayout, null, false, true)
            // When a movie or episode plays to the end, its resume entry is cleared, so the next
            // open starts from the beginning.
            setEventListener { event ->
                if (event.type == MediaPlayer.Event.EndReached && !isLive) {
                    ResumeManager.clearResume(this@PlayerActivity, streamId)
                }
            }
        }

        // Needs the player and views from above; the tick starts after play() so its first
        // updateProgress already sees the new media.
        play()
        ui.post(tickRunnable)
    }

    /**
     * Runs whenever the screen leaves view, which also covers leaving it to open the guide.
     */
    override fun onStop() {
        super.onStop()
        saveResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the tick and any pending OSD hide before the player goes away.
        ui.removeCallbacksAndMessages(null)
        // Stops, detaches and releases the player before the LibVLC instance it was created from
        // is released.
        player?.let {
            it.stop()
            it.detachViews()
            it.release()
        }
        libVlc?.release()
        // Nulled so that any later call returns early at its null check.
        player = null
        libVlc = null
    }

    // -------------------- Playback --------------------

    private fun play() {
        // Starts url from the beginning on the shared player and resets the pause state. For
        // movies and episodes it then seeks to the saved position, and it refreshes title, logo
        // and programme text before showing the OSD.
        val p = player ?: return
        val media = Media(libVlc, Uri.parse(url))
        p.media = media
        // The local media reference is released right after it is set on the player, which holds
        // it from here on.
        media.release()
        p.play()
        paused = false
        labelPausePlay.text = "Pause"

        // Live streams never resume; a stored position of 0 or below means start from the
        // beginning.
        if (!isLive) {
            val resumeAt = ResumeManager.getResumePosition(this, streamId)
            if (resumeAt > 0) {
                p.time = resumeAt
                // For example, 125,000 ms is shown as 2:05.
                Toast.makeText(this, "Resuming at ${formatTime(resumeAt)}", Toast.LENGTH_SHORT).show()
            }
        }

        playerTitle.text = title
        // A blank logo clears the image, so after a zap the previous channel's logo does not stay
        // on screen.
        if (logoUrl.isNotBlank()) {
            Glide.with(this).load(logoUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(osdLogo)
        } else {
            osdLogo.setImageDrawable(null)
        }
        // For movies and episodes only the intent text is shown; for live streams the cached EPG
        // entry fills whatever the intent left blank.
        applyNow(if (isLive) LiveSession.epgNow[streamId] else null)
        // With nothing cached, the EPG is fetched in the background; fetchNow re-applies it only
        // if the stream has not changed in the meantime.
        if (isLive && LiveSession.epgNow[streamId] == null) fetchNow(streamId)
        showOsd()
    }

    /**
     * Saves position and length of a VOD stream that was left mid-way.
     */
    private fun saveResume() {
        val p = player ?: return
        if (isLive) return
        // Reads position and length in milliseconds from the player.
        val pos = p.time
        val len = p.length
        // Stores only a mid-way position: 0 means playback never started, a length of 0 means the
        // length is unknown, and pos >= len means playback finished.
        if (pos > 0 && len > 0 && pos < len) ResumeManager.saveResumePosition(this, streamId, pos, len)
    }

    /**
     * Switches to the session channel at index. Out-of-range indexes and channels without a url do
     * nothing. Programme text from the intent is cleared so the EPG takes over, and play()
     * restarts playback.
     */
    private fun playChannel(index: Int) {
        val channels = LiveSession.channels
        val ch = channels.getOrNull(index) ?: return
        val chUrl = ch.url ?: return
        saveResume()
        LiveSession.currentIndex = index
        url = chUrl
        title = ch.name
        logoUrl = ch.logoUrl.orEmpty()
        // Same fallback as in onCreate: the channel's numeric stream id, otherwise the url's last
        // path segment.
        streamId = ch.streamId?.toString() ?: Uri.parse(chUrl).lastPathSegment.orEmpty()
        nowTitle = ""
        nowTime = ""
        nowDesc = ""
        play()
    }

    /**
     * Moves step channels through the session and wraps at both ends; an empty session does
     * nothing.
     */
    private fun zap(step: Int) {
        val size = LiveSession.channels.size
        if (size == 0) return
        // Kotlin's % keeps the sign of the dividend, so size is added before the second %. For
        // example, with 4 channels, index 0 and step -1: (-1 % 4 + 4) % 4 = 3, the last channel.
        // An index of -1 (no current channel) with step 1 gives 0.
        val next = ((LiveSession.currentIndex + step) % size + size) % size
        playChannel(next)
    }

    /**
     * paused flips only when a player exists.
     */
    private fun togglePause() {
        val p = player ?: return
        if (paused) p.play() else p.pause()
        paused = !paused
        // The label names what the next press does
        labelPausePlay.text = if (paused) "Play" else "Pause"
    }

    private fun stepAudioTrack() {
        val p = player ?: return
        val tracks = p.audioTracks ?: return
        if (tracks.isEmpty()) return
        // If the current track is not in the list, i is -1 and the step lands on the first track;
        // after the last track it wraps to the first, so with 3 tracks index 2 goes to 0.
        val i = tracks.indexOfFirst { it.id == p.audioTrack }
        p.setAudioTrack(tracks[(i + 1) % tracks.size].id)
    }

    /**
     * Steps through the subtitle tracks, then off (-1).
     */
    private fun stepSubtitleTrack() {
        val p = player ?: return
        // Drops any -1 entry the player lists and appends -1 once, so "off" always comes last: ids
        // [-1, 3, 4] become [3, 4, -1] and presses cycle 3 → 4 → off → 3.
        val ids = (p.spuTracks ?: return).map { it.id }.filter { it != -1 } + -1
        // An unknown current id gives -1, and the step selects the first entry.
        val i = ids.indexOf(p.spuTrack)
        p.setSpuTrack(ids[(i + 1) % ids.size])
    }

    private fun stepScale() {
        // Counts presses here instead of reading the scale back from the player, wrapping after
        // the last mode.
        val modes = MediaPlayer.ScaleType.getMainScaleTypes()
        scaleIndex = (scaleIndex + 1) % modes.size
        player?.videoScale = modes[scaleIndex]
    }

    // -------------------- OSD --------------------

    private fun showOsd() {
        // Focus moves to Pause only when the OSD appears, so calls while it is already shown leave
        // the user's focus where it is.
        val wasHidden = osdContainer.visibility != View.VISIBLE
        osdContainer.visibility = View.VISIBLE
        if (wasHidden) findViewById<View>(R.id.topPause).requestFocus()
        ui.removeCallbacks(hideOsdRunnable)
        // Every call restarts the 5 s countdown from now.
        ui.postDelayed(hideOsdRunnable, osdHideMs)
    }

    private fun hideOsd() {
        // Drops the pending hide so it cannot fire later against a newly shown OSD.
        ui.removeCallbacks(hideOsdRunnable)
        osdContainer.visibility = View.GONE
    }

    /**
     * Fills the OSD field by field: intent text first, EPG entry p second; parts that are still
     * blank are left out of the now line.
     */
    private fun applyNow(p: EpgNowProgram?) {
        val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
        // With no intent time, the EPG start and end are formatted as two 12-hour times joined by
        // an en dash.
        val time = nowTime.ifBlank { p?.let { "${fmt.format(Date(it.start))} – ${fmt.format(Date(it.end))}" }.orEmpty() }
        val name = nowTitle.ifBlank { p?.title.orEmpty() }
        // Time and title are joined by two spaces; if both are blank, the line is empty.
        osdNowLine.text = listOf(time, name).filter { it.isNotBlank() }.joinToString("  ")
        osdPlot.text = nowDesc.ifBlank { p?.desc.orEmpty() }
        updateProgress()
    }

    /**
     * The bar runs from 0 to 1000. Live streams show the share of the current EPG programme; other
     * streams show the playback position. For example, 1,350,000 ms into 5,400,000 ms gives 250.
     */
    private fun updateProgress() {
        if (isLive) {
            val p = LiveSession.epgNow[streamId]
            osdProgress.progress = if (p != null) share(p) else 0
        } else {
            val len = player?.length ?: 0L
            // A length of 0 (not yet known) shows 0 and avoids dividing by zero.
            osdProgress.progress = if (len > 0) ((player?.time ?: 0L) * 1000 / len).toInt() else 0
        }
    }

    /**
     * Share of the programme gone by, out of 1000.
     */
    private fun share(p: EpgNowProgram): Int {
        // A zero-length or inverted slot gives 0, which also avoids dividing by zero.
        if (p.end <= p.start) return 0
        // For example, a programme running 0 to 3,600,000 ms at 900,000 gives 250; the clamp makes
        // times before the start read 0 and times after the end read 1000.
        return ((System.currentTimeMillis() - p.start) * 1000 / (p.end - p.start)).toInt().coerceIn(0, 1000)
    }

    /**
     * Runs on a plain background thread, and any failure is swallowed, leaving the OSD as it was.
     * The sid check skips the update when a zap has changed streamId while the request ran.
     */
    private fun fetchNow(sid: String) {
        thread {
            try {
                fetchEpg(sid)
                runOnUiThread { if (sid == streamId) applyNow(LiveSession.epgNow[sid]) }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Short EPG of a channel; the programme on now is kept in LiveSession.epgNow.
     */
    private fun fetchEpg(sid: String): List<EpgNowProgram> {
        // Callers run this off the main thread. A reply without an epg_listings array yields an
        // empty list and leaves epgNow untouched.
        val arr = getShortEpg(readCreds(this), sid).optJSONArray("epg_listings") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Timestamps arrive in seconds and are turned into milliseconds, and missing ones
            // become 0. A blank title becomes "Program" and a blank description becomes null.
            EpgNowProgram(
                title = Base64Fix.decodeMaybe(o.optString("title", "")).ifBlank { "Program" },
                desc = Base64Fix.decodeMaybe(o.optString("description", "")).ifBlank { null },
                start = o.optLong("start_timestamp", 0L) * 1000L,
                end = o.optLong("stop_timestamp", 0L) * 1000L
            )
        }
        val t = System.currentTimeMillis()
        // Picks the listing whose [start, end) contains the current time, otherwise the first
        // listing.
        val now = list.firstOrNull { t >= it.start && t < it.end } ?: list.firstOrNull()
        // Builds a new map instead of changing the old one, adding or replacing the entry for this
        // stream.
        if (now != null) LiveSession.epgNow = LiveSession.epgNow + (sid to now)
        return list
    }

    // -------------------- Channel OSD --------------------

    private fun showChannelOsd() {
        // Hides the top OSD and builds the group list from the session channels in first-seen
        // order, with channels that have no group under the empty name. It then opens on the
        // current channel's group.
        if (!isLive) return
        hideOsd()
        channelOsd.visibility = View.VISIBLE

        val channels = LiveSession.channels
        val groups = channels.map { it.group.orEmpty() }.distinct()
        val current = channels.getOrNull(LiveSession.currentIndex)
        // Focusing a group previews its channels; clicking it also moves focus to the first
        // channel once the list has been posted.
        groupRecycler.adapter = ChannelGroupAdapter(
            groups,
            onGroupFocused = { _, g -> showGroup(g) },
            onGroupClicked = { _, g ->
                showGroup(g)
                channelRecycler.post { channelRecycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
            }
        )
        // If the current channel's group is not found, indexOf gives -1, which is raised to 0.
        val start = groups.indexOf(current?.group.orEmpty()).coerceAtLeast(0)
        if (groups.isNotEmpty()) showGroup(groups[start])
        // Posted to run after the new adapter's items are laid out; until then the view holder
        // lookup can return null and focus would not move.
        groupRecycler.post {
            groupRecycler.scrollToPosition(start)
            groupRecycler.findViewHolderForAdapterPosition(start)?.itemView?.requestFocus()
        }
    }

    /**
     * Clearing focusedOsdChannel makes any EPG reply still in flight for the overlay drop out.
     */
    private fun hideChannelOsd() {
        channelOsd.visibility = View.GONE
        focusedOsdChannel = null
    }

    private fun showGroup(group: String) {
        // Uses the same orEmpty group key as the group list, so all ungrouped channels form one
        // group.
        val items = LiveSession.channels.filter { it.group.orEmpty() == group }
        // A click plays the channel by its position in the full session list, not its position in
        // this filtered list.
        channelRecycler.adapter = ChannelListAdapter(
            items,
            onChannelFocused = { ch -> showChannelEpg(ch) },
            onChannelClicked = { ch ->
                hideChannelOsd()
                playChannel(LiveSession.channels.indexOf(ch))
            }
        )
    }

    /**
     * Clears the panel at once, then fills it from a fresh EPG fetch; a channel without a stream
     * id keeps the blank panel.
     */
    private fun showChannelEpg(ch: LiveChannel) {
        focusedOsdChannel = ch
        channelOsdTitle.text = ch.name
        channelOsdNow.text = ""
        channelOsdPlot.text = ""
        channelOsdProgress.progress = 0
        channelOsdNextList.text = ""
        val sid = ch.streamId?.toString() ?: return

        // Fetch failures are swallowed, so the panel stays blank.
        thread {
            try {
                val list = fetchEpg(sid)
                val now = LiveSession.epgNow[sid]
                val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
                fun line(p: EpgNowProgram) = "${fmt.format(Date(p.start))} – ${fmt.format(Date(p.end))}  ${p.title}"
                runOnUiThread {
                    // Focus may have moved on while the request ran
                    if (focusedOsdChannel != ch) return@runOnUiThread
                    if (now != null) {
                        channelOsdNow.text = line(now)
                        channelOsdPlot.text = now.desc.orEmpty()
                        channelOsdProgress.progress = share(now)
                    }
                    // The next list holds listings that start at or after the current programme
                    // ends; with no current programme, every listing is shown.
                    channelOsdNextList.text = list.filter { now == null || it.start >= now.end }.joinToString("\n") { line(it) }
                }
            } catch (_: Exception) {
            }
        }
    }

    // -------------------- Keys --------------------

    private fun openGuide() {
        // Passes the current stream id and title; dispatchKeyEvent calls this only for live
        // streams.
        startActivity(
            Intent(this, EpgActivity::class.java)
                .putExtra("stream_id", streamId)
                .putExtra("channel_name", title)
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up and other actions pass straight through.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val channelOsdShown = channelOsd.visibility == View.VISIBLE
        val osdShown = osdContainer.visibility == View.VISIBLE
        // Back closes the channel overlay first, then the OSD, and only then the screen.
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                when {
                    channelOsdShown -> hideChannelOsd()
                    osdShown -> hideOsd()
                    else -> finish()
                }
                return true
            }
            // For streams that are not live, these keys fall through to the OSD handling below.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> if (isLive) {
                zap(if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) 1 else -1)
                return true
            }
            // D-pad up and down zap only when no overlay is showing; otherwise they move focus
            // inside the overlay.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> if (isLive && !osdShown && !channelOsdShown) {
                zap(if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) 1 else -1)
                return true
            }
            KeyEvent.KEYCODE_GUIDE -> if (isLive) {
                openGuide()
                return true
            }
        }
        // While the channel overlay is up, keys go to its lists unchanged and the top OSD stays
        // hidden.
        if (channelOsdShown) return super.dispatchKeyEvent(event)
        // The first key only brings the OSD up; later ones also move around it
        if (!osdShown) {
            showOsd()
            return true
        }
        // Any key while the OSD is shown restarts its hide countdown before the key is passed on.
        showOsd()
        return super.dispatchKeyEvent(event)
    }

    // -------------------- helpers --------------------

    /**
     * Top bar item: underline and white frame while focused.
     */
    private fun installTopItem(id: Int, underlineId: Int, onClick: () -> Unit) {
        val item = findViewById<View>(id)
        val underline = findViewById<View>(underlineId)
        // One frame per item, switched on and off by alpha, so focus changes never alter the
        // layout.
        val frame = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(2), Color.parseColor("#EEFFFFFF"))
            alpha = 0
        }
        item.foreground = frame
        item.isFocusable = true
        item.setOnFocusChangeListener { _, hasFocus ->
            underline.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            frame.alpha = if (hasFocus) 255 else 0
        }
        item.setOnClickListener { onClick() }
    }

    /**
     * Drops the milliseconds and shows hours only from 3600 s up: 125,000 ms becomes 2:05 and
     * 3,725,000 ms becomes 1:02:05.
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Truncates toward zero; 10 dp at density 1.5 gives 15 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
