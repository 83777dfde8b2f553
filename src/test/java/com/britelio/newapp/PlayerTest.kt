/*
 * Checks the player for live and movie streams. For live streams it covers the OSD with programme
 * text, pause toggling, self-hiding, zapping both ways with wraparound, and the guide key. It also
 * covers the channel overlay's groups, channels and EPG preview, closing step by step with back,
 * resuming a movie from its saved position, and closing when no url is given.
 */
package com.britelio.newapp

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppTest() {

    @Test
    fun liveChannelShowsTheOsdPausesZapsAndOpensTheGuide() {
        val d = signIn().click("Live TV").click("moviesRow#0")
        assertTrue(d.current is PlayerActivity)
        assertEquals("World News", d.text(R.id.playerTitle))
        // play() shows the OSD as soon as playback starts.
        assertTrue(d.shown(R.id.osdContainer))
        assertTrue(d.text(R.id.osdNowLine), d.text(R.id.osdNowLine).endsWith("Morning Briefing"))
        assertEquals("Headlines and weather.", d.text(R.id.osdPlot))
        assertTrue(d.shown(R.id.topChannel))

        d.click("topPause")
        // While paused, the label offers Play.
        assertEquals("Play", d.text(R.id.labelPausePlay))
        d.click("topPause")
        assertEquals("Pause", d.text(R.id.labelPausePlay))

        // the OSD hides itself; then D-pad up zaps to the next channel of the session
        d.waitFor(6)
        // 6 s is past the 5 s hide delay.
        assertFalse(d.shown(R.id.osdContainer))
        // From index 0 up one step to index 1, which also brings the OSD back.
        d.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("City News", d.text(R.id.playerTitle))
        assertEquals(1, LiveSession.currentIndex)
        assertTrue(d.shown(R.id.osdContainer))
        // wrapping back from the first channel to the last, whose programme comes from the EPG
        d.key(KeyEvent.KEYCODE_CHANNEL_DOWN).key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // Trace: index 1 → 0, then (0 − 1 + 4) % 4 = 3.
        assertEquals("Sport Two", d.text(R.id.playerTitle))
        d.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        // One more step down lands on index 2, which has no intent programme; after that, epgNow
        // holds its entry.
        assertEquals("Sport One", d.text(R.id.playerTitle))
        assertTrue(d.text(R.id.osdNowLine), d.text(R.id.osdNowLine).endsWith("Match Day"))
        assertEquals("Match Day", LiveSession.epgNow["201"]!!.title)

        d.key(KeyEvent.KEYCODE_GUIDE)
        assertTrue(d.current is EpgActivity)
        assertEquals("201", d.extras().getStringExtra("stream_id"))
        assertEquals("Sport One", d.extras().getStringExtra("channel_name"))
        assertEquals("EPG – Sport One", d.text(R.id.listTitle))
        assertEquals(2, d.count(R.id.recycler))
    }

    @Test
    fun channelOsdListsGroupsChannelsAndProgrammesAndBackClosesStepByStep() {
        val d = signIn().click("Live TV").click("moviesRow#0").click("topChannel")
        assertTrue(d.shown(R.id.channelOsdContainer))
        assertEquals(2, d.count(R.id.channelGroupRecycler))
        assertEquals(2, d.count(R.id.channelListRecycler))
        // Focusing the first channel starts its EPG fetch and fills the panel.
        d.focus("channelListRecycler#0")
        assertEquals("World News", d.text(R.id.channelOsdTitle))
        assertTrue(d.text(R.id.channelOsdNow).endsWith("Morning Briefing"))
        assertEquals("Headlines and weather.", d.text(R.id.channelOsdPlot))
        // Three listings start after the current programme ends.
        assertEquals(3, d.text(R.id.channelOsdNextList).lines().size)

        // Focusing the second group replaces the channel list.
        d.focus("channelGroupRecycler#1")
        assertEquals(2, d.count(R.id.channelListRecycler))
        // The click closes the overlay and plays that channel.
        d.click("channelListRecycler#1")
        assertFalse(d.shown(R.id.channelOsdContainer))
        assertEquals("Sport Two", d.text(R.id.playerTitle))

        // Back closes only the overlay; centre then brings the OSD up, the next back hides it, and
        // the last back finishes the player.
        d.click("topChannel").key(KeyEvent.KEYCODE_BACK)
        assertFalse(d.shown(R.id.channelOsdContainer))
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(d.shown(R.id.osdContainer))
        d.key(KeyEvent.KEYCODE_BACK)
        assertFalse(d.shown(R.id.osdContainer))
        val player = d.current
        d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)
    }

    @Test
    fun movieStartsFromItsSavedPosition() {
        // 125,000 ms saved for stream 301 is shown as 2:05.
        ResumeManager.saveResumePosition(ctx, "301", 125_000L, 5_400_000L)
        val d = signIn().click("Movies").click("moviesRow#0")
        assertTrue(d.current is PlayerActivity)
        assertEquals("Blue Planet Tales", d.text(R.id.playerTitle))
        // The channel list item is hidden for movies.
        assertFalse(d.shown(R.id.topChannel))
        assertEquals("Resuming at 2:05", toast())
    }

    @Test
    fun withoutUrlTheScreenCloses() {
        // With no url, the player shows a toast and finishes at once, so the current screen is
        // still home.
        val player = signIn().launch(Intent(ctx, PlayerActivity::class.java)).current
        assertEquals("Missing url", toast())
        assertTrue(player is HomeActivity)
    }
}
