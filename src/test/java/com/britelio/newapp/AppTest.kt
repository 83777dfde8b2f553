/*
 * Base class for the app tests. Before each test it starts a stub backend and resets the static
 * LiveSession state (no channels, index -1, empty EPG cache) so nothing carries over between
 * tests. After each test it stops the stub. It adds a sign-in helper and a helper that makes an
 * earlier category reply arrive late. Small AppDriver extensions read text, visibility, item
 * counts and the intent of the current screen.
 */
package com.britelio.newapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.AppDriver
import stubs.StubServer

/**
 * Each test runs the app against its own stub server, from a clean install.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: StubServer
    val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        stub = StubServer.startForApp()
        LiveSession.channels = emptyList()
        LiveSession.currentIndex = -1
        LiveSession.epgNow = emptyMap()
    }

    @After
    fun stopStub() = stub.stop()

    /** Customer code, then username and password, as a user signs in: ends on Home. */
    fun signIn(): AppDriver = AppDriver().launch()
        .type("customerCode", "demo").click("Continue")
        .type("username", "alice").type("password", "secret").click("Login")

    /**
     * Picks [first] and then [then] in the picker behind [dropdown], while the stub holds back the
     * reply for category [heldId] (the first) until the second has been shown: the earlier reply
     * comes last, as on a slow network.
     */
    fun AppDriver.pickTwice(dropdown: String, first: String, heldId: String, then: String, progress: Int): AppDriver {
        val held = CountDownLatch(1)
        // Runs for every request, but only the reply for category heldId blocks until the latch
        // opens.
        stub.hold = { if (it.endsWith("category_id=$heldId")) held.await() }
        for (name in listOf(first, then)) {
            view(dropdown).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            var item = view(name)
            // Climbs from the matched label to the nearest clickable ancestor, the row that takes
            // the click.
            while (!item.isClickable) item = item.parent as View
            item.performClick()
        }
        val until = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the progress bar to go away, meaning the second category's reply
        // has been shown while the first is still held.
        while (shown(progress) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Releasing the held reply only now makes it arrive after the later one.
        held.countDown()
        settle()
        return this
    }

    fun json(name: String): JSONObject? = AppFiles.readJson(ctx, name)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun AppDriver.text(id: Int): String = current.findViewById<TextView>(id).text.toString()
    fun AppDriver.shown(id: Int): Boolean = current.findViewById<View>(id).visibility == View.VISIBLE
    fun AppDriver.count(id: Int): Int = current.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
    fun AppDriver.extras(): Intent = current.intent
}
