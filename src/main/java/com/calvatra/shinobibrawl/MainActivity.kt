package com.calvatra.shinobibrawl

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader

/**
 * Single-activity host. Serves the shipped web game from app assets via
 * an in-app virtual host (appassets.androidplatform.net/assets/game/...)
 * so everything runs in a normal https origin.
 *
 * Controller support: gamepad key/motion events are intercepted, mapped
 * onto the standard-gamepad button/axis layout and injected into the
 * page as native pads, one slot per device.
 */
class MainActivity : ComponentActivity(), InputManager.InputDeviceListener {

    private lateinit var web: WebView
    private lateinit var input: InputManager
    /**
     * Only four pads get a slot. Input from any further device is swallowed, not forwarded.
     */
    private val pads = PadSlots(max = 4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen awake; fullscreen / immersive.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterImmersive()

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).apply {
            setBackgroundColor(0xFF0B0D1C.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.textZoom = 100
            isFocusable = true
            isFocusableInTouchMode = true

            // The page sees this object as window.ShinobiNative, and its methods run on the
            // JavaBridge thread, not the UI thread.
            addJavascriptInterface(Bridge(), "ShinobiNative")

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    req: WebResourceRequest
                ): WebResourceResponse? {
                    // Substitute PeerJS from the CDN with the bundled local copy.
                    // Anything else falls through to the asset loader.
                    val url = req.url
                    if (url.host == "cdn.jsdelivr.net" &&
                        url.path?.endsWith("/peerjs.min.js") == true
                    ) {
                        // This file comes from the asset root (vendor/), outside the loader's
                        // /assets/ path, so it has to be opened directly.
                        return WebResourceResponse(
                            "text/javascript",
                            "utf-8",
                            assets.open("vendor/peerjs.min.js")
                        )
                    }
                    // The loader returns null for anything it doesn't serve, which lets the
                    // WebView fetch it normally.
                    return assetLoader.shouldInterceptRequest(url)
                }
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    req: WebResourceRequest
                ): Boolean {
                    // Returning true for every other URL keeps the WebView from navigating away,
                    // even when no app can open the link.
                    if (req.url.host == HOST) return false // stay in-app
                    return try { // anything else -> external app
                        startActivity(Intent(Intent.ACTION_VIEW, req.url)); true
                    } catch (_: Throwable) { true }
                }
            }
        }
        setContentView(web)
        // The handler maps the path after /assets/ to the asset file game/index.html.
        web.loadUrl("https://$HOST/assets/game/index.html")

        // Listen for gamepad hot-plug.
        input = getSystemService(Context.INPUT_SERVICE) as InputManager
        // With a null handler, callbacks arrive on the calling thread's looper, which here is the
        // main thread.
        input.registerInputDeviceListener(this, null)

        // Android back: defer to the page first. Only when the page asks to
        // exit (or has no handler) do we background the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The result comes back JSON-encoded, so 'exit' arrives quoted and `contains`
                // matches it. Any other result keeps the app in front.
                web.evaluateJavascript("window.__appBack ? window.__appBack() : 'exit'") { r ->
                    if (r == null || r.contains("exit")) moveTaskToBack(true)
                }
            }
        })
    }

    private fun enterImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied on regaining focus, because dialogs or swipes can bring the
        // system bars back.
        if (hasFocus) enterImmersive()
    }

    override fun onPause() {
        // Tell the page it is going to the background.
        web.evaluateJavascript("window.__appVisible&&window.__appVisible(false)", null)
        web.onPause()
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        web.onResume()
        web.evaluateJavascript("window.__appVisible&&window.__appVisible(true)", null)
    }
    override fun onDestroy() {
        // Unregister before destroy so no hot-plug callback can reach a destroyed WebView.
        input.unregisterInputDeviceListener(this)
        web.destroy()
        super.onDestroy()
    }

    private fun isPad(d: InputDevice?): Boolean {
        if (d == null) return false
        val s = d.sources
        // Each mask is compared whole because each source constant carries a class bit it shares
        // with other sources.
        return (s and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (s and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val dev = e.device
        // Auto-repeats are skipped, so a held button yields one down and one up. Repeats fall
        // through to the swallow below.
        if (isPad(dev) && e.repeatCount == 0 &&
            (e.action == KeyEvent.ACTION_DOWN || e.action == KeyEvent.ACTION_UP)
        ) {
            // isPad returned true, so dev is non-null here.
            val ps = pads.get(e.deviceId, dev!!.name)
            // key returns false for unmapped keycodes, which then take the normal dispatch path.
            if (ps != null && ps.key(e.keyCode, e.action == KeyEvent.ACTION_DOWN)) {
                push(ps)
                return true // swallow so the WebView/system doesn't also route it
            }
        }
        // Swallow mapped pad keys not consumed above (repeats, no free slot).
        if (isPad(dev) && PadState.BUTTONS.containsKey(e.keyCode)) return true
        return super.dispatchKeyEvent(e)
    }

    override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        val dev = e.device
        if (isPad(dev) && e.action == MotionEvent.ACTION_MOVE) {
            // With no free slot the event is still consumed, so an extra pad's sticks never reach
            // the page.
            val ps = pads.get(e.deviceId, dev!!.name) ?: return true
            // Right stick: some pads report AXIS_Z/RZ, others AXIS_RX/RY;
            // use Z/RZ only if the device exposes both.
            val hasZ = dev.getMotionRange(MotionEvent.AXIS_Z) != null &&
                dev.getMotionRange(MotionEvent.AXIS_RZ) != null
            ps.motion(
                e.axis(MotionEvent.AXIS_X),
                e.axis(MotionEvent.AXIS_Y),
                e.axis(if (hasZ) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX),
                e.axis(if (hasZ) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY),
                maxOf(e.axis(MotionEvent.AXIS_LTRIGGER), e.axis(MotionEvent.AXIS_BRAKE)),
                maxOf(e.axis(MotionEvent.AXIS_RTRIGGER), e.axis(MotionEvent.AXIS_GAS)),
                e.axis(MotionEvent.AXIS_HAT_X),
                e.axis(MotionEvent.AXIS_HAT_Y),
            )
            // Each move event sends a full snapshot, not a delta.
            push(ps)
            return true
        }
        return super.dispatchGenericMotionEvent(e)
    }

    private fun MotionEvent.axis(a: Int): Float = getAxisValue(a)

    private fun push(ps: PadState) {
        // This must run on the UI thread. Every caller here is an input or lifecycle callback on
        // the main thread.
        web.evaluateJavascript(ps.js(), null)
    }

    // --- hot-plug ------------------------------------------------------
    override fun onInputDeviceAdded(deviceId: Int) {
        val d = InputDevice.getDevice(deviceId)
        // A newly connected pad claims its slot and is announced at once with an all-zero state.
        if (isPad(d)) pads.get(deviceId, d!!.name)?.let { push(it) }
    }
    override fun onInputDeviceRemoved(deviceId: Int) {
        // The page is told the slot number, not the device id. The freed slot goes to the next
        // pad.
        pads.remove(deviceId)?.let { ps ->
            web.evaluateJavascript(
                "window.__nativePadGone&&window.__nativePadGone(${ps.slot})", null
            )
        }
    }
    override fun onInputDeviceChanged(deviceId: Int) {}

    /** Minimal JS bridge: version info + open external https links. */
    inner class Bridge {
        @JavascriptInterface fun version(): String = BuildConfigInfo.version(this@MainActivity)

        @JavascriptInterface fun openUrl(url: String) {
            // Only https URLs are opened. Any other scheme is ignored silently.
            if (!url.startsWith("https://")) return
            runOnUiThread { // off the JavaBridge thread
                // If no app can handle the URL, the failure is swallowed.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (_: Throwable) {}
            }
        }
    }

    companion object {
        /**
         * This is the domain WebViewAssetLoader uses by default, since the builder above sets
         * none.
         */
        const val HOST = "appassets.androidplatform.net"
    }
}
