package com.calvatra.shinobibrawl

import android.view.KeyEvent
import java.util.Locale

/**
 * Accumulated state of one gamepad: button bitmask, stick axes and
 * triggers, serialized into a JS call for the page.
 */
class PadState(val slot: Int, val name: String) {
    /** Standard-gamepad button bit i (d-pad indices:
     *  12=up,13=down,14=left,15=right) */
    var bits = 0
        private set
    private var hatBits = 0

    val axes = FloatArray(4) // LSX, LSY, RSX, RSY
    var lt = 0f              // triggers clamped to 0..1
    var rt = 0f

    fun key(keyCode: Int, down: Boolean): Boolean {
        val i = BUTTONS[keyCode] ?: return false
        // For example, i=4 down sets 0x10, and the matching up clears only that bit.
        bits = if (down) bits or (1 shl i) else bits and (1 shl i).inv()
        return true
    }

    /**
     * Fold one motion event into the snapshot; the hat axes drive the
     * d-pad bits.
     */
    fun motion(lsx: Float, lsy: Float, rsx: Float, rsy: Float,
               lt: Float, rt: Float, hx: Float, hy: Float) {
        axes[0] = lsx; axes[1] = lsy; axes[2] = rsx; axes[3] = rsy
        this.lt = lt.coerceIn(0f, 1f)
        this.rt = rt.coerceIn(0f, 1f)
        // A hat value past ±0.5 counts as pressed, and a diagonal sets two bits.
        var hat = 0
        // Android HAT Y is negative upward.
        if (hy < -0.5f) hat = hat or (1 shl UP)
        if (hy > 0.5f) hat = hat or (1 shl DOWN)
        if (hx < -0.5f) hat = hat or (1 shl LEFT)
        if (hx > 0.5f) hat = hat or (1 shl RIGHT)
        // Replace only the d-pad bits with this motion batch's value;
        // keys arrive as their own events and must survive.
        bits = (bits and hatBits.inv()) or hat
        // For example, if the hat held UP and now reports LEFT, bit 12 clears, bit 14 sets, and
        // button bits stay.
        hatBits = hat
    }

    /** JS call that hands this state to the page. */
    fun js(): String {
        val n = jsString(name)
        return "window.__nativePad&&window.__nativePad(" +
            "$slot,$n,$bits,${fmt(axes[0])},${fmt(axes[1])},${fmt(axes[2])},${fmt(axes[3])}," +
            "${fmt(lt)},${fmt(rt)})"
    }

    /**
     * Locale.US keeps the decimal point, since a comma would split one JS argument into two. For
     * example, 0.5f becomes "0.500".
     */
    private fun fmt(v: Float) = String.format(Locale.US, "%.3f", v)

    companion object {
        const val UP = 12
        const val DOWN = 13
        const val LEFT = 14
        const val RIGHT = 15

        /** Android keycode → standard-gamepad button bit. */
        val BUTTONS: Map<Int, Int> = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to 0,
            KeyEvent.KEYCODE_BUTTON_B to 1,
            KeyEvent.KEYCODE_BUTTON_X to 2,
            KeyEvent.KEYCODE_BUTTON_Y to 3,
            KeyEvent.KEYCODE_BUTTON_L1 to 4,
            KeyEvent.KEYCODE_BUTTON_R1 to 5,
            KeyEvent.KEYCODE_BUTTON_L2 to 6,
            KeyEvent.KEYCODE_BUTTON_R2 to 7,
            KeyEvent.KEYCODE_BUTTON_SELECT to 8,
            KeyEvent.KEYCODE_BUTTON_START to 9,
            KeyEvent.KEYCODE_BUTTON_THUMBL to 10,
            KeyEvent.KEYCODE_BUTTON_THUMBR to 11,
            KeyEvent.KEYCODE_DPAD_UP to UP,
            KeyEvent.KEYCODE_DPAD_DOWN to DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to RIGHT,
            KeyEvent.KEYCODE_BUTTON_MODE to 16,
        )

        /** Gamepad names can carry anything the device reports — encode
         *  safely for the JS string it lands in. */
        fun jsString(s: String): String {
            // Backslashes are escaped first so the ones added for quotes aren't doubled. The name
            // is cut to 40 chars before escaping.
            val t = s.take(40).replace("\\", "\\\\").replace("\"", "\\\"")
            // Keeps printable ASCII and code points above 0xA0. Controls, DEL and 0x80–0xA0 are
            // dropped, not escaped.
            return "\"" + t.filter { it.code in 0x20 until 0x7f || it.code > 0xa0 } + "\""
        }
    }
}
