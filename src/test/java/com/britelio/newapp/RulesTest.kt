/*
 * Checks several small app rules one at a time: the EPG list screen, including its refusal to open
 * without a stream id, Base64 text decoding, the three time formats the live screen reads, and
 * saving and clearing a resume position. The EPG test goes through the signed-in app. The others
 * call the helpers directly, and one reaches a private method of LiveActivity through reflection.
 */
package com.britelio.newapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class RulesTest : AppTest() {

    @Test
    fun epgListShowsOneRowAProgrammeAndClosesWithoutAnId() {
        val d = signIn().launch(Intent(ctx, EpgActivity::class.java).putExtra("stream_id", "101").putExtra("channel_name", "World News"))
        assertEquals("EPG – World News", d.text(R.id.listTitle))
        assertEquals(5, d.count(R.id.recycler))
        assertEquals("Morning Briefing", d.text(R.id.rowTitle))
        // The stub server starts programmes on half-hour boundaries, so every start and end time
        // written out has seconds of 00.
        val time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"
        assertTrue(d.text(R.id.rowSubtitle), d.text(R.id.rowSubtitle).matches(Regex("$time → $time\nHeadlines and weather.")))

        // The open list is kept so the next step can show that a launch without stream_id leaves
        // it on top, with a toast instead of a new screen.
        val list = d.current
        d.launch(Intent(ctx, EpgActivity::class.java))
        assertEquals("Missing stream_id", toast())
        assertSame(list, d.current)
    }

    @Test
    fun base64TextIsDecodedAndPlainTextKept() {
        assertEquals("Sports", Base64Fix.decodeMaybe("U3BvcnRz"))
        assertEquals("Documentaries", Base64Fix.decodeMaybe(" RG9jdW1lbnRhcmllcw== "))
        // Plain text that is not Base64 comes back unchanged, and null gives an empty string.
        assertEquals("World News", Base64Fix.decodeMaybe("World News"))
        // "News" is made only of Base64 letters and has a valid length, so this case checks that a
        // word which could be read as Base64 is still kept as it is.
        assertEquals("News", Base64Fix.decodeMaybe("News"))
        assertEquals("", Base64Fix.decodeMaybe(null))
    }

    @Test
    fun epgTimesAreReadAsSecondsMillisecondsAndText() {
        val live = Robolectric.buildActivity(LiveActivity::class.java).get()
        val parse = LiveActivity::class.java.getDeclaredMethod("parseEpgTime", String::class.java).apply { isAccessible = true }
        // Seconds and milliseconds name the same instant, so the parser has to scale a ten-digit
        // value up by 1000. The text form names that instant too, and unreadable text gives 0.
        assertEquals(1_700_000_000_000L, parse.invoke(live, "1700000000"))
        assertEquals(1_700_000_000_000L, parse.invoke(live, "1700000000000"))
        assertEquals(1_700_000_000_000L, parse.invoke(live, "2023-11-14 22:13:20"))
        assertEquals(0L, parse.invoke(live, "soon"))
    }

    @Test
    fun resumePositionIsSavedReadAndCleared() {
        // An id with nothing saved reads as 0, the same value it reads as again once cleared.
        assertEquals(0L, ResumeManager.getResumePosition(ctx, "301"))
        ResumeManager.saveResumePosition(ctx, "301", 60_000L, 5_400_000L)
        assertEquals(60_000L, ResumeManager.getResumePosition(ctx, "301"))
        ResumeManager.clearResume(ctx, "301")
        assertEquals(0L, ResumeManager.getResumePosition(ctx, "301"))
    }
}
