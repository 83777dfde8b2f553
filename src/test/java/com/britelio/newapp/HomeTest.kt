/*
 * Drives the home screen after sign-in: scrim colour, row contents, rotating banner links, focus
 * styling of the row titles and hero, and the collapsible left rail. Other tests check that
 * control data is refreshed from the portal on relaunch, that a movie card opens the player and a
 * series card its episodes, and that a live favourite gets its own row and zaps on from its place
 * in the session. The last test covers the rail opening each section, logout and exit.
 */
package com.britelio.newapp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import start.AppDriver

class HomeTest : AppTest() {

    /**
     * These helpers read raw view state, so the assertions compare exact colours and pixel widths.
     */
    private fun AppDriver.scrimColor() = (current.findViewById<View>(R.id.scrim).background as ColorDrawable).color
    private fun AppDriver.titleColor(id: Int) = current.findViewById<TextView>(id).currentTextColor
    private fun AppDriver.railWidth() = current.findViewById<View>(R.id.leftRail).layoutParams.width
    /**
     * Same conversion as the app's own, so widths compare correctly at any test density.
     */
    private fun AppDriver.dp(v: Int) = (v * current.resources.displayMetrics.density).toInt()

    @Test
    fun homeShowsBrandingRowsHeroAndTheRail() {
        val d = signIn()
        assertEquals(0xCC101820.toInt(), d.scrimColor())
        assertEquals(listOf(2, 2, 2), listOf(d.count(R.id.rowRecycler1), d.count(R.id.rowRecycler2), d.count(R.id.rowRecycler3)))
        assertFalse(d.shown(R.id.rowRecyclerFav))

        // banners rotate every 5 s; a click opens the banner's URL
        d.click("bannerWrap")
        assertEquals("https://operator.example/offers", d.opened.last().dataString)
        // After 5 s the next banner is in front, so the same click opens a different link.
        d.waitFor(5).click("bannerWrap")
        assertEquals("https://operator.example/sports", d.opened.last().dataString)

        // Focusing a card in the second row highlights that row's title and dims the first row's
        // title.
        d.focus("rowRecycler2#1")
        assertEquals(Color.parseColor("#EEFFFFFF"), d.titleColor(R.id.rowTitle2))
        assertEquals(Color.parseColor("#B0B8C4"), d.titleColor(R.id.rowTitle1))
        assertEquals(1f, d.current.findViewById<View>(R.id.heroBg).alpha)

        // Back from the rows opens the rail to 240 dp; right collapses it to 80 dp without leaving
        // home.
        d.key(KeyEvent.KEYCODE_BACK)
        assertEquals(d.dp(240), d.railWidth())
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(d.dp(80), d.railWidth())
        assertTrue(d.current is HomeActivity)
        // focus on a rail item opens the rail and lights the item up
        d.focus("itemMovies")
        assertEquals(d.dp(240), d.railWidth())
        assertEquals(Color.WHITE, d.titleColor(R.id.textMovies))
    }

    @Test
    fun homeRefreshesTheControlFromThePortal() {
        signIn()
        // Overwrites the stored colour before relaunch; the launch must restore the portal value
        // both on screen and in the file.
        AppFiles.writeJson(ctx, "control.json", json("control.json")!!.put("backgroundColor", "#FF0000"))
        val d = AppDriver().launch()
        assertTrue(d.current is HomeActivity)
        assertEquals(0xCC101820.toInt(), d.scrimColor())
        assertEquals("#CC101820", json("control.json")!!.getString("backgroundColor"))
    }

    @Test
    fun movieCardPlaysAndSeriesCardOpensItsEpisodes() {
        // The first card of the first row is a movie; its url is built from the stub base, the
        // credentials and the stream id.
        val d = signIn().click("rowRecycler1#0")
        assertTrue(d.current is PlayerActivity)
        assertEquals("${stub.base}/movie/alice/secret/301", d.extras().getStringExtra("url"))
        assertEquals("Blue Planet Tales", d.text(R.id.playerTitle))

        // Two backs: the first hides the player's OSD and the second closes the player.
        d.key(KeyEvent.KEYCODE_BACK).key(KeyEvent.KEYCODE_BACK).click("rowRecycler2#0")
        assertTrue(d.current is SeriesInfoActivity)
        assertEquals("501", d.extras().getStringExtra("series_id"))
        assertEquals("Harbour Lights", d.extras().getStringExtra("series_name"))
        assertEquals(2, d.count(R.id.episodesRow))
    }

    @Test
    fun favouriteFoundInLiveSessionShowsOnHomeAndPlaysTheChannel() {
        // The long-press makes the second live channel a favourite before going back home.
        val d = signIn().click("Live TV").longPress("moviesRow#1").key(KeyEvent.KEYCODE_BACK)
        assertTrue(d.current is HomeActivity)
        assertTrue(d.shown(R.id.rowRecyclerFav))
        assertEquals(1, d.count(R.id.rowRecyclerFav))
        d.click("rowRecyclerFav#0")
        assertTrue(d.current is PlayerActivity)
        assertEquals("${stub.base}/live/alice/secret/102", d.extras().getStringExtra("url"))
        assertTrue(d.extras().getBooleanExtra("extra_is_live", false))
        // zapping goes on from the favourite's place in the session
        d.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Sport One", d.text(R.id.playerTitle))
    }

    @Test
    fun railOpensEachSectionLogsOutAndExits() {
        val d = signIn()
        for ((item, screen) in listOf("Live TV" to LiveActivity::class.java, "Movies" to MoviesActivity::class.java, "Series" to SeriesActivity::class.java)) {
            d.click(item)
            assertEquals(screen, d.current.javaClass)
            d.key(KeyEvent.KEYCODE_BACK)
        }
        // The last section opened stays selected on the rail.
        assertTrue(d.current.findViewById<View>(R.id.itemSeries).isSelected)

        d.click("Logout")
        assertTrue(d.current is CustomerLoginActivity)
        // Logout removes all three stored files.
        assertEquals(listOf(false, false, false), listOf("customer.json", "control.json", "service_data.json").map { AppFiles.exists(ctx, it) })

        // Signs in again from scratch because logout cleared the session; exit then finishes home.
        val home = AppDriver().launch().type("customerCode", "demo").click("Continue")
            .type("username", "alice").type("password", "secret").click("Login").current
        home.findViewById<View>(R.id.itemExit).performClick()
        assertTrue(home.isFinishing)
    }
}
