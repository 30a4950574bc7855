/*
 * Under Robolectric's paused main looper, queued work runs only when the looper is idled, so the
 * loop idles it on every pass. It then rebuilds the screen text from the activity's decor view and
 * from each showing dialog's, and prints it only when it differs from the last print. The tap name
 * is resolved on each pass, so a view that shows up later is still tapped, and the name is dropped
 * after one tap.
 */
package com.dorritec.polnav.bridge.wifi

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: does the host's part of running the app under Robolectric, its host here, and is
 * kept out of the default test run. Without -Dtext it starts InstructionActivity as the launcher
 * would; with -Dtext (and -Dsubject) it shares that text to DialogActivity as ACTION_SEND
 * text/plain. It pumps the main looper until the activity finishes or -Dseconds pass, prints the
 * screen (its visible texts and those of each dialog) whenever it changes, and taps the view
 * whose id -Dtap names once that view shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val text = System.getProperty("text")
        val controller = if (text == null) Robolectric.buildActivity(InstructionActivity::class.java)
        else Robolectric.buildActivity(
            DialogActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("subject"))
        )
        val activity = controller.setup().get()
        var tap = System.getProperty("tap")
        var shown = ""
        // -Dseconds defaults to 30, so the loop gives up 30000 ms after this point; a value that
        // isn't a whole number throws.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "30").toLong() * 1000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val screen = (listOf(activity.window.decorView) +
                    ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
                .flatMap { texts(it) }.joinToString("\n")
            if (screen != shown) println("--- screen ---\n$screen")
            shown = screen
            val view = tap?.let { activity.findViewById<View>(activity.resources.getIdentifier(it, "id", activity.packageName)) }
            if (view != null && view.isShown) {
                println("--- tap $tap")
                view.performClick()
                tap = null
            }
            Thread.sleep(50)
        }
        println(if (activity.isFinishing) "--- finished" else "--- time limit reached")
        // Only a finished activity is taken on through pause, stop and destroy; one still running
        // at the time limit stays resumed.
        if (activity.isFinishing) controller.pause().stop().destroy()
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view prunes its whole subtree. Text is gathered depth-first in child order, and
        // empty texts are dropped.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
