/*
 * Robolectric tests for MainActivity, which hosts the game in a fullscreen WebView and relays back
 * presses, lifecycle, gamepads and a JavaScript bridge to the page. JUnit builds a new test
 * instance per test, so the field initializers set up a fresh activity each time and capture its
 * WebView, shadow and client. Messages to the page are checked through the shadow's last evaluated
 * JavaScript, so most assertions compare that one string after an input. Fake gamepads are
 * registered with the shadow InputManager, hot-plug is pushed through InputManagerGlobal, and the
 * main looper is idled so listeners run before asserting.
 */
package com.calvatra.shinobibrawl

import android.content.Intent
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the page is already loading when a test starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The WebView is expected as the first child of the content view; the cast fails the test
     * otherwise.
     */
    private fun webOf(a: MainActivity) =
        a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val web = webOf(activity)
    private val shadowWeb = shadowOf(web)
    private val client = shadowWeb.webViewClient

    /**
     * Stub request for a main-frame GET with no gesture and no headers; only the URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The !! turns a null response, meaning the client did not intercept, into a test failure.
     */
    private fun body(url: String): Pair<String, String> =
        client.shouldInterceptRequest(web, request(url))!!
            .let { it.mimeType to it.data.readBytes().decodeToString() }

    private fun asset(path: String) = activity.assets.open(path).readBytes().decodeToString()

    /**
     * Hidden means neither the status-bar nor the navigation-bar type is still requested visible.
     */
    private fun barsHidden() = activity.window.insetsController!!.requestedVisibleTypes and
        (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0

    /**
     * With zAxes the device gets motion ranges for both Z and RZ, each built with source 0 and
     * five zero floats, which is what lets the activity read the right stick from Z/RZ; adding the
     * device to the InputManager makes it findable by id.
     */
    private fun pad(id: Int, name: String = "Pad", zAxes: Boolean = false): InputDevice {
        val d = ShadowInputDevice.makeInputDeviceNamed(name)
        ReflectionHelpers.setField(d, "mId", id)
        ReflectionHelpers.setField(d, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        if (zAxes) for (axis in intArrayOf(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)) {
            ReflectionHelpers.getField<MutableList<Any>>(d, "mMotionRanges").add(
                ReflectionHelpers.callConstructor(InputDevice.MotionRange::class.java,
                    ClassParameter.from(Int::class.java, axis), ClassParameter.from(Int::class.java, 0),
                    *Array(5) { ClassParameter.from(Float::class.java, 0f) }))
        }
        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(d)
        return d
    }

    /** Tells the registered input-device listeners as the system does (1 added, 2 removed). */
    private fun hotPlug(what: Int, id: Int) {
        // Calls the private dispatcher reflectively, so any registered input-device listener gets
        // the message.
        ReflectionHelpers.callInstanceMethod<Unit>(
            InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
            ClassParameter.from(Int::class.java, what), ClassParameter.from(Int::class.java, id),
        )
        // Listener callbacks are posted to the main looper; idling runs them before the test reads
        // lastJs().
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun key(device: InputDevice, action: Int, code: Int, repeat: Int = 0): Boolean {
        // Arguments are down time, event time, action, code, repeat count, meta state, device id
        // and scan code; setDevice makes getDevice() return this exact device.
        val e = KeyEvent(0, 0, action, code, repeat, 0, device.id, 0)
        shadowOf(e).setDevice(device)
        return activity.dispatchKeyEvent(e)
    }

    private fun lastJs() = shadowWeb.lastEvaluatedJavascript

    /**
     * Expected page call: slot, quoted name, bits and six axes, with missing axes padded as
     * "0.000"; for example padJs(0, 8) gives ...(0,"Pad",8,0.000,0.000,0.000,0.000,0.000,0.000).
     */
    private fun padJs(slot: Int, bits: Int, vararg axes: String, name: String = "Pad") =
        "window.__nativePad&&window.__nativePad($slot,\"$name\",$bits," +
            (axes.toList() + List(6 - axes.size) { "0.000" }).joinToString(",") + ")"

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test fun startLoadsTheGameFullscreenFromTheAssets() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(barsHidden())
        assertEquals(0xFF0B0D1C.toInt(), shadowWeb.backgroundColor)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
        }
        val start = "https://appassets.androidplatform.net/assets/game/index.html"
        assertEquals(start, shadowWeb.lastLoadedUrl)
        assertEquals("text/html" to asset("game/index.html"), body(start))
    }

    @Test fun peerJsIsServedFromTheBundleAndOtherHostsAreFetched() {
        val url = "https://cdn.jsdelivr.net/npm/peerjs@1.5.5/dist/peerjs.min.js"
        // The peerjs CDN URL is answered from the bundled vendor copy instead of the network.
        assertEquals("text/javascript" to asset("vendor/peerjs.min.js"), body(url))
        // A null response lets the WebView fetch the URL itself.
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/x.js")))
    }

    @Test fun linksStayOnTheAppHostAndOthersOpenOutside() {
        // False keeps navigation on the app host inside the WebView, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://${MainActivity.HOST}/assets/game/b.html")))
        assertNull(started())
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/"), started()!!.let { it.action to it.data })
        // No app to open it: startActivity throws and the WebView still stays.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
    }

    @Test fun backAsksThePageAndLeavesOnlyOnExitOrNoAnswer() {
        // Each case gets its own activity so a move-to-back from an earlier case cannot carry
        // over; a null answer counts as exit.
        for ((answer, leaves) in listOf("\"stay\"" to false, "\"exit\"" to true, null to true)) {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            a.onBackPressedDispatcher.onBackPressed()
            val w = shadowOf(webOf(a))
            assertEquals("window.__appBack ? window.__appBack() : 'exit'", w.lastEvaluatedJavascript)
            w.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(leaves, shadowOf(a).isTaskMovedToBack)
        }
    }

    @Test fun lifecycleTellsThePageAndTheWebView() {
        controller.pause()
        assertEquals("window.__appVisible&&window.__appVisible(false)", lastJs())
        assertTrue(shadowWeb.wasOnPauseCalled())
        controller.resume()
        assertEquals("window.__appVisible&&window.__appVisible(true)", lastJs())
        assertTrue(shadowWeb.wasOnResumeCalled())
        // Showing the bars and then regaining focus must hide them again.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())
        activity.onWindowFocusChanged(true)
        assertTrue(barsHidden())
        pad(7)
        controller.pause().stop().destroy()
        assertTrue(shadowWeb.wasDestroyCalled())
        // After destroy the hot-plug of id 7 evaluates nothing, so the last script is still the
        // pause message.
        hotPlug(1, 7) // no longer listened to
        assertEquals("window.__appVisible&&window.__appVisible(false)", lastJs())
    }

    @Test fun padButtonsReachThePage() {
        val p = pad(3)
        assertTrue(key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals(padJs(0, 8), lastJs())
        assertTrue(key(p, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals(padJs(0, 0), lastJs())
        // An auto-repeat is swallowed; unmapped keys and a keyboard's keys take the normal path.
        assertTrue(key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, repeat = 1))
        assertFalse(key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        val keyboard = ShadowInputDevice.makeInputDeviceNamed("Keyboard")
        ReflectionHelpers.setField(keyboard, "mSources", InputDevice.SOURCE_KEYBOARD)
        assertFalse(key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(padJs(0, 0), lastJs())
    }

    /**
     * One pointer, ACTION_MOVE from a joystick source, carrying only the given axis values.
     */
    private fun move(device: InputDevice, vararg axes: Pair<Int, Float>): Boolean {
        val coords = MotionEvent.PointerCoords().apply { axes.forEach { (a, v) -> setAxisValue(a, v) } }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, device.id, 0, InputDevice.SOURCE_JOYSTICK, 0)
        shadowOf(e).setDevice(device)
        return activity.dispatchGenericMotionEvent(e)
    }

    @Test fun padSticksTriggersAndHatSendASnapshot() {
        val axes = arrayOf(
            MotionEvent.AXIS_X to 0.25f, MotionEvent.AXIS_Y to -0.5f,
            MotionEvent.AXIS_Z to 0.75f, MotionEvent.AXIS_RZ to 1f,
            MotionEvent.AXIS_RX to 0.1f, MotionEvent.AXIS_RY to 0.2f,
            MotionEvent.AXIS_LTRIGGER to 0.3f, MotionEvent.AXIS_BRAKE to 0.6f,
            MotionEvent.AXIS_GAS to 1.5f, MotionEvent.AXIS_HAT_X to 1f,
        )
        val z = pad(1, zAxes = true)
        key(z, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(move(z, *axes))
        // Bits are A (1) plus RIGHT from HAT_X = 1 (1 shl 15); the left trigger reads 0.600 from
        // LTRIGGER 0.3 and BRAKE 0.6, and GAS 1.5 is clamped to 1.000.
        assertEquals(padJs(0, 1 or (1 shl 15), "0.250", "-0.500", "0.750", "1.000", "0.600", "1.000"), lastJs())
        // Without both Z and RZ ranges the right stick is RX/RY.
        assertTrue(move(pad(2), *axes))
        // A second device takes slot 1; RX/RY 0.1 and 0.2 replace Z/RZ.
        assertEquals(padJs(1, 1 shl 15, "0.250", "-0.500", "0.100", "0.200", "0.600", "1.000"), lastJs())
    }

    @Test fun padsGetSlotsAndHotPlugIsTold() {
        // Each pad is announced on hot-plug; ids 1 to 4 take slots 0 to 3.
        val fifth = (1..5).map { id -> pad(id, "Pad $id").also { hotPlug(1, id) } }.last()
        // Announced at once with an all-zero state; the fifth gets no slot.
        assertEquals(padJs(3, 0, name = "Pad 4"), lastJs())
        // Input from the slotless fifth pad is consumed but sends nothing.
        assertTrue(key(fifth, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(move(fifth, MotionEvent.AXIS_X to 1f))
        assertEquals(padJs(3, 0, name = "Pad 4"), lastJs())
        // Removing id 2 frees slot 1, and the page is told that slot is gone.
        hotPlug(2, 2)
        assertEquals("window.__nativePadGone&&window.__nativePadGone(1)", lastJs())
        key(fifth, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        // The fifth pad takes freed slot 1 on its next input and reports button A as bit 1.
        assertEquals(padJs(1, 1, name = "Pad 5"), lastJs())
    }

    /**
     * The activity registers the bridge under the name "ShinobiNative".
     */
    private val bridge get() = shadowWeb.getJavascriptInterface("ShinobiNative") as MainActivity.Bridge

    @Test fun versionIsTheManifestVersionName() {
        assertEquals("1.0", bridge.version())
    }

    @Test fun openUrlOpensOnlyHttpsOutside() {
        // A plain http URL starts nothing.
        bridge.openUrl("http://example.com/")
        assertNull(started())
        bridge.openUrl("https://example.com/a")
        assertEquals(Uri.parse("https://example.com/a"), started()!!.data)
        shadowOf(activity.application).checkActivities(true)
        // With no app to handle it, openUrl must not throw.
        bridge.openUrl("https://example.com/b") // no app: no error
    }
}
