package uk.callevo.holly.net

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Observable parameter values and their display text, one cell per slot and
 * key. A cell is created on first access and kept; [reset] clears every cell's
 * value and text without removing it.
 */
class ParamValues {
    private class Cell(val value: MutableState<Double?>, val text: MutableState<String?>)

    private val cells = mutableMapOf<String, Cell>()

    /**
     * Reads create cells too, so asking for an unknown key stores an empty cell and returns null.
     */
    private fun cell(at: SlotAddress, key: String): Cell {
        /**
         * One flat map holds every cell. For example, channel 2, slot 5 and key "gain" are stored
         * under "2:5/gain".
         */
        return cells.getOrPut("${at.channel}:${at.slot}/$key") {
            Cell(mutableStateOf(null), mutableStateOf(null))
        }
    }

    fun value(at: SlotAddress, key: String): Double? = cell(at, key).value.value

    fun text(at: SlotAddress, key: String): String? = cell(at, key).text.value

    fun put(at: SlotAddress, key: String, value: Double, text: String?) {
        val c = cell(at, key)
        // The text is written before the value, so anything that reacts to the value change reads
        // the matching text.
        c.text.value = text
        c.value.value = value
    }

    fun reset() = cells.values.forEach { it.value.value = null; it.text.value = null }
}
