/*
 * Tests the series screen: season picker, episode row, the meta line and plot for the focused
 * episode, BACK handling and starting playback. The held stub reply in the first test makes the
 * screen lay out before its data arrives, as on a slow network. Episode cards are read straight
 * from the adapter's private list through reflection, because the visible views do not expose
 * every field compared here.
 */
package com.britelio.newapp

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import start.AppDriver

class SeriesInfoTest : AppTest() {

    /**
     * Opens the series screen with the two extras it reads, an id and a display name.
     */
    private fun AppDriver.open(id: String, name: String) =
        launch(Intent(ctx, SeriesInfoActivity::class.java).putExtra("series_id", id).putExtra("series_name", name))

    private fun AppDriver.episodes(): List<SeriesInfoActivity.EpisodeCard> {
        // Reaches rowAdapter, then its items, by reflection. A rename of either private field
        // breaks this helper, not the app.
        val adapter = current.javaClass.getDeclaredField("rowAdapter").apply { isAccessible = true }.get(current)
        @Suppress("UNCHECKED_CAST")
        return adapter.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(adapter) as List<SeriesInfoActivity.EpisodeCard>
    }

    @Test
    fun seriesInfoShowsSeasonsAndEpisodesWithTmdbDetailsAndPlaysAnEpisode() {
        val d = signIn()
        // as on a real network, the reply comes after the screen is laid out
        stub.hold = { if ("get_series_info" in it) Thread.sleep(500) }
        d.open("501", "Harbour Lights")
        // Even before the delayed reply, the first season is chosen and its two episodes shown.
        assertEquals("Season 1", d.text(R.id.seasonLabel))
        assertEquals(2, d.count(R.id.episodesRow))

        // once TMDB is known, a season loads with its titles, plots and stills
        d.click("seasonDropdown").click("Season 1")
        assertEquals("Season 1 • Episode 1 • 00:45:23", d.text(R.id.seriesInfoMeta))
        assertEquals("The new harbour master arrives.", d.text(R.id.seriesInfoPlot))
        val eps = d.episodes()
        assertEquals(listOf("Arrival", "The Quay"), eps.map { it.title })
        assertEquals(listOf("The new harbour master arrives.", "Old debts come due at the quay."), eps.map { it.plot })
        assertEquals(listOf("${stub.base}/img/tmdb-h101.png", "${stub.base}/img/tmdb-h102.png"), eps.map { it.imageUrl })
        // duration_secs
        d.focus("episodesRow#1")
        // The second episode's length is formatted from a seconds value, so 45:00 has no hours
        // part, unlike the 00:45:23 text of the first episode.
        assertEquals("Season 1 • Episode 2 • 45:00", d.text(R.id.seriesInfoMeta))

        d.click("seasonDropdown").click("Season 2")
        assertEquals("Storm", d.episodes().single().title)
        assertEquals("Season 2 • Episode 1 • 00:50:00", d.text(R.id.seriesInfoMeta))
        assertEquals("A storm cuts the town off.", d.text(R.id.seriesInfoPlot))

        // BACK first moves to the season picker
        d.focus("episodesRow#0").key(KeyEvent.KEYCODE_BACK)
        // BACK on an episode only moves the focus up to the dropdown. The screen stays open.
        assertTrue(d.current.findViewById<android.view.View>(R.id.seasonDropdown).isFocused)
        assertFalse(d.current.isFinishing)

        d.click("episodesRow#0")
        assertTrue(d.current is PlayerActivity)
        // An episode URL is built from the server base, the signed-in username and password, and
        // the episode id. The title joins the series name and the episode number.
        assertEquals("${stub.base}/series/alice/secret/5021", d.extras().getStringExtra("url"))
        assertEquals("Harbour Lights • E1", d.extras().getStringExtra("title"))
    }

    @Test
    fun withoutTmdbIdTheNameIsSearchedAndSeasonsComeFromEpisodeKeys() {
        // the first season already has what TMDB found by name; a null still leaves no image
        val d = signIn().open("502", "Night Shift")
        assertEquals("First night on the job.", d.text(R.id.seriesInfoPlot))
        // An episode with a null image gets an empty URL, not a text like "null".
        assertEquals("", d.episodes().single().imageUrl)
        d.click("seasonDropdown").click("Season 3")
        // Three hours-minutes-seconds groups: a duration of an hour or more keeps its hours.
        assertEquals("Season 3 • Episode 1 • 1:02:03", d.text(R.id.seriesInfoMeta))
    }

    @Test
    fun withoutSeriesIdTheScreenCloses() {
        val d = signIn()
        // With no series_id the screen finishes at once, so what the driver shows afterwards is
        // the home screen below it.
        val screen = d.launch(Intent(ctx, SeriesInfoActivity::class.java)).current
        assertEquals("Missing series_id", toast())
        assertTrue(screen is HomeActivity)
    }
}
