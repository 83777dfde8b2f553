/*
 * The start: runs the app under Robolectric as Android would. It launches MainActivity, starts
 * in turn each activity that the app asks for, and prints the screen it reaches: the activity's
 * name and its visible texts. The stub server (stubs/) is started first and the app pointed at it.
 *
 * Steps, given as -Dsteps="step; step; ...", act on the screen as a user would:
 *   type <id> <text>   type into the field with that id
 *   click <target>     click a view: its id, its text, or <recyclerId>#<position>
 *   longpress <target> long-press it
 *   focus <target>     move the focus onto it
 *   key <NAME>         press a remote key (KeyEvent.KEYCODE_<NAME>), e.g. key BACK, key CHANNEL_UP
 *   wait <seconds>     let that much time go by
 *   launch             open the app again from MainActivity (its files stay)
 */
package start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britelio.newapp.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * Drives the app: follows each activity it starts and lets its background work finish.
 */
class AppDriver {
    /**
     * The application of the Robolectric run, used for default intents and to read the next
     * started activity.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers of the open activities, the top one last. Every step acts on the last entry.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Threads alive when the driver was made. settle only waits on threads started after this
     * point.
     */
    private val before = Thread.getAllStackTraces().keys
    /**
     * The last toast printed by screen, so the same toast is not printed again.
     */
    private var lastToast: String? = null

    /** Implicit intents (no activity of this app), e.g. a banner's web page. */
    val opened = ArrayList<Intent>()

    /**
     * Throws if every activity has finished. screen checks for an empty stack before it reads
     * this.
     */
    val current: Activity get() = stack.last().get()

    /**
     * Opens the activity, then settles, so any activities it starts at once are already followed
     * when this returns.
     */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): AppDriver {
        open(intent)
        settle()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // An intent with no component is implicit. It is only recorded, for screen to print as
        // "(opens)".
        val name = intent.component?.className
        if (name == null) {
            opened += intent
            return
        }
        // Pause the top activity before the new one is built, as Android does.
        stack.lastOrNull()?.pause()
        // setup takes the new activity through create, start and resume.
        val c = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        val below = stack.lastOrNull()
        stack += c
        // An activity below that is already finishing is not stopped here. settle destroys it when
        // it comes back on top.
        if (below != null && !below.get().isFinishing) below.stop()
    }

    /**
     * Runs the main looper, follows started and finished activities, and waits for the app's
     * worker threads, until nothing is left to do.
     */
    fun settle() {
        // A cap of 20 seconds of wall time, so a screen that never goes quiet cannot hang the run.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Advances the looper clock by 1 ms, so short delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            // Each started activity is pushed in turn. Then the loop starts over, since it may
            // start others.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                open(next)
                continue
            }
            if (stack.size > 0 && current.isFinishing) {
                // A finishing top activity is taken through its last states and removed, and the
                // one below comes back with restart and resume.
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
                continue
            }
            // Only threads with the default "Thread-N" name count. The stub server's threads are
            // named "stub" and never hold the app up.
            val busy = Thread.getAllStackTraces().keys.any { it.isAlive && it !in before && it.name.matches(Regex("Thread-\\d+")) }
            // Ends once no such thread is left and the main looper has nothing due.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle) return
            Thread.sleep(5)
        }
    }

    /**
     * A target is a view id, a visible text, or "<recyclerId>#<position>". Only the id part comes
     * before the "#".
     */
    fun view(target: String, root: View = current.window.decorView): View {
        val at = target.split("#")
        // getIdentifier gives 0 when no id has that name, and then the target is looked up as
        // text.
        val res = current.resources.getIdentifier(at[0], "id", current.packageName)
        var v: View? = if (res != 0) root.findViewById(res) else null
        // a showing dialog is on top of the screen
        for (r in listOfNotNull(latestDialog()?.window?.decorView, root)) {
            if (v == null) v = find(r) { it is TextView && it.isShown && it.text.toString() == target }
        }
        requireNotNull(v) { "no view '$target' on ${current.javaClass.simpleName}" }
        if (at.size == 2) {
            val rv = v as RecyclerView
            // Scrolls first and settles so that the holder for the position is bound. Otherwise
            // findViewHolderForAdapterPosition gives null and the call fails.
            rv.scrollToPosition(at[1].toInt())
            settle()
            return requireNotNull(rv.findViewHolderForAdapterPosition(at[1].toInt())) { "no item $target" }.itemView
        }
        return v
    }

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        // Depth-first in child order, so the first matching view in layout order wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** The view itself, or the nearest clickable parent of a text. */
    private fun clickable(v: View): View {
        var x: View = v
        // Climbs until a clickable view or the top of the tree. If none is clickable the view
        // itself is returned, and its click does nothing.
        while (!x.isClickable && x.parent is View) x = x.parent as View
        return if (x.isClickable) x else v
    }

    /**
     * The cast fails with an exception if the id names something other than an EditText.
     */
    fun type(id: String, text: String) = act { (view(id) as EditText).setText(text) }
    fun click(target: String) = act { clickable(view(target)).performClick() }
    fun longPress(target: String) = act { clickable(view(target)).performLongClick() }
    fun focus(target: String) = act { view(target).requestFocus() }
    fun key(code: Int) = act {
        // Sends both the down and the up event, as a remote's key press does.
        current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    /**
     * Moves the looper clock on by whole seconds, running everything due within that time.
     */
    fun waitFor(seconds: Long) = act { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)) }

    /** Acts, then lets the app finish its work and a short animation run (0.3 s). */
    private fun act(a: () -> Unit): AppDriver {
        // Settles, runs 300 ms of clock for animations, then settles again for work those frames
        // start.
        a()
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        settle()
        return this
    }

    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun texts(root: View = current.window.decorView): List<String> {
        // Hidden or fully transparent views and all their children count as absent.
        if (!root.isShown || root.alpha == 0f) return emptyList()
        return when (root) {
            is EditText -> listOf(when {
                // Empty fields show their hint in brackets, and password fields show one dot per
                // character.
                root.text.isEmpty() -> "[${root.hint ?: ""}]"
                root.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0 -> "•".repeat(root.text.length)
                else -> root.text.toString()
            })
            is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
            is RecyclerView -> listOf("[${current.resources.getResourceEntryName(root.id)}: ${root.adapter?.itemCount ?: 0} items]") +
                (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            else -> emptyList()
        }
    }

    fun screen(): String = if (stack.isEmpty()) "== (the app has closed)\n" else buildString {
        append("== ").append(current.javaClass.simpleName).append('\n')
        texts().forEach { append("  ").append(it.replace("\n", "\n  ")).append('\n') }
        latestDialog()?.window?.decorView?.let { d -> texts(d).forEach { append("  (dialog) ").append(it).append('\n') } }
        val toast = ShadowToast.getTextOfLatestToast()
        // A toast is printed only when its text differs from the last one printed, so the same
        // text shown twice in a row appears once.
        if (toast != null && toast != lastToast) append("  (toast) ").append(toast).append('\n')
        lastToast = toast
        // Implicit intents are printed once, then cleared.
        opened.forEach { append("  (opens) ").append(it.dataString).append('\n') }
        opened.clear()
    }

    fun step(s: String) {
        // A limit of 3 keeps the text for "type" whole, spaces included.
        val w = s.trim().split(Regex("\\s+"), limit = 3)
        // Every step but launch needs an open activity.
        require(w[0] == "launch" || stack.isNotEmpty()) { "the app is closed" }
        when (w[0]) {
            "launch" -> launch()
            "type" -> type(w[1], w.getOrElse(2) { "" })
            "click" -> click(s.trim().substringAfter(' '))
            "longpress" -> longPress(s.trim().substringAfter(' '))
            "focus" -> focus(s.trim().substringAfter(' '))
            "key" -> key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]))
            "wait" -> waitFor(w[1].toLong())
            else -> throw IllegalArgumentException("unknown step: $s")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // The stub starts before the first launch because startForApp sets the system properties
        // the app reads for its servers.
        val stub = StubServer.startForApp()
        println("stub server: ${stub.base}")
        val d = AppDriver().launch()
        print(d.screen())
        // Steps are split at ";", and blank ones are skipped.
        for (step in System.getProperty("steps").orEmpty().split(";").filter { it.isNotBlank() }) {
            println("> ${step.trim()}")
            try {
                d.step(step)
            } catch (e: IllegalArgumentException) {
                println("! ${e.message}")
                break
            }
            print(d.screen())
        }
    }
}
