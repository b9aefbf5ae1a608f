package uk.callevo.holly.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import uk.callevo.holly.engine.EngineParam

/** Per-channel colour keys end in exactly one of R/G/B. */
private val KEY_RGB = Regex("""^(.+)([RGB])$""")

/** A module's param *names* also end in a channel axis ("Colour R"/"Colour G"/"Colour B",
 *  "Emitter Colour Red"/…), which [sharedRgbName] checks against the param's position in
 *  the triple, after the common name. */
private val NAME_RGB = Regex("""^(.+?)\s+(R|G|B|Red|Green|Blue)$""")

private val AXIS = mapOf("R" to 0, "Red" to 0, "G" to 1, "Green" to 1, "B" to 2, "Blue" to 2)

/** The channel name a wheel relabels itself with — `"Colour"` for
 *  `["Colour R","Colour G","Colour B"]` — or null when [r],[g],[b] aren't a genuine
 *  triple. Genuine means: each name ends in its own channel's axis letter and the base
 *  name agrees across all three. */
fun sharedRgbName(r: EngineParam, g: EngineParam, b: EngineParam): String? {
    // The return null exits sharedRgbName itself, so a single non-matching name rejects the whole
    // triple.
    val matches = listOf(r, g, b).map { NAME_RGB.find(it.name) ?: return null }
    val letterSaysSo = matches.mapIndexed { i, m -> AXIS[m.groupValues[2]] == i }
    if (!letterSaysSo.all { it }) return null
    val bases = matches.map { it.groupValues[1] }
    return if (bases.distinct().size == 1) bases[0] else null
}

/** Partition [dials] into RGB triples and the loose rest.
 *  A triple is a run of R/G/B keys whose ids are consecutive in R,G,B order, with the same
 *  module/min/max/curve/shape/centre/unit/flags (defaults may differ), whose names pass
 *  [sharedRgbName]. */
fun splitTriples(dials: List<EngineParam>): Pair<List<ParamTriple>, List<EngineParam>> {
    val byKey = dials.associateBy { it.key }
    val taken = mutableSetOf<String>()
    val triples = mutableListOf<ParamTriple>()
    for (r in dials) {
        val m = KEY_RGB.find(r.key) ?: continue
        // Starting only from R keys finds each triple once.
        if (m.groupValues[2] != "R") continue
        val base = m.groupValues[1]
        val g = byKey[base + "G"] ?: continue
        val b = byKey[base + "B"] ?: continue
        if (g.id == r.id + 1 && b.id == r.id + 2 &&
            sameShapeAnyDefault(r, g) && sameShapeAnyDefault(r, b)) {
            val name = sharedRgbName(r, g, b) ?: continue
            triples += ParamTriple(r, g, b, name, base)
            taken += listOf(r.key, g.key, b.key)
        }
    }
    // Loose params keep their input order.
    return triples to dials.filterNot { it.key in taken }
}

private fun sameShapeAnyDefault(a: EngineParam, b: EngineParam): Boolean =
    a.module == b.module && a.min == b.min && a.max == b.max && a.curve == b.curve &&
    a.shape == b.shape && a.centre == b.centre && a.unit == b.unit && a.flags == b.flags

// ── wheel geometry ────────────────────────────────────────────────────────────────────────

// The three vertices sit at 0°/120°/240° on the wheel; unit vectors with "up" as –y.
private val UX = DoubleArray(3) { sin(2 * PI * it / 3) }
private val UY = DoubleArray(3) { -cos(2 * PI * it / 3) }

/** Analyse travels into the wheel's coordinates. The master axis is the *shared* part
 *  (the mean); x/y is what's left — per-channel differences that sum to zero, so a grey
 *  sits dead centre. */
fun wheelFromTravels(tR: Double, tG: Double, tB: Double): WheelPoint {
    val master = (tR + tG + tB) / 3
    val d = doubleArrayOf(tR - master, tG - master, tB - master)
    return WheelPoint(
        master,
        d[0] * UX[0] + d[1] * UX[1] + d[2] * UX[2],
        d[0] * UY[0] + d[1] * UY[1] + d[2] * UY[2],
    )
}

/** Recombine wheel coordinates into travels, each clamped to its own 0–1. */
fun travelsFromWheel(w: WheelPoint): DoubleArray = DoubleArray(3) { i ->
    clamp01(w.master + (2.0 / 3.0) * (w.x * UX[i] + w.y * UY[i]))
}

/** Apply only a master change to travels: every channel shifts equally (clipped). */
fun travelsWithMaster(tR: Double, tG: Double, tB: Double, master: Double): DoubleArray {
    // Clamping can leave the new mean short of master.
    val delta = master - (tR + tG + tB) / 3
    return doubleArrayOf(clamp01(tR + delta),
        clamp01(tG + delta), clamp01(tB + delta))
}

/** How far from the master axis a direction can go before some channel clips: the largest
 *  r, capped at 1, with master ± (2/3)r·cos(θ_k−φ) inside 0–1 for every vertex. Never
 *  negative. */
fun gamutRadius(master: Double, deg: Double): Double {
    var r = 1.0
    for (k in 0..5) {
        val c = cos((deg - k * 60.0) * PI / 180)   // cos(θ_k − φ)
        // A channel that doesn't move toward this bound sets no limit, and skipping it also avoids
        // dividing by zero.
        if (c <= 1e-9) continue
        // Even k are the channel vertices (0°/120°/240°), where that channel rises toward 1. Odd k
        // point opposite one, where that channel falls toward 0. Example: master 0.5 at 0° gives r
        // = 1.5·0.5/1 = 0.75.
        val head = if (k % 2 == 0) 1 - master else master
        r = minOf(r, 1.5 * head / c)
    }
    // A master outside 0–1 makes head negative.
    return r.coerceAtLeast(0.0)
}
