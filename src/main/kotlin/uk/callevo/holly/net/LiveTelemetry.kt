package uk.callevo.holly.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Live telemetry from the device — the snapshot the Level Matrix, readouts and FPS counter draw
// from.
//
// Snapshot state, not a flow: readers sample it while drawing, and the reactivity happens in the
// state readers, so only what reads a changed value recomposes or redraws.
class LiveTelemetry {
    // ── Frame loop ────────────────────────────────────────────────────────────────────────────
    var fps by mutableDoubleStateOf(0.0); internal set
    /**
     * -1 means the device hasn't reported it yet, as with gpuMs, and reset() puts it back.
     */
    var dropped by mutableIntStateOf(-1); internal set
    // -1 until the device reports it, so it's a plain Double rather than Double?.
    var gpuMs by mutableDoubleStateOf(-1.0); internal set

    // The input-source readout. Only written when it changes, so an unchanged readout causes no
    // recomposition.
    var input by mutableStateOf<InputReadout?>(null); private set
    internal fun input(r: InputReadout?) { if (r != input) input = r }

    // ── Level Matrix ───────────────────────────────────────────────────────────────────────────
    // [laneNames] labels the lanes; [frame] bumps on every update, so the matrix redraws even when
    // every value holds.
    var laneNames by mutableStateOf<List<String>>(emptyList()); internal set
    var frame by mutableIntStateOf(0); private set
    private var laneValues = DoubleArray(0)

    /**
     * Any index outside the current values reads 0.0, since nothing here ties the values' length
     * to the names'.
     */
    fun lane(index: Int): Double = if (index in laneValues.indices) laneValues[index] else 0.0

    // ── Modulated values ───────────────────────────────────────────────────────────────────────
    // The post-modulation values, keyed by moddedKey (channel/slot/key); presence means modulated.
    private var modded: Map<String, Double> = emptyMap()

    fun modulated(at: SlotAddress, key: String): Double? = modded[moddedKey(at, key)]

    /**
     * Replaces the whole map, so a key missing from the new map reads as unmodulated.
     */
    internal fun modulated(values: Map<String, Double>) { modded = values }

    internal fun lanes(names: List<String>, values: DoubleArray) {
        // Compared first so that unchanged names don't invalidate readers of laneNames.
        if (names != laneNames) laneNames = names
        // The array is stored without copying and isn't snapshot state, so readers only notice it
        // through the frame bump.
        laneValues = values
        frame += 1 // always bump: the matrix has to redraw even when the values are identical
    }

    internal fun reset() {
        laneNames = emptyList(); laneValues = DoubleArray(0); modded = emptyMap()
        fps = 0.0; gpuMs = -1.0; dropped = -1
    }
}

// Modulated keys are channel/slot/key.
fun moddedKey(at: SlotAddress, key: String): String = "${at.channel}/${at.slot}/$key"
