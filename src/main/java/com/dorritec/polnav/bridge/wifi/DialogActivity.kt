/*
 * Turns map text shared from another app into coordinates and sends them, with a short label, to a
 * server found on the local network. onCreate starts two paths at once. The first,
 * startParsingUrl, reads the first redirect and loads it in a WebView; mExpandingTask then polls
 * that WebView's URL, and askServer and askCoordinateFrom chain two Volley GETs to settle on
 * mCoordinate and set mIsServerReady. The second, findServerIP, waits for one multicast datagram
 * whose text becomes mServerIP, then shows the dialog layout. The share button starts
 * mSendingTask, which waits for mIsServerReady, sends over TCP and finishes the activity; UI,
 * timer, worker and Volley threads all touch these fields.
 */
package com.dorritec.polnav.bridge.wifi

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import timber.log.Timber
import java.io.IOException
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeoutException

class DialogActivity : AppCompatActivity() {
    private var mIsDialogShowing: Boolean = false
    private var mParsingStartTime: Long = 0
    private var mServerIP = ""
    private var mIsFullExpanded = false
    private var mIsServerReady = false
    private var mIsSending = false
    /**
     * Stays -1 until the expanding task or a connect timeout sets a STATE_* value;
     * makeResultCoordinate ignores -1.
     */
    private var mParsingStatus = -1
    private var mMessage = ""
    /**
     * Holds [latitude, longitude] in degrees; it is empty until parsingLatLng or askCoordinateFrom
     * fills it, and each of those paths fills it before mIsServerReady becomes true.
     */
    private var mCoordinate: List<Double> = emptyList()
    /**
     * Multicast port on which the server announcement is received; portTCP is the port the message
     * is then sent to.
     */
    private var portUDP = 5525
    private var portTCP = 5279

    private lateinit var mSocket: Socket
    private lateinit var mWebView: WebView
    private lateinit var mProgressDialog: AlertDialog
    private lateinit var mMultiCastSocket: MulticastSocket
    private lateinit var mQueue: RequestQueue

    /**
     * Runs every 300 ms after the share button is pressed and does nothing until mIsServerReady.
     * It then sends once and cancels itself so the message is not resent.
     */
    private val mSendingTask: TimerTask = object : TimerTask() {
        override fun run() {
            Timber.e("按下傳送按鈕了！Google:$mIsFullExpanded,Server:$mIsServerReady")
            if (mIsServerReady) {
                // A 20-character label becomes its first 16 characters plus "...", followed by
                // "|lat,lng", e.g. "|25.03,121.56".
                val msg = (if (mMessage.length > 16) mMessage.substring(
                    0,
                    16
                ) + "..." else mMessage) + "|" +
                        "${mCoordinate[0]},${mCoordinate[1]}"
                sendMessage(msg)
                cancel()
            }
        }
    }

    // Polls the WebView until the shared link has expanded to a full place URL
    private val mExpandingTask: TimerTask = object : TimerTask() {
        override fun run() {
            // WebView methods must be called on the UI thread, so the timer thread posts each
            // check there.
            runOnUiThread {
                // "place//@" means the place name is empty, so the server is asked by label only,
                // with 0 coordinates.
                if (mWebView.url.indexOf("place//@") > -1) {
                    askServer(mMessage)
                    mParsingStatus = STATE_PLACE
                    cancel()
                } else if (isUrlFullExpanded(mWebView.url)) {
                    mParsingStatus = STATE_OK
                    // The flag keeps the coordinates from being parsed and requested twice if a
                    // tick is already queued.
                    if (!mIsFullExpanded) {
                        Timber.e("full expanded #${mWebView.url}")
                        mIsFullExpanded = true
                        mCoordinate = parsingLatLng(mWebView.url)
                        // Degrees are scaled to integers for the query; askServer truncates them,
                        // so 25.033964 becomes 2503396.
                        askServer(mMessage, mCoordinate[0] * 100000, mCoordinate[1] * 100000)
                        cancel()
                    }
                } else if (System.currentTimeMillis() - mParsingStartTime >= TIMER_MAX) {
                    mParsingStatus = STATE_TIMEOUT
                    askServer(mMessage)
                    cancel()
                } else {
                    Timber.e("URL not full expanded yet : ${mWebView.url}")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.e("onCreate:debug:timeout:$TIMER_MAX,port:($portUDP,$portTCP),")
        setupWindowUi()
        // setupView runs after setContentView because it looks up views, and it shows the
        // searching dialog first.
        setContentView(R.layout.bridge)
        setupView()
        mMultiCastSocket = MulticastSocket(portUDP)
        mSocket = Socket()
        // The sockets and the queue are built before parsing or discovery starts, because both
        // paths use them.
        mQueue = Volley.newRequestQueue(this)
        // A null network info or an unconnected network shows the network dialog instead of
        // starting anything.
        networkInfo()?.run {
            if (isConnected) {
                startParsingUrl()
                findServerIP()
            }
            else showDialogWithId(R.string.dialog_network)
        }
            ?: showDialogWithId(R.string.dialog_network)
    }

    /**
     * Each call overwrites mProgressDialog, so later dismiss calls reach only the newest dialog;
     * setCancelable(false) stops back presses from closing it.
     */
    private fun makeProgressDialog(layoutRes: Int) {
        mProgressDialog = AlertDialog.Builder(this).create()
        mProgressDialog.setView(
            View.inflate(
                this,
                layoutRes, null
            )
        )
        mProgressDialog.setCancelable(false)
        mProgressDialog.show()
    }

    private fun setupView() {
        Timber.e("setupView: ")
        makeProgressDialog(R.layout.progress_searching)
        val button: TextView = this.findViewById(R.id.button_share)
        button.setOnClickListener {
            // A TimerTask can be scheduled only once (Timer throws IllegalStateException), so
            // repeated taps must not schedule mSendingTask again.
            if (mIsSending) return@setOnClickListener
            mIsSending = true
            makeProgressDialog(R.layout.progress_sending)
            // A daemon timer, first run after 30 ms, then every 300 ms.
            Timer("readyForSend", true).schedule(mSendingTask, 30, 300)
        }
    }

    private fun setupWindowUi() {
        Timber.e("setupWindowUi: ")
        // Lets the layout draw behind a transparent status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun networkInfo(): NetworkInfo? {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    /**
     * Posts to the UI thread so worker threads can call it. Only the first error dialog is shown;
     * closing it ends the activity through destroy.
     */
    private fun showDialogWithId(@StringRes id: Int) = runOnUiThread {
        Timber.e("dialogShowing?:$mIsDialogShowing, ${getString(id)}")
        val builder = AlertDialog.Builder(this@DialogActivity)
        if (mIsDialogShowing) return@runOnUiThread
        builder.setMessage(id)
        builder.setNegativeButton(R.string.dialog_close) { _, _ ->
            destroy()
        }
        builder.setCancelable(false)
        if (!isFinishing) {
            builder.show()
            mIsDialogShowing = true
        }
    }

    // The server announces its IP address over multicast
    private fun findServerIP() {
        Timber.e("findServerIP:udp:${portUDP},tcp:${portTCP} ")
        try {
            mMultiCastSocket.joinGroup(InetAddress.getByName("224.0.0.1"))
            // receive blocks for at most TIMER_MAX ms; a timeout or any socket failure ends in the
            // udp-fail dialog.
            mMultiCastSocket.soTimeout = TIMER_MAX
            if (isFinishing) return
            Thread {
                try {
                    val bytes = ByteArray(1024)
                    val packet = DatagramPacket(bytes, bytes.size)
                    mMultiCastSocket.receive(packet)
                    // The datagram payload is decoded as text with the default charset and is used
                    // as the TCP host.
                    mServerIP = String(bytes, 0, packet.length)
                    // The progress dialog is dismissed and the main layout revealed only once a
                    // server has answered.
                    runOnUiThread {
                        mProgressDialog.dismiss()
                        val view: ConstraintLayout = findViewById(R.id.layout_dialog)
                        view.visibility = View.VISIBLE
                    }
                    try {
                        // Only the first announcement is used; the socket is closed after one
                        // packet.
                        mMultiCastSocket.close()
                    } catch (e: IOException) {
                        showDialogWithId(R.string.dialog_udp_fail)
                    }
                } catch (e: SocketException) {
                    showDialogWithId(R.string.dialog_udp_fail)
                } catch (e: SocketTimeoutException) {
                    showDialogWithId(R.string.dialog_udp_fail)
                } catch (e: TimeoutException) {
                    showDialogWithId(R.string.dialog_udp_fail)
                } catch (e: UnknownHostException) {
                    showDialogWithId(R.string.dialog_udp_fail)
                }
            }.start()
        } catch (e: IOException) {
            showDialogWithId(R.string.dialog_udp_fail)
        }
    }

    private fun sendMessage(msg: String) {
        Timber.e("sendMessage:$msg,ip:$mServerIP,port:$portTCP/$portUDP")
        if (isFinishing) return
        // Network I/O runs off the main thread, where Android forbids it.
        Thread {
            try {
                // bind(null) picks an ephemeral local port. The connect has a 5000 ms timeout, and
                // a successful write ends the activity.
                mSocket.bind(null)
                mSocket.connect(InetSocketAddress(mServerIP, portTCP), 5000)
                mSocket.getOutputStream().write(msg.toByteArray())
                destroy()
            } catch (e: SocketTimeoutException) {
                showDialogWithId(R.string.dialog_timeout)
            } catch (e: SocketException) {
                showDialogWithId(R.string.dialog_tcp_fail)
            } catch (e: IOException) {
                try {
                    mSocket.close()
                } catch (e: IOException) {
                    showDialogWithId(R.string.dialog_tcp_fail)
                } finally {
                    showDialogWithId(R.string.dialog_tcp_fail)
                }
            }
        }.start()
    }

    private fun startParsingUrl() {
        Timber.e("input URL:${intent.getStringExtra(Intent.EXTRA_TEXT)}")
        intent.getStringExtra(Intent.EXTRA_TEXT)?.run {
            if (isValidUrl(this)) try {
                // Cut non URL string
                parsingSharedPlaceData(substring(indexOf("http")))
                // The share subject becomes the label, and it is empty when absent.
                intent.getStringExtra(Intent.EXTRA_SUBJECT)?.run { mMessage = this }
                    ?: run { mMessage = "" }
                val textView: TextView = findViewById(R.id.text_view_content)
                textView.text = mMessage
            } catch (e: IndexOutOfBoundsException) {
                showDialogWithId(R.string.dialog_invalid_format)
            } else showDialogWithId(R.string.dialog_invalid_format)
        } ?: let {
            showDialogWithId(R.string.dialog_invalid_format)
        }
    }

    private fun parsingSharedPlaceData(url: String) {
        Timber.e("parsingSharedPlaceData: $url")
        System.setProperty("http.agent", "")
        mWebView = WebView(this)
        mWebView.settings.apply {
            javaScriptEnabled = true
        }
        if (isFinishing) return
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMER_MAX
                // With redirects off, the first response's Location header can be read; the
                // original URL is loaded when there is none.
                connection.instanceFollowRedirects = false
                connection.connect()
                val forwardURL = connection.getHeaderField("Location")
                runOnUiThread {
                    mWebView.let {
                        it.loadUrl(forwardURL ?: url)
                        mParsingStartTime = System.currentTimeMillis()
                        Timer("til expanded", true).schedule(mExpandingTask, 30, 300)
                    }
                }
            } catch (e: UnknownHostException) {
                showDialogWithId(R.string.dialog_network)
            } catch (e: SocketTimeoutException) {
                // A connect timeout skips URL expansion and queries the server by label only.
                mParsingStatus = STATE_TIMEOUT
                askServer(mMessage)
            } catch (e: IOException) {
                showDialogWithId(R.string.dialog_network)
            }
        }.start()
    }

    private fun parsingLatLng(url: String): ArrayList<Double> {
        val start = url.indexOf("/@") + 2
        val end = url.indexOf("/", start)
        return arrayListOf(
            url.substring(start, end).split(",")[0].toDouble(),
            url.substring(start, end).split(",")[1].toDouble()
        )
    }

    /**
     * Needs "place/" and "/@", but not "place//", which mExpandingTask handles separately as an
     * empty place name.
     */
    private fun isUrlFullExpanded(url: String): Boolean {
        val start = url.indexOf("place/")
        return start > -1 && url.indexOf("/@") > -1 &&
                (url.indexOf("place//") == -1)
    }

    /**
     * True only when the intent type is text/plain and the text contains one of the filter
     * substrings.
     */
    private fun isValidUrl(url: String): Boolean {
        val filter = arrayListOf("maps.app.goo", "maps.google.com")
        for (f in filter)
            if (intent.type == "text/plain") if (url.contains(f)) return true
        return false
    }

    private fun askServer(
        message: String,
        latitude: Double = 0.0,
        longitude: Double = 0.0
    ) {
        // A system property can override the endpoint; otherwise the default is used.
        val api = System.getProperty("navbridge.url", "https://www.navbridge.example/WEBAPI/NAV_BRIDGE")
        Timber.e("askServer:$api?api=server&$S_OS&$S_APP")

        // x carries longitude and y latitude, both truncated to Int; both are 0 for label-only
        // queries.
        val naviPointQuery = "?api=navi_point&$S_OS&$S_APP&name=" +
                URLEncoder.encode(message, "utf-8") +
                "&x=" + longitude.toInt().toString() +
                "&y=" + latitude.toInt().toString()
        val stringRequest = StringRequest(
            Request.Method.GET, "$api?api=server&$S_OS&$S_APP",
            { response ->
                Timber.e("api1 feedback:$response")
                // The first response is used as a base address, and the navi_point query is
                // appended to it for the second request.
                askCoordinateFrom(response + naviPointQuery)
            },
            {
                Timber.e("api1Error:$it")
                // On failure, makeResultCoordinate decides from mParsingStatus whether to proceed
                // or show an error.
                makeResultCoordinate()
            }
        )
        // 3000 ms timeout, one retry, backoff multiplier 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 1f)
        mQueue.add(stringRequest)
    }

    /**
     * Volley delivers these callbacks on the main thread. A "|"-separated reply such as
     * "n|12156000|2503000" gives mCoordinate [25.03, 121.56]. Field 2 is latitude and field 1 is
     * longitude, each divided by 100000.
     */
    private fun askCoordinateFrom(naviPointAddress: String) {
        Timber.e("askServerApi2:\n$naviPointAddress")
        val stringRequest = StringRequest(
            Request.Method.GET, naviPointAddress,
            { response ->
                if (response.contains("0|0|0")) {
                    Timber.e("api2ReturnFail:$response")
                    makeResultCoordinate()
                } else {
                    val result = response.split("|")
                    mCoordinate = arrayListOf(
                        result[2].toDouble() / 100000,
                        result[1].toDouble() / 100000
                    )
                    Timber.e("api2Return:${result[0]}|$mCoordinate")
                    mIsServerReady = true
                }
            },
            { error ->
                Timber.e("api2Error:$error")
                makeResultCoordinate()
            }
        )
        stringRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 1f)
        mQueue.add(stringRequest)
    }

    /**
     * Fallback when the server gives no coordinates. STATE_OK already has coordinates from the
     * URL, so sending can go ahead. The other two states show their error, and -1 does nothing.
     */
    private fun makeResultCoordinate() {
        Timber.e("make result:status:$mParsingStatus")
        when (mParsingStatus) {
            STATE_OK -> mIsServerReady = true
            STATE_PLACE -> showDialogWithId(R.string.dialog_parsing_fail)
            STATE_TIMEOUT -> showDialogWithId(R.string.dialog_timeout)
        }
    }

    @Suppress("VIRTUAL_MEMBER_HIDDEN")
    private fun destroy() {
        Timber.e("destroy: ")
        mExpandingTask.cancel()
        mSendingTask.cancel()
        if (mProgressDialog.isShowing) mProgressDialog.dismiss()
        finish()
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The public (View) signature is the form android:onClick handlers need.
     */
    fun onDialogCancelClick(v: View) {
        makeAnimation(v)
        destroy()
    }

    /**
     * Press feedback that shrinks the view to 90% over 50 ms, then restores it over 20 ms.
     */
    private fun makeAnimation(view: View) {
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50)
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(20)
            }
    }

    override fun onDestroy() {
        Timber.e("onDestroy: ")
        super.onDestroy()
        // Stopping the queue keeps pending Volley callbacks from running after destruction.
        mQueue.stop()
        try {
            // Closing the sockets releases their ports and ends any blocked receive or connect.
            if (!mMultiCastSocket.isClosed) mMultiCastSocket.close()
            if (!mSocket.isClosed) mSocket.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val S_OS = "os=android"
        const val S_APP = "app=PolnavWifibridge"
        /**
         * TIMER_MAX is in milliseconds and serves as the HTTP connect timeout, the multicast
         * receive timeout and the URL expansion deadline.
         */
        const val TIMER_MAX = 7000
        const val STATE_OK = 0
        const val STATE_PLACE = 1
        const val STATE_TIMEOUT = 2
    }
}
