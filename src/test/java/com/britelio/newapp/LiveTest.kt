/*
 * Checks the live TV screen: the first category's channels, the hero and the four-line EPG, the
 * preload of every channel into the session, and that a card opens the player with url, programme,
 * stream id, logo and session index. It also checks that a late reply for an earlier category does
 * not replace the later one, and that long-press toggles a favourite, which then leads the
 * category list.
 */
package com.britelio.newapp

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppTest() {

    @Test
    fun liveTvShowsChannelsHeroAndEpgThenPlaysWithTheChannelsInTheSession() {
        val d = signIn().click("Live TV")
        assertEquals("News", d.text(R.id.categoryLabel))
        assertEquals(2, d.count(R.id.moviesRow))
        assertEquals("World News", d.text(R.id.moviesTitle))
        assertEquals("Ch 1 • News", d.text(R.id.moviesMeta))
        val epg = d.text(R.id.moviesPlot).lines()
        assertEquals(4, epg.size)
        // The first line is the current programme, marked as now.
        assertTrue(epg[0], epg[0].endsWith("  Morning Briefing  (Now)"))
        // all channels preloaded into the session
        assertEquals(listOf(101, 102, 201, 202), LiveSession.channels.map { it.streamId })

        d.click("categoryDropdown").click("Sports")
        assertEquals("Sport One", d.text(R.id.moviesTitle))
        d.click("moviesRow#0")
        assertTrue(d.current is PlayerActivity)
        val extras = d.extras()
        assertEquals("${stub.base}/live/alice/secret/201", extras.getStringExtra("url"))
        assertEquals("Match Day", extras.getStringExtra("extra_now_title"))
        assertEquals("Live football.", extras.getStringExtra("extra_now_desc"))
        assertEquals("201", extras.getStringExtra("extra_stream_id"))
        assertEquals("${stub.base}/img/sport1.png", extras.getStringExtra("extra_logo_url"))
        // The chosen channel is third in the session order, so its index is 2.
        assertEquals(2, LiveSession.currentIndex)
    }

    @Test
    fun aLateReplyForAnEarlierCategoryLeavesTheLaterOneShown() {
        // The reply for category 2 is held until the next pick's reply has been shown.
        val d = signIn().click("Live TV").pickTwice("categoryDropdown", "Sports", "2", "News", R.id.moviesProgress)
        assertEquals("News", d.text(R.id.categoryLabel))
        assertEquals("World News", d.text(R.id.moviesTitle))
        assertEquals(2, d.count(R.id.moviesRow))
    }

    @Test
    fun longPressTogglesAFavouriteAndFavouritesComeFirst() {
        val d = signIn().click("Live TV").longPress("moviesRow#1")
        assertEquals("Added to Favorites", toast())
        // Reopening the screen puts favourites first, holding only the channel just added.
        d.key(KeyEvent.KEYCODE_BACK).click("Live TV")
        assertEquals("★ Favorites", d.text(R.id.categoryLabel))
        assertEquals(1, d.count(R.id.moviesRow))
        assertEquals("City News", d.text(R.id.moviesTitle))

        d.longPress("moviesRow#0")
        assertEquals("Removed from Favorites", toast())
        assertTrue(LiveFavoritesStore.getFavorites(ctx).isEmpty())
    }
}
