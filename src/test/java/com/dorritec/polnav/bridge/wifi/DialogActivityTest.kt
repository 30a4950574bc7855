/*
 * Checks how DialogActivity answers shared intents: with the place name on its own view, or with
 * an alert dialog that shows one of its string resources. share builds a fresh activity through
 * setup(), so the intent is handled before it returns. dialogMessage reads whichever AlertDialog
 * was shown last, so each check must directly follow the share meant to raise it.
 */
package com.dorritec.polnav.bridge.wifi

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DialogActivityTest {
    // Nothing listens on port 1, so a link there fails at once and reaches no outside party.
    private val link = "Taipei 101 http://127.0.0.1:1/maps.app.goo.gl/t101"

    private fun share(text: String?, type: String = "text/plain") = Robolectric.buildActivity(
        DialogActivity::class.java,
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Taipei 101")
    ).setup().get()

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun aMapsLinkShowsThePlaceNameAndAnythingElseIsAnInvalidFormat() {
        assertEquals("Taipei 101", share(link).findViewById<TextView>(R.id.text_view_content).text.toString())
        for ((text, type) in listOf(
            "Taipei 101 https://example.com/t101" to "text/plain",
            link to "text/html",
            "maps.google.com without a link" to "text/plain",
            null to "text/plain"
        )) {
            share(text, type)
            // The case is the assertion message, so a failure names the input that broke.
            assertEquals(text, string(R.string.dialog_invalid_format), dialogMessage())
        }
    }

    @Test
    fun withoutAConnectedNetworkTheNetworkDialogShows() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // Both cases must raise the network dialog: no active network at all (null), and a Wi-Fi
        // network that is available but disconnected.
        for (network in listOf(null, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED
        ))) {
            connectivity.setActiveNetworkInfo(network)
            share(link)
            assertEquals(string(R.string.dialog_network), dialogMessage())
        }
    }

    @Test
    fun theCancelViewAndADialogsCloseButtonEndTheActivity() {
        val activity = share(link)
        // findViewsWithText skips children that aren't VISIBLE, so layout_dialog is shown by hand
        // for the cancel view to be found.
        activity.findViewById<View>(R.id.layout_dialog).visibility = View.VISIBLE
        val cancel = ArrayList<View>()
        // The cancel view is found by its text, not its id, and single() fails if none or several
        // views match.
        activity.window.decorView.findViewsWithText(cancel, string(R.string.cancel), View.FIND_VIEWS_WITH_TEXT)
        cancel.single().performClick()
        assertTrue(activity.isFinishing)

        val other = share("no place")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The dialog button's click is handled through a message on the main looper, so the looper
        // must be idled before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(other.isFinishing)
    }
}
