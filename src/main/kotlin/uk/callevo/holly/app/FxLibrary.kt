/*
 * Builds a fixed catalogue of named looks for each visual effect, keyed by effect name. Each look
 * pairs a map of parameter keys to starting values with an optional list of live routes. The
 * private helpers assemble these looks: look turns key/value pairs into a preset, ramp spreads
 * nine colour channels and a midpoint into gradient keys, and driven attaches routes made by
 * follow, jump or pulse. valuesFor then lays a look's values over the effect's defaults, so a look
 * only has to name the parameters it changes.
 */
package uk.callevo.holly.app

import uk.callevo.holly.engine.paramsForModule

/**
 * Every key inside a list, in its moves and in its routes, starts with that list's effect name and
 * a dot, such as "echo.time" under "echo". Look names repeat across effects ("tunnel", "sepia",
 * "ink", "neon", "wander"), so a look is identified by its effect and its name together. A look
 * may name only a few parameters, or none at all: "jolt" has empty moves, so
 * valuesFor("transform") gives it every default, and its five routes are the only thing that sets
 * it apart. Each list keeps the order it is written in.
 */
val FX_LIBRARY: Map<String, List<FxLibraryPreset>> = mapOf(
    "echo" to listOf(
        look("dub",
            "echo.time" to 0.1875, "echo.feedback" to 0.72,
            "echo.tone" to -0.45, "echo.blend" to 1.0),
        look("march", "echo.time" to 0.0625, "echo.feedback" to 0.82,
            "echo.offsetX" to 0.07, "echo.blend" to 1.0,
            "echo.tone" to 0.4, "echo.boundMode" to 2.0),
        look("tunnel", "echo.time" to 0.25, "echo.feedback" to 0.85,
            "echo.zoom" to 0.78, "echo.blend" to 1.0,
            "echo.tone" to 0.5, "echo.boundMode" to 2.0),
        look("ping", "echo.time" to 0.125, "echo.feedback" to 0.75,
            "echo.offsetX" to 0.14, "echo.pingPong" to 1.0,
            "echo.blend" to 2.0, "echo.boundMode" to 2.0),
        look("spiral", "echo.time" to 0.0625, "echo.feedback" to 0.9,
            "echo.zoom" to 0.9, "echo.rotate" to 15.0,
            "echo.hueShift" to 24.0, "echo.blend" to 1.0, "echo.boundMode" to 2.0),
        look("negative", "echo.time" to 0.25, "echo.feedback" to -0.8,
            "echo.zoom" to 1.06, "echo.blend" to 0.0),
        look("classic", "echo.time" to 0.0, "echo.feedback" to 0.94,
            "echo.rotate" to 0.35, "echo.zoom" to 1.006,
            "echo.hueShift" to 0.6, "echo.tone" to 0.3),
        // hits the echo, then the echo carries it away
        driven(
            look("stabs", "echo.time" to 0.125, "echo.feedback" to 0.8,
                "echo.send" to 0.0, "echo.zoom" to 0.92,
                "echo.blend" to 1.0, "echo.boundMode" to 2.0),
            listOf(pulse("echo.send", on = "beat", depth = 1.0)),
        ),
        // every bar the trail lurches one way, each bar a different way
        driven(
            look("scatter", "echo.time" to 0.125, "echo.feedback" to 0.8,
                "echo.blend" to 1.0, "echo.boundMode" to 2.0),
            listOf(
                jump("echo.offsetX", on = "bar", depth = 0.3),
                jump("echo.offsetY", on = "bar", depth = 0.3),
            ),
        ),
    ),
    "feedback" to listOf(
        look("keyed",
            "feedback.blend" to 3.0, "feedback.amount" to 0.96,
            "feedback.rotate" to -0.04, "feedback.zoom" to 1.021,
            "feedback.hueShift" to 2.35, "feedback.desaturate" to 0.34,
            "feedback.decay" to 0.0, "feedback.lap" to 0.0),
        look("tunnel", "feedback.amount" to 0.96, "feedback.rotate" to 0.0,
            "feedback.zoom" to 1.02, "feedback.hueShift" to 0.0,
            "feedback.desaturate" to 0.0, "feedback.decay" to 0.01),
        look("spiral", "feedback.amount" to 0.95, "feedback.rotate" to 1.2,
            "feedback.zoom" to 1.012, "feedback.hueShift" to 2.0),
        look("negative", "feedback.amount" to -0.93, "feedback.rotate" to 0.2,
            "feedback.zoom" to 1.006, "feedback.hueShift" to 12.0,
            "feedback.desaturate" to 0.0),
        look("steps", "feedback.amount" to 0.85, "feedback.rotate" to 0.0,
            "feedback.zoom" to 1.08, "feedback.hueShift" to 0.0,
            "feedback.desaturate" to 0.1, "feedback.decay" to 0.05,
            "feedback.lap" to 0.25, "feedback.blend" to 1.0),
        driven(
            look("breathe", "feedback.amount" to 0.96, "feedback.rotate" to 0.0,
                "feedback.zoom" to 1.01, "feedback.hueShift" to 1.0),
            listOf(
                follow("feedback.zoom", lane = "lfo0", depth = 0.2),
                follow("feedback.rotate", lane = "lfo1", depth = 0.25),
            ),
        ),
        // the whole image lurches on the beat, a new direction each one
        driven(
            look("jump", "feedback.amount" to 0.95, "feedback.rotate" to 0.1,
                "feedback.zoom" to 1.004),
            listOf(
                jump("feedback.offsetX", on = "beat", depth = 0.35),
                jump("feedback.offsetY", on = "beat", depth = 0.35),
            ),
        ),
    ),
    "displace" to listOf(
        look("haze", "displace.amount" to 0.02, "displace.scale" to 3.0,
            "displace.speed" to 0.3, "displace.type" to 0.0),
        look("water", "displace.amount" to 0.06, "displace.scale" to 5.0,
            "displace.speed" to 0.5, "displace.type" to 2.0),
        look("glass", "displace.amount" to 0.08, "displace.scale" to 10.0,
            "displace.speed" to 0.0, "displace.type" to 3.0,
            "displace.chroma" to 0.4),
        look("ripple", "displace.amount" to 0.03, "displace.scale" to 18.0,
            "displace.speed" to 1.5, "displace.type" to 1.0,
            "displace.chroma" to 0.2),
        driven(
            look("stir", "displace.amount" to 0.04, "displace.scale" to 5.0,
                "displace.speed" to 0.6, "displace.type" to 2.0),
            listOf(follow("displace.amount", lane = "level", depth = 0.5)),
        ),
        driven(
            look("smash", "displace.amount" to 0.1, "displace.scale" to 8.0,
                "displace.speed" to 0.0, "displace.type" to 3.0,
                "displace.chroma" to 0.5),
            listOf(jump("displace.scale", "beat", depth = 0.6)),
        ),
    ),
    "colour" to listOf(
        driven(
            look("level", "colour.brightness" to 0.5, "colour.contrast" to 1.5,
                "colour.saturation" to 0.7),
            listOf(follow("colour.brightness", lane = "level", depth = 0.5)),
        ),
        look("punch", "colour.contrast" to 1.5, "colour.saturation" to 1.4),
        look("mono", "colour.saturation" to 0.0, "colour.contrast" to 1.3),
        look("sepia", "colour.saturation" to 0.25, "colour.contrast" to 1.1,
            "colour.gainR" to 1.2, "colour.gainB" to 0.75),
        look("night", "colour.brightness" to 0.8, "colour.contrast" to 1.2,
            "colour.gainR" to 0.7, "colour.gainG" to 0.9, "colour.gainB" to 1.4),
        // the colour swings round with the bar
        driven(
            look("cycle", "colour.saturation" to 1.3),
            listOf(follow("colour.hue", lane = "barPhase", depth = 1.0)),
        ),
        // flashes with the beat
        driven(
            look("flash", "colour.contrast" to 1.2),
            listOf(pulse("colour.brightness", on = "beat", depth = 0.35)),
        ),
    ),
    "gradient" to listOf(
        ramp("duotone", 0.05, 0.03, 0.22, 0.85, 0.25, 0.45, 1.0, 0.92, 0.62),
        ramp("thermal", 0.05, 0.0, 0.2, 0.9, 0.15, 0.1, 1.0, 0.95, 0.3, mid = 0.45),
        ramp("sepia", 0.08, 0.05, 0.03, 0.55, 0.38, 0.22, 0.98, 0.9, 0.75),
        ramp("ink", 0.02, 0.03, 0.08, 0.15, 0.3, 0.7, 0.95, 0.97, 1.0, mid = 0.6),
        ramp("neon", 0.02, 0.0, 0.08, 0.0, 0.9, 0.85, 1.0, 0.2, 0.85, mid = 0.55),
        // the spectrum slides along the ramp with the bar
        driven(
            ramp("cycle", 0.02, 0.0, 0.08, 0.0, 0.9, 0.85, 1.0, 0.2, 0.85, mid = 0.55),
            listOf(follow("gradient.shift", lane = "barPhase", depth = 0.5)),
        ),
    ),
    "transform" to listOf(
        // a small jump on every beat around an anchor that moves on each onset
        driven(
            FxLibraryPreset(name = "jolt", moves = emptyMap()),
            listOf(
                jump("transform.scale", "beat", 0.026),
                jump("transform.offsetX", "beat", 0.1),
                jump("transform.offsetY", "beat", 0.1),
                jump("transform.anchorX", "onset", 0.5),
                jump("transform.anchorY", "onset", 0.5),
            ),
        ),
        look("zoom in", "transform.scale" to 2.0),
        look("wide", "transform.scale" to 0.5, "transform.boundMode" to 3.0),
        look("tile", "transform.scale" to 0.33, "transform.boundMode" to 0.0),
        // jumps to a new framing on every beat
        driven(
            look("cut", "transform.scale" to 0.5, "transform.boundMode" to 2.0),
            listOf(
                jump("transform.offsetX", "beat", 0.9),
                jump("transform.offsetY", "beat", 0.9),
            ),
        ),
        // rotation sways with an LFO
        driven(
            look("sway", "transform.scale" to 1.15),
            listOf(follow("transform.rotate", "lfo0", depth = 0.06))
        ),
        // scale pumps on the beat
        driven(
            look("pump", "transform.scale" to 1.1),
            listOf(pulse("transform.scale", on = "beat", depth = 0.12))
        ),
    ),
    "mirror" to listOf(
        look("sides", "mirror.mode" to 0.0),
        look("quad", "mirror.mode" to 2.0),
        look("six", "mirror.mode" to 3.0, "mirror.segments" to 6.0),
        look("twelve", "mirror.mode" to 3.0, "mirror.segments" to 12.0,
            "mirror.angle" to 15.0),
        driven(
            look("turn", "mirror.mode" to 3.0, "mirror.segments" to 8.0),
            listOf(follow("mirror.angle", lane = "barPhase",
                depth = 1.0)),
        ),
        // the fold centre jumps every bar
        driven(
            look("wander", "mirror.mode" to 3.0, "mirror.segments" to 6.0),
            listOf(
                jump("mirror.centreX", "bar", depth = 0.3),
                jump("mirror.centreY", "bar", depth = 0.3),
            ),
        ),
    ),
    "rgbshift" to listOf(
        look("subtle", "rgbshift.amount" to 0.004, "rgbshift.mode" to 1.0),
        look("split", "rgbshift.amount" to 0.02, "rgbshift.mode" to 0.0),
        look("lens", "rgbshift.amount" to 0.03, "rgbshift.mode" to 1.0),
        look("glitch", "rgbshift.amount" to 0.06, "rgbshift.mode" to 0.0,
            "rgbshift.angle" to 90.0),
        driven(
            look("orbit", "rgbshift.amount" to 0.02,
                "rgbshift.mode" to 0.0),
            listOf(follow("rgbshift.angle", lane = "lfo0", depth = 1.0)),
        ),
        // the channels split apart on each onset
        driven(
            look("tear", "rgbshift.amount" to 0.002, "rgbshift.mode" to 0.0),
            listOf(pulse("rgbshift.amount", on = "onset", depth = 0.6)),
        ),
    ),
    "threshold" to listOf(
        look("ink", "threshold.mode" to 0.0, "threshold.levels" to 2.0,
            "threshold.softness" to 0.01),
        look("poster", "threshold.mode" to 1.0, "threshold.levels" to 4.0,
            "threshold.softness" to 0.02),
        look("halftone", "threshold.mode" to 2.0, "threshold.levels" to 8.0,
            "threshold.softness" to 0.1),
        look("blueprint",
            "threshold.mode" to 0.0, "threshold.bias" to 0.45,
            "threshold.softness" to 0.05,
            "threshold.colourAR" to 0.02, "threshold.colourAG" to 0.10,
            "threshold.colourAB" to 0.35,
            "threshold.colourBR" to 0.80, "threshold.colourBG" to 0.90,
            "threshold.colourBB" to 1.0),
        driven(
            look("tide", "threshold.mode" to 0.0, "threshold.softness" to 0.03),
            listOf(follow("threshold.bias", lane = "lfo1", depth = 0.3)),
        ),
        // the colours jump every bar
        driven(
            look("neon",
                "threshold.mode" to 0.0, "threshold.bias" to 0.55,
                "threshold.softness" to 0.02,
                "threshold.colourAR" to 0.05, "threshold.colourAG" to 0.00,
                "threshold.colourAB" to 0.10,
                "threshold.colourBR" to 1.0, "threshold.colourBG" to 0.10,
                "threshold.colourBB" to 0.80),
            listOf(
                jump("threshold.colourBG", "bar", depth = 0.6),
                jump("threshold.colourAB", "bar", depth = 0.5),
            ),
        ),
    ),
    "text" to listOf(
        look("title", "text.opacity" to 1.0,
            "text.size" to 0.25, "text.font" to 0.0, "text.invert" to 0.0),
        look("headline", "text.opacity" to 1.0,
            "text.size" to 0.40, "text.font" to 5.0, "text.invert" to 0.0),
        // small, near the bottom of the frame
        look("caption", "text.opacity" to 1.0,
            "text.size" to 0.06, "text.y" to 0.9, "text.font" to 2.0),
        // mixed fonts, inverted
        look("ransom", "text.opacity" to 1.0,
            "text.size" to 0.18, "text.fontChaos" to 1.0,
            "text.invert" to 1.0, "text.seed" to 0.3),
        // the ransom look re-cut on every beat
        driven(
            look("recut", "text.opacity" to 1.0, "text.size" to 0.18,
                "text.fontChaos" to 1.0, "text.invert" to 1.0),
            listOf(jump("text.seed", "beat", depth = 1.0)),
        ),
        // the text size pulses on the beat
        driven(
            look("shout", "text.opacity" to 1.0, "text.size" to 0.20,
                "text.font" to 0.0),
            listOf(pulse("text.size", "beat", depth = 0.2)),
        ),
    ),
    "scope" to listOf(
        look("amber", "scope.hue" to 35.0, "scope.saturation" to 0.8, "scope.decay" to 0.85),
        look("crushed", "scope.crush" to 0.7, "scope.glitch" to 0.35, "scope.split" to 0.4),
        // fold and drift follow the LFOs, the hue jumps every bar
        driven(
            look("wander", "scope.glitch" to 0.3),
            listOf(
                follow("scope.fold", lane = "lfo1", depth = 0.4),
                follow("scope.drift", lane = "lfo0", depth = 0.5),
                jump("scope.hue", "bar", depth = 0.3),
            ),
        ),
        driven(
            look("fault", "scope.glitch" to 0.1),
            listOf(pulse("scope.glitch", on = "onset", depth = 0.7),
                pulse("scope.split", on = "beat", depth = 0.4)),
        ),
        look("bent", "scope.warp" to 0.7, "scope.mix" to 0.3, "scope.glitch" to 0.3),
        look("through", "scope.reveal" to 1.0, "scope.mix" to 1.0,
            "scope.thickness" to 3.5, "scope.decay" to 0.9),
    ),
    "shake" to listOf(
        look("torn", "shake.mode" to 0.0, "shake.shiftX" to 1.0, "shake.shiftY" to 0.8,
            "shake.bend" to 0.2, "shake.step" to 1.0, "shake.speed" to 0.85),
        look("tones", "shake.mode" to 1.0, "shake.shiftY" to 0.7, "shake.shiftX" to 0.2,
            "shake.speed" to 0.8),
        look("kick", "shake.focusX" to 0.05, "shake.focusY" to 0.9,
            "shake.shiftY" to 1.0, "shake.bend" to 0.35, "shake.step" to 0.6,
            "shake.speed" to 0.95),
        look("hats", "shake.focusX" to 0.9, "shake.focusY" to 0.8,
            "shake.shiftX" to 0.6, "shake.shiftY" to 0.4, "shake.speed" to 1.0),
        look("hues", "shake.mode" to 2.0, "shake.shiftY" to 0.6, "shake.shiftX" to 0.3),
        // the focus wanders with an LFO and the shift kicks on onsets
        driven(
            look("roam", "shake.mode" to 1.0, "shake.focusY" to 0.6, "shake.shiftY" to 0.5),
            listOf(follow("shake.focusX", lane = "lfo0", depth = 0.5),
                pulse("shake.shiftY", on = "onset", depth = 0.5)),
        ),
    ),
)

/**
 * The vararg pairs go through toMap, which keeps the pairs in the order written; if a key appears
 * twice, the later value wins. ramp and driven both produce their results through this function:
 * ramp passes ten gradient pairs, and driven copies the result, replacing only its routes. For
 * example, look("mono", "colour.saturation" to 0.0, "colour.contrast" to 1.3) gives a preset with
 * two moves and the routes the preset type starts with. A key that the effect's parameter list
 * does not contain is still stored here, but valuesFor drops it, because valuesFor only walks the
 * keys that paramsForModule returns.
 */
private fun look(name: String, vararg moves: Pair<String, Double>): FxLibraryPreset =
    FxLibraryPreset(name = name, moves = moves.toMap())

/** a three-stop gradient look: colours A, B and C plus the midpoint */
private fun ramp(
    name: String,
    ar: Double, ag: Double, ab: Double,
    br: Double, bg: Double, bb: Double,
    cr: Double, cg: Double, cb: Double,
    mid: Double = 0.5,
): FxLibraryPreset = look(
    name,
    "gradient.colourAR" to ar, "gradient.colourAG" to ag, "gradient.colourAB" to ab,
    "gradient.colourBR" to br, "gradient.colourBG" to bg, "gradient.colourBB" to bb,
    "gradient.colourCR" to cr, "gradient.colourCG" to cg, "gradient.colourCB" to cb,
    "gradient.mid" to mid,
)

/** attach live routes to a preset */
private fun driven(preset: FxLibraryPreset, routes: List<FxRoute>) = preset.copy(routes = routes)

/** a route that follows a modulation lane */
private fun follow(key: String, lane: String, depth: Double) =
    FxRoute(key = key, depth = depth, lane = lane)

/** a random jump on each trigger that HOLDS until the next one instead of gliding home */
private fun jump(key: String, on: String, depth: Double) =
    FxRoute(key = key, depth = depth, lane = "random", trigger = on, mode = "sampleHold")

/** a pulse on each trigger */
private fun pulse(key: String, on: String, depth: Double) =
    FxRoute(key = key, depth = depth, trigger = on)

/** every parameter of the effect, with the preset's move where it has one and the default otherwise */
fun FxLibraryPreset.valuesFor(effect: String): Map<String, Double> =
    paramsForModule(effect).associate { it.key to (moves[it.key] ?: it.default) }
