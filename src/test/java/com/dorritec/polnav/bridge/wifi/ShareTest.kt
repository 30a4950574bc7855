/*
 * Runs DialogActivity end to end in this process against Web's HTTP server and Device's sockets.
 * Before each test the server starts on a free port, and navbridge.url is set to its API path
 * before any activity exists. Device.received is emptied as well, so destinations from earlier
 * tests can't be read. After each test the server stops and every socket the test opened is
 * closed, which ends Device's threads.
 */
package com.dorritec.polnav.bridge.wifi

import android.content.Intent
import android.os.Looper
import android.view.View
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Device
import stubs.Web
import java.io.Closeable
import java.util.concurrent.TimeUnit

/** The share job through the app's own code, with the stand-ins in stubs/ as its peers. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var web: HttpServer
    /**
     * Holds the sockets a test opened. Device listens on the fixed port 5279, so a socket left
     * open would make the next test's listen fail to bind.
     */
    private val device = mutableListOf<Closeable>()
    private lateinit var controller: ActivityController<DialogActivity>

    @Before
    fun startWeb() {
        web = Web.start(0)
        System.setProperty("navbridge.url", "http://127.0.0.1:${web.address.port}/WEBAPI/NAV_BRIDGE")
        Device.received.clear()
    }

    @After
    fun stop() {
        web.stop(0)
        device.forEach { it.close() }
    }

    private fun share(code: String, subject: String) = Robolectric.buildActivity(
        DialogActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$subject http://127.0.0.1:${web.address.port}/maps.app.goo.gl/$code")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
    ).also { controller = it }.setup().get()

    /** Pumps the main looper, as Android's would run, until the condition holds or 15 s pass. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The condition is checked once more after the loop, so running out of time fails the
        // test.
        assertTrue(condition())
    }

    private fun dialogShows(id: Int) = until {
        // When no dialog or no message is shown yet, the left side is null, so the wait goes on.
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } ==
                RuntimeEnvironment.getApplication().getString(id)
    }

    /** Taps share, once or more, once the announcing device is found. */
    private fun tapShare(code: String, subject: String, taps: Int = 1): DialogActivity {
        // The announcer starts before the activity is built, so announcements are already going
        // out when it begins.
        device += Device.announce()
        val activity = share(code, subject)
        until { activity.findViewById<View>(R.id.layout_dialog).isShown }
        // The taps come back to back, with no looper idle between them.
        repeat(taps) { activity.findViewById<View>(R.id.button_share).performClick() }
        return activity
    }

    /** The destination that the device receives; the activity ends once it is sent. */
    private fun sendToDevice(code: String, subject: String, taps: Int = 1): String? {
        device += Device.listen()
        val activity = tapShare(code, subject, taps)
        until { activity.isFinishing }
        return Device.received.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun aSharedPlaceReachesTheDeviceAsNameAndCoordinates() {
        assertEquals("Taipei 101|25.03397,121.56447", sendToDevice("t101", "Taipei 101"))
    }

    @Test
    fun aSecondTapOnShareSendsTheDestinationOnce() {
        assertEquals("Taipei 101|25.03397,121.56447", sendToDevice("t101", "Taipei 101", taps = 2))
        // Nothing more may arrive within a second, so a duplicate send fails the test.
        assertNull(Device.received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun theWebApiRequestThreadsEndWithTheActivity() {
        // Volley's NetworkDispatcher and CacheDispatcher are threads. Counting them before the
        // share keeps threads started elsewhere out of the comparison.
        val requestThreads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher } }
        val before = requestThreads()
        sendToDevice("t101", "Taipei 101")
        controller.destroy()
        until { requestThreads() == before }
    }

    @Test
    fun aNameLongerThan16CharactersIsCut() {
        // "Taipei Main Station" is cut to its first 16 characters, "Taipei Main Stat", followed by
        // "...".
        assertEquals("Taipei Main Stat...|25.04792,121.51708", sendToDevice("station", "Taipei Main Station"))
    }

    @Test
    fun aPlaceOnlyLinkThatTheApiCannotPlaceEndsInTheParsingFailDialog() {
        share("pin", "Somewhere unlisted")
        // Web's API answers 0|0|0 when x or y is "0" and no place of that name is listed.
        dialogShows(R.string.dialog_parsing_fail)
    }

    @Test
    fun noDeviceAnnouncementGivesTheUdpFailDialog() {
        // No announcer is started, so no device can be found.
        share("t101", "Taipei 101")
        dialogShows(R.string.dialog_udp_fail)
    }

    @Test
    fun aDeviceThatTakesNoTcpGivesTheTcpFailDialog() {
        // tapShare starts only the announcer; nothing takes connections on TCP port 5279.
        tapShare("t101", "Taipei 101")
        dialogShows(R.string.dialog_tcp_fail)
    }
}
