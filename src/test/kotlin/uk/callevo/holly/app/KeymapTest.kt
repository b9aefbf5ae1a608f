/*
 * Checks how single key presses become UI actions: digits fire clips, letters pick channels
 * whatever their case, and space toggles play. A chorded press, a repeated press or a press while
 * typing resolves to nothing.
 */
package uk.callevo.holly.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class KeymapTest {
    @Test
    fun keysResolveToActionsUnlessGuarded() {
        assertEquals(UiAction.FireClip(0), resolveKey('1'))
        assertEquals(UiAction.FireClip(9), resolveKey('0'))
        assertEquals(UiAction.SelectChannel(0), resolveKey('A'))
        assertEquals(UiAction.SelectChannel(1), resolveKey('b'))
        assertEquals(UiAction.TogglePlay, resolveKey(' '))
        assertNull(resolveKey('z'))
        assertNull(resolveKey('1', chord = true))
        assertNull(resolveKey('1', repeat = true))
        assertNull(resolveKey('a', typing = true))
        // '0' fires the tenth clip, index 9, and fireKeyLabel(9) gives "0" back, so the key and
        // its label agree.
        assertEquals("0", fireKeyLabel(9))
    }
}
