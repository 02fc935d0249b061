/*
 * Plain JVM tests of PadState, which keeps a gamepad's buttons as a bitmask plus axis values and
 * renders them as a page call, and of PadSlots, which hands out numbered slots per device id.
 */
package com.calvatra.shinobibrawl

import android.view.KeyEvent
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PadStateTest {
    private val pad = PadState(0, "Pad")

    @Test fun keysSetAndClearOnlyTheirOwnBit() {
        pad.key(KeyEvent.KEYCODE_BUTTON_L1, true)
        pad.key(KeyEvent.KEYCODE_BUTTON_START, true)
        // L1 sets 0x10 and START sets 0x200, independently of each other.
        assertEquals(0x10 or 0x200, pad.bits)
        pad.key(KeyEvent.KEYCODE_BUTTON_L1, false)
        assertEquals(0x200, pad.bits)
        // A keyboard key is not a pad button: key() returns false and the bits are unchanged.
        assertFalse(pad.key(KeyEvent.KEYCODE_A, true))
        assertEquals(0x200, pad.bits)
    }

    @Test fun hatReplacesOnlyTheDpadBits() {
        pad.key(KeyEvent.KEYCODE_BUTTON_B, true)
        // The last two motion arguments are hat X and hat Y; Y = -1 sets UP and keeps B (2).
        pad.motion(0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f)
        assertEquals(2 or (1 shl PadState.UP), pad.bits)
        // Hat (-0.6, 0.4) gives LEFT only, so 0.4 is below the hat threshold, and UP is cleared.
        pad.motion(0f, 0f, 0f, 0f, 0f, 0f, -0.6f, 0.4f)
        assertEquals(2 or (1 shl PadState.LEFT), pad.bits)
        pad.motion(0f, 0f, 0f, 0f, 0f, 0f, 0.6f, 0.6f)
        assertEquals(2 or (1 shl PadState.RIGHT) or (1 shl PadState.DOWN), pad.bits)
    }

    @Test fun triggersAreClampedAndNumbersKeepADecimalPoint() {
        val before = Locale.getDefault()
        // The German locale uses a decimal comma; the output must still use points.
        Locale.setDefault(Locale.GERMANY)
        try {
            // Trigger -0.2 comes out as 0.000 and 1.7 as 1.000.
            pad.motion(0.5f, -1f, 0f, 0f, -0.2f, 1.7f, 0f, 0f)
            assertEquals(
                "window.__nativePad&&window.__nativePad(0,\"Pad\",0,0.500,-1.000,0.000,0.000,0.000,1.000)",
                pad.js(),
            )
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test fun slotsAreTheLowestFreeAndKeptPerDevice() {
        // With max = 2 a third device gets null until a slot is freed, and then it reuses slot 0,
        // the lowest free one.
        val slots = PadSlots(max = 2)
        val a = slots.get(10, "A")!!
        assertSame(a, slots.get(10, "A"))
        assertEquals(1, slots.get(11, "B")!!.slot)
        assertNull(slots.get(12, "C"))
        assertSame(a, slots.remove(10))
        assertEquals(0, slots.get(12, "C")!!.slot)
    }

    @Test fun namesAreCutThenEscapedAndControlsDropped() {
        // 45 quotes are cut to 40 before escaping, so each of the 40 becomes \".
        assertEquals("\"" + "\\\"".repeat(40) + "\"", PadState.jsString("\"".repeat(45)))
        assertEquals("\"a\\\\b\"", PadState.jsString("a\\b"))
        // U+0001, newline, U+007F and U+0085 are dropped; é is kept.
        assertEquals("\"ab\u00e9\"", PadState.jsString("a\u0001\n\u007f\u0085b\u00e9"))
    }
}
