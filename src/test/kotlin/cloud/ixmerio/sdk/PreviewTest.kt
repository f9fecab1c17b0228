/*
 * Robolectric tests that drive the inline swipe preview and the floating preview window, calling
 * the page bridge's methods directly and checking the player, the layout and the callbacks. Swipe
 * tests host an IxmeRioSwipePreview in a real activity so that it is laid out and has a width. The
 * `call` helper invokes a bridge method by reflection and then drains the main looper, so each
 * assertion sees the work that call posted. Floating tests bind IxmeRioPreviewService through
 * IxmeRio.startPreview and read its window from the shadow window manager. They count unbound
 * service connections to confirm that the preview has closed.
 */
package cloud.ixmerio.sdk

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The swipe preview in an app layout and the floating preview window, with the preview page's calls
 * made on its bridge.
 */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The expected preview and player URLs in these tests are built from this base URL and the
        // "ak" key.
        IxmeRio.init("ak", "http://127.0.0.1:9")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun page(preview: IxmeRioPreview) = preview.findViewById<WebView>(R.id.webView)

    private fun call(preview: IxmeRioPreview, method: String, vararg args: Any?) {
        // Gets the object the page registered under the JavaScript name "IxmeRioAppInterface", the
        // same object the page script would call.
        val bridge = shadowOf(page(preview)).getJavascriptInterface("IxmeRioAppInterface")
        // Takes the first declared method with the given name, so an overloaded name resolves to
        // whichever overload reflection lists first. Making it accessible lets non-public bridge
        // methods be invoked too.
        bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        // Bridge methods may post their work to the main thread, so the looper is drained before
        // the caller asserts.
        idle()
    }

    private fun player(preview: IxmeRioPreview) = preview.findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView).player

    private fun swipePreview(): Pair<ComponentActivity, IxmeRioSwipePreview> {
        // setup() takes the activity through create, start and resume. That gives the content view
        // a measured size and a resumed lifecycle owner.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return host to IxmeRioSwipePreview(host).also { host.setContentView(it) }
    }

    @Test
    fun `J15 the swipe preview plays the page's stream muted, passes ratio, click and close, and releases`() {
        val (host, swipe) = swipePreview()
        var clicks = 0
        val closed = mutableListOf<IxmeRioPreview>()
        swipe.setLifecycleObserver(host)
        swipe.setOnPreviewClickListener { clicks++ }
        swipe.setOnCloseListener(object : IxmeRioPreview.OnCloseListener {
            override fun onClosed(view: IxmeRioPreview) { closed += view }
        })
        swipe.start("ak", "ck")
        idle()
        val preview = swipe.preview!!
        assertEquals("http://127.0.0.1:9/preview?ak=ak&ck=ck", shadowOf(page(preview)).lastLoadedUrl)

        // After a stream URL arrives, the preview player is expected to be muted (volume 0) and
        // set to play.
        call(preview, "SET_LIVE_STREAM_URL", "http://127.0.0.1:9/p.m3u8")
        assertEquals(0f, player(preview)!!.volume)
        assertTrue(player(preview)!!.playWhenReady)
        call(preview, "PAUSE_VIDEO")
        assertFalse(player(preview)!!.playWhenReady)
        call(preview, "PLAY_VIDEO")
        assertTrue(player(preview)!!.playWhenReady)

        // The event is sent as two JSON strings: the name with its metadata, then the payload. The
        // payload's "9:16" is expected to reach the pager's constraint ratio unchanged.
        call(preview, "onReceiveIxmerioEvent", """{"name":"ON_CONFIG_RECEIVED","metadata":{"type":"INTERNAL_MESSAGE"}}""", """{"videoAspectRatio":"9:16"}""")
        assertEquals("9:16", (swipe.pager.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)

        // A down and an up at the same point 10 ms apart count as one tap, so the click listener
        // runs once.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
        assertEquals(1, clicks)
        call(preview, "CLOSE")
        assertEquals(listOf(preview), closed)

        // After release, the whole swipe view is hidden and the page's player is no longer
        // initialized.
        swipe.release()
        idle()
        assertEquals(View.GONE, swipe.visibility)
        assertFalse(preview.findViewById<IxmeRioExoPlayer>(R.id.playerView).isInitPlayer())
    }

    @Test
    fun `the preview follows its lifecycle owner`() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val swipe = IxmeRioSwipePreview(controller.get()).also { controller.get().setContentView(it) }
        swipe.setLifecycleObserver(controller.get())
        swipe.start("ak", "ck")
        idle()
        val preview = swipe.preview!!
        call(preview, "SET_LIVE_STREAM_URL", "http://127.0.0.1:9/p.m3u8")
        // Pausing the host activity stops playback and resuming restarts it, because the preview
        // observes this activity's lifecycle.
        controller.pause()
        assertFalse(player(preview)!!.playWhenReady)
        controller.resume()
        assertTrue(player(preview)!!.playWhenReady)
        // Driving the activity through destroy releases the player, just as an explicit release()
        // does.
        controller.pause().stop().destroy()
        assertFalse(preview.findViewById<IxmeRioExoPlayer>(R.id.playerView).isInitPlayer())
    }

    @Test
    fun `a swipe past half a page onto an edge page hides and releases, a shorter one snaps back`() {
        val (_, swipe) = swipePreview()
        swipe.start("ak", "ck")
        idle()
        val width = swipe.pager.width.toFloat()
        assertTrue(width > 0)

        // Drags the pager by a fraction of its width. The one-second idle lets the settle
        // animation reach its final page.
        fun swipeBy(pages: Float) {
            swipe.pager.beginFakeDrag()
            swipe.pager.fakeDragBy(width * pages)
            swipe.pager.endFakeDrag()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The pager starts on its middle page, item 1. A drag of 0.4 of a page is under half, so
        // it snaps back and stays visible.
        swipeBy(0.4f)
        assertEquals(1, swipe.pager.currentItem)
        assertEquals(View.VISIBLE, swipe.visibility)

        // A drag of 0.6 of a page passes half and lands on edge page 0. That hides the view, drops
        // the preview and removes the start observers.
        swipeBy(0.6f)
        assertEquals(0, swipe.pager.currentItem)
        assertEquals(View.GONE, swipe.visibility)
        assertNull(swipe.preview)
        assertFalse(swipe.startLiveData.hasObservers())
    }

    @Test
    fun `the pager holds the preview only on its middle page`() {
        val (_, swipe) = swipePreview()
        val adapter = swipe.pager.adapter!!
        // Of the three pages, only index 1 has view type 1, so it is the only page that holds the
        // preview.
        assertEquals(listOf(0, 1, 0), (0..2).map { adapter.getItemViewType(it) })
        idle()
        // Binding the middle page alone creates the preview and registers its observer, even
        // before start() is called.
        assertTrue(swipe.startLiveData.hasObservers())
        assertNotNull(swipe.preview)
    }

    @Test
    fun `the preview page reports its config, refuses non-http posters, answers dialogs and loses the bridge on plain http`() {
        val (_, swipe) = swipePreview()
        swipe.start("ak", "ck")
        idle()
        val preview = swipe.preview!!
        // A config with all the fields the page sends is logged as accepted. The empty object "{}"
        // is logged as rejected.
        call(preview, "SET_CONF", """{"chatInputPlaceholderText":"h","chatInputSendText":"s","chatInputMaxLength":1,"isReplay":false,"campaignInfo":{}}""")
        assertEquals("preview config result=true", ShadowLog.getLogs().last().msg)
        call(preview, "SET_CONF", "{}")
        assertEquals("preview config result=false", ShadowLog.getLogs().last().msg)

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val file = File(app.cacheDir, "poster.png").apply { writeBytes(png) }
        val poster = preview.findViewById<android.widget.ImageView>(R.id.posterView)
        // A file: URI poster is refused. The sleep gives any background load time to run before
        // the check that no image was set.
        call(preview, "SET_POSTER_URL", file.toURI().toString())
        Thread.sleep(200)
        idle()
        assertNull(poster.drawable)
        // Port 0 makes the server bind any free local port, which is then read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        try {
            call(preview, "SET_POSTER_URL", "http://127.0.0.1:${server.address.port}/p.png")
            // Polls up to 100 times at 20 ms, about two seconds, for the image to arrive.
            repeat(100) { if (poster.drawable == null) { Thread.sleep(20); idle() } }
        } finally {
            server.stop(0)
        }
        // The bitmap is 3×3, so an intrinsic width of 3 shows that the served PNG is what was
        // displayed.
        assertEquals(3, poster.drawable.intrinsicWidth)

        var alerted = false
        val confirm = JsResult {}
        // The alert is expected to be confirmed, so its receiver sees result true. The confirm
        // dialog is expected to be cancelled.
        shadowOf(page(preview)).webChromeClient.onJsAlert(page(preview), null, "a", JsResult { alerted = it.result })
        shadowOf(page(preview)).webChromeClient.onJsConfirm(page(preview), null, "c", confirm)
        assertTrue(alerted && shadowOf(confirm).wasCancelled())

        // Two plain-http script requests lead to the bridge being removed and the page reloaded
        // once, not once per request.
        repeat(2) { shadowOf(page(preview)).webViewClient.shouldInterceptRequest(page(preview), "http://127.0.0.1:9/x.js") }
        idle()
        assertNull(shadowOf(page(preview)).getJavascriptInterface("IxmeRioAppInterface"))
        assertEquals(1, shadowOf(page(preview)).reloadInvocations)
    }

    private class FloatingPreview(app: android.app.Application) {
        /**
         * The "ck" extra is also carried on the intent that is passed to onBind.
         */
        val intent = Intent(app, IxmeRioPreviewService::class.java).putExtra("ck", "ck")
        val controller = Robolectric.buildService(IxmeRioPreviewService::class.java, intent).create()
        val service: IxmeRioPreviewService = controller.get()

        init {
            // Registering this service's binder as the answer to bindService makes the bind done
            // by IxmeRio.startPreview connect to this very instance.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IxmeRioPreviewService::class.java), service.onBind(intent))
            IxmeRio.startPreview(app, "ck")
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * Every view added to the window manager so far. A finished or closed preview is expected
         * to leave none that hold the player view.
         */
        val windows get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
        /**
         * single() fails if there is no preview window or more than one, which also catches a
         * duplicate window.
         */
        val view get() = windows.single { it.findViewById<View>(R.id.ixmerioPlayerView) != null }
        val preview: IxmeRioPreview get() = view.findViewById(R.id.ixmerioPlayerView)
        val params get() = view.layoutParams as WindowManager.LayoutParams

        /**
         * Sends down, move and up events 5 ms apart. The up lands at the end of the move, so the
         * gesture covers exactly (byX, byY) from (500, 500).
         */
        fun drag(byX: Float, byY: Float = 0f) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 500f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 500f + byX, 500f + byY, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 500f + byX, 500f + byY, 0))
        }
    }

    @Test
    fun `J16 the floating preview drags, snaps, closes, opens the player and hides with the app`() {
        // ProcessLifecycleOwner needs its initializer provider to have run before the test can
        // drive process events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val floating = FloatingPreview(app)
        assertEquals("http://127.0.0.1:9/preview?ak=ak&ck=ck", shadowOf(page(floating.preview)).lastLoadedUrl)
        assertNotNull(floating.service.listener)

        // A short drag of 40 px leaves x at 0, and a drag across nearly the whole free width
        // leaves x at maxX. So after each drag the window rests on one of the two horizontal
        // bounds.
        floating.drag(-40f)
        assertEquals(0, floating.params.x)
        assertTrue(floating.params.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // maxX is the screen width minus the window width, the largest x that keeps the window
        // fully on screen.
        val maxX = app.resources.displayMetrics.widthPixels - floating.view.width
        floating.drag(10f - maxX)
        assertEquals(maxX, floating.params.x)
        // Neither drag closed the preview, so nothing has been unbound yet.
        assertEquals(0, shadowOf(app).unboundServiceConnections.size)

        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The process has to be started before ON_STOP counts as the app going to the background,
        // which hides the window.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(View.GONE, floating.view.visibility)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The window comes back only after a delay, hence the 500 ms idle instead of a plain
        // drain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.VISIBLE, floating.view.visibility)

        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(IxmeRioPreviewService.PREVIEW_HIDE))
        idle()
        assertEquals(View.GONE, floating.view.visibility)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(IxmeRioPreviewService.PREVIEW_RESUME))
        idle()
        assertEquals(View.VISIBLE, floating.view.visibility)

        // A 3 px move is still treated as a tap. It opens VideoViewActivity on the player URL and
        // unbinds the service connection.
        floating.drag(0f, 3f)
        val player = shadowOf(app).nextStartedActivity
        assertEquals(VideoViewActivity::class.java.name, player.component!!.className)
        assertTrue(player.getStringExtra("url")!!.endsWith("/player?ak=ak&ck=ck"))
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // Destroying the service removes its preview window.
        floating.controller.destroy()
        assertTrue(floating.windows.none { it.findViewById<View>(R.id.ixmerioPlayerView) != null })
    }

    @Test
    fun `a drag out of bounds or a close broadcast closes the floating preview`() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val floating = FloatingPreview(app)
        val width = floating.view.width
        assertTrue(width > 0)
        // A drag of one fifth of the window width fades the window to half alpha and closes the
        // preview, which unbinds one connection.
        floating.drag(width / 5f)
        assertEquals(0.5f, floating.view.alpha)
        assertTrue(floating.params.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)

        val second = FloatingPreview(app)
        // The close broadcast clears the second service's listener and unbinds it, making two
        // unbinds in total.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(IxmeRioPreviewService.ACTION_CLOSE))
        idle()
        assertNull(second.service.listener)
        assertEquals(2, shadowOf(app).unboundServiceConnections.size)
    }
}
