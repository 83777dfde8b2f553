/*
 * Tests the movie and series browsers: category dropdowns, the card rows, and the title, meta and
 * plot panel of the focused card. Details come from a separate per-item request and are merged
 * into the card. Some checks look at the screen's private cache through reflection. The last tests
 * cover replies that arrive late: one for an earlier category pick, and one that comes after the
 * user has left the screen.
 */
package com.britelio.newapp

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VodTest : AppTest() {

    @Test
    fun moviesShowDetailsFromVodInfoAndPlay() {
        val d = signIn().click("Movies")
        assertEquals("Documentaries", d.text(R.id.categoryLabel))
        assertEquals(2, d.count(R.id.moviesRow))
        assertEquals("Blue Planet Tales", d.text(R.id.moviesTitle))
        // The meta line joins category, year and a star rating with bullets, for the first card of
        // the first category.
        assertEquals("Documentaries • 2019 • ★ 7.9", d.text(R.id.moviesMeta))
        assertEquals("Life in the oceans, told by those who study it.", d.text(R.id.moviesPlot))

        // details merge: Base64 plot, year when releasedate is blank
        d.focus("moviesRow#1")
        assertEquals("Documentaries • 2021 • ★ 6.8", d.text(R.id.moviesMeta))
        assertEquals("A year on a mountain.", d.text(R.id.moviesPlot))

        d.click("categoryDropdown").click("Comedy")
        // This Comedy movie has no rating, so the star part is left out and only category and year
        // remain.
        assertEquals("Comedy • 2016", d.text(R.id.moviesMeta))
        d.click("moviesRow#0")
        assertTrue(d.current is PlayerActivity)
        // A movie URL is built from the server base, username, password and stream id.
        assertEquals("${stub.base}/movie/alice/secret/401", d.extras().getStringExtra("url"))
        assertEquals("The Wrong Door", d.extras().getStringExtra("title"))
    }

    @Test
    fun seriesShowDetailsFromSeriesInfoAndOpenTheSeries() {
        val d = signIn().click("Series")
        assertEquals("Drama", d.text(R.id.seriesCategoryLabel))
        assertEquals(2, d.count(R.id.seriesRow))
        assertEquals("Harbour Lights", d.text(R.id.seriesTitle))
        assertEquals("Drama • 2020 • ★ 8.1", d.text(R.id.seriesMeta))
        assertEquals("A fishing town keeps its secrets.", d.text(R.id.seriesPlot))

        d.click("seriesCategoryDropdown").click("Crime")
        assertEquals("A detective returns to her home town.", d.text(R.id.seriesPlot))
        d.click("seriesRow#0")
        assertTrue(d.current is SeriesInfoActivity)
        // Clicking a series passes its id and name on to SeriesInfoActivity.
        assertEquals("601", d.extras().getStringExtra("series_id"))
        assertEquals("Cold Trail", d.extras().getStringExtra("series_name"))
    }

    @Test
    fun seriesFanartIsUpgradedFromTheDetailsBackdrop() {
        val d = signIn().click("Series").focus("seriesRow#1")
        // detailsCache is keyed by series id, and its entries expose fanart only through the
        // Kotlin getter, which is called by name.
        val cache = d.current.javaClass.getDeclaredField("detailsCache").apply { isAccessible = true }.get(d.current) as Map<*, *>
        fun fanart(id: Int) = cache[id]!!.javaClass.getDeclaredMethod("getFanart").apply { isAccessible = true }.invoke(cache[id])
        // Harbour Lights came with its cover only: the first backdrop replaces it
        assertEquals("${stub.base}/img/harbour-wide.png", fanart(501))
        // Night Shift's details have no better image: the cover stays
        assertEquals("${stub.base}/img/night.png", fanart(502))
    }

    @Test
    fun aLateReplyForAnEarlierSeriesCategoryLeavesTheLaterOneShown() {
        // The Drama pick comes second. The expectations require it to stay on screen after the
        // reply for the earlier Crime pick arrives.
        val d = signIn().click("Series").pickTwice("seriesCategoryDropdown", "Crime", "22", "Drama", R.id.seriesProgress)
        assertEquals("Drama", d.text(R.id.seriesCategoryLabel))
        assertEquals("Harbour Lights", d.text(R.id.seriesTitle))
        assertEquals(2, d.count(R.id.seriesRow))
    }

    @Test
    fun leavingWhileTheDetailsAreOnTheirWayClosesTheScreen() {
        val d = signIn()
        // Holds back any vod or series info request by 300 ms, so BACK is pressed while the
        // details are still on their way.
        stub.hold = { if ("_info&" in it) Thread.sleep(300) }
        for ((section, card) in listOf("Movies" to "moviesRow#1", "Series" to "seriesRow#1")) {
            // requestFocus is called directly rather than through focus(), so the driver does not
            // settle and wait for the details reply before BACK is pressed.
            d.click(section).view(card).requestFocus()
            d.key(KeyEvent.KEYCODE_BACK)
            assertTrue(d.current is HomeActivity)
        }
    }

    @Test
    fun anEmptyCategorySaysSo() {
        val d = signIn().click("Movies").click("categoryDropdown").click("Silent Era")
        // An empty category shows no cards, and its message takes the plot's place.
        assertEquals(0, d.count(R.id.moviesRow))
        assertEquals("No movies found in this category.", d.text(R.id.moviesPlot))
    }
}
