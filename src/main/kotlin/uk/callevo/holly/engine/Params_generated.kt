/*
 * Defines the engine's parameter table as plain data, with one EngineParam row per control. Each
 * row holds a per-group number, a group name, a dotted name such as colour.brightness, a label, a
 * range with a default, a curve with two tuning numbers, a flag word and a unit string, and
 * optionally a list of choice labels. The PARAM_IS_ constants are single bits that the flag words
 * add together. ENGINE_PARAMS is built once when the file's top-level values initialise. The three
 * values at the end are derived from it in declaration order: a lookup by key, the ordered group
 * names and a per-group filter. Because listOf gives a read-only list, those derived views match
 * the table as written.
 */
package uk.callevo.holly.engine

/**
 * These flags are single bits, and a row's flag word is their sum, so test one with (flags and
 * PARAM_IS_STEPPED) != 0. Bit 1 is set only in the words 33 and 1057. Those words cover every row
 * that carries an options list, plus mirror.segments and threshold.levels, which are whole-number
 * ranges without labels.
 */
const val PARAM_IS_STEPPED = 1
/**
 * Bit 2 appears only in the word 1058 (1024 + 32 + 2). That word is used on colour.hue,
 * feedback.hueShift, transform.rotate, rgbshift.angle, mirror.angle, scope.hue and echo.hueShift.
 * Each of those ranges spans 360, running either from -180 to 180 or from 0 to 360.
 */
const val PARAM_IS_PERIODIC = 2
/**
 * Every flag word in ENGINE_PARAMS contains bit 32: 33, 1056, 1057 and 1058 all include it. So
 * every listed row has this bit set.
 */
const val PARAM_IS_AUTOMATABLE = 32
/**
 * Bit 1024 is present in 1056, 1057 and 1058 but absent from 33. The 33 rows are the stepped
 * pickers: the bound modes, text.font, scope.window and the mode selectors, so they carry bit 32
 * without this one. 1056 = 1024 + 32 is the common continuous case.
 */
const val PARAM_IS_MODULATABLE = 1024

/**
 * The first number restarts at 0 in each group and is not the list position. For example, feedback
 * runs 0 to 10 and then 13, 12, 14, so never use it to index this list. Where an options list is
 * present, it has one label per whole value from min to max. For instance, scope.window spans 0..4
 * and has five labels, and its default 2.0 lines up with the third label, "4". The ninth argument
 * is nonzero only on SKEW and BI_SKEW rows. The tenth is 1.0 only on feedback.amount,
 * feedback.zoom, echo.feedback and echo.zoom. Every EXP row has a positive lower bound, and 0.25 ×
 * 4 = 1 puts the 1.0 default at the geometric middle.
 */
val ENGINE_PARAMS: List<EngineParam> = listOf(
    EngineParam(0, "colour", "colour.brightness", "Brightness", 0.25, 4.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(1, "colour", "colour.contrast", "Contrast", 0.25, 4.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(2, "colour", "colour.saturation", "Saturation", 0.0, 2.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, "×"),
    EngineParam(3, "colour", "colour.hue", "Hue", -180.0, 180.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1058, "°"),
    EngineParam(4, "colour", "colour.liftR", "Lift R", -0.25, 0.25, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "colour", "colour.liftG", "Lift G", -0.25, 0.25, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "colour", "colour.liftB", "Lift B", -0.25, 0.25, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(7, "colour", "colour.gammaR", "Gamma R", 0.2, 5.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, ""),
    EngineParam(8, "colour", "colour.gammaG", "Gamma G", 0.2, 5.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, ""),
    EngineParam(9, "colour", "colour.gammaB", "Gamma B", 0.2, 5.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, ""),
    EngineParam(10, "colour", "colour.gainR", "Gain R", 0.25, 4.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(11, "colour", "colour.gainG", "Gain G", 0.25, 4.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(12, "colour", "colour.gainB", "Gain B", 0.25, 4.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(0, "feedback", "feedback.amount", "Amount", -0.999, 0.999, 0.0, ParamCurve.BI_EXP_DOWN, 0.0, 1.0, 1056, "%"),
    EngineParam(1, "feedback", "feedback.rotate", "Rotate", -180.0, 180.0, 0.0, ParamCurve.BI_SKEW, 5.0, 0.0, 1056, "°"),
    EngineParam(2, "feedback", "feedback.zoom", "Zoom", 0.25, 1.75, 1.0, ParamCurve.BI_SKEW, 5.0, 1.0, 1056, "×"),
    EngineParam(3, "feedback", "feedback.offsetX", "Offset X", -0.5, 0.5, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1056, ""),
    EngineParam(4, "feedback", "feedback.offsetY", "Offset Y", -0.5, 0.5, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1056, ""),
    EngineParam(5, "feedback", "feedback.anchorX", "Anchor X", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "feedback", "feedback.anchorY", "Anchor Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(7, "feedback", "feedback.boundMode", "Bound", 0.0, 3.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Wrap", "Clamp", "Clear", "Mirror")),
    EngineParam(8, "feedback", "feedback.hueShift", "Hue Shift", -180.0, 180.0, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1058, "°"),
    EngineParam(9, "feedback", "feedback.desaturate", "Desaturate", 0.0, 1.0, 0.0, ParamCurve.SKEW, 3.0, 0.0, 1056, "%"),
    EngineParam(10, "feedback", "feedback.decay", "Decay", 0.0, 1.0, 0.0, ParamCurve.SKEW, 3.0, 0.0, 1056, "%"),
    EngineParam(13, "feedback", "feedback.lap", "Lap", 0.0, 2.0, 0.0, ParamCurve.SKEW, 2.0, 0.0, 1056, " bar"),
    EngineParam(12, "feedback", "feedback.blend", "Blend", 0.0, 5.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1057, "", listOf("Mix", "Lighten", "Screen", "Key", "Darken", "Difference")),
    EngineParam(14, "feedback", "feedback.tone", "Tone", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(0, "transform", "transform.scale", "Scale", 0.1, 10.0, 1.0, ParamCurve.EXP, 0.0, 0.0, 1056, "×"),
    EngineParam(1, "transform", "transform.rotate", "Rotate", -180.0, 180.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1058, "°"),
    EngineParam(2, "transform", "transform.offsetX", "Offset X", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(3, "transform", "transform.offsetY", "Offset Y", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "transform", "transform.anchorX", "Anchor X", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "transform", "transform.anchorY", "Anchor Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "transform", "transform.boundMode", "Bounds", 0.0, 3.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Wrap", "Clamp", "Clear", "Mirror")),
    EngineParam(0, "text", "text.opacity", "Opacity", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(1, "text", "text.size", "Size", 0.02, 0.6, 0.12, ParamCurve.SKEW, 1.6, 0.0, 1056, ""),
    EngineParam(2, "text", "text.y", "Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(3, "text", "text.seed", "Seed", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "text", "text.invert", "Invert", 0.0, 1.0, 0.7, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "text", "text.fontChaos", "Font Chaos", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "text", "text.font", "Font", 0.0, 7.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Blackout", "Grotesque", "Mono", "Slab", "Engraved", "Didone", "Scrawl", "Bookish")),
    EngineParam(0, "rgbshift", "rgbshift.amount", "Amount", 0.0, 0.1, 0.006, ParamCurve.SKEW, 3.0, 0.0, 1056, ""),
    EngineParam(1, "rgbshift", "rgbshift.angle", "Angle", -180.0, 180.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1058, "°"),
    EngineParam(2, "rgbshift", "rgbshift.mode", "Mode", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Linear", "Radial")),
    EngineParam(0, "mirror", "mirror.centreX", "Centre X", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(1, "mirror", "mirror.centreY", "Centre Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(2, "mirror", "mirror.angle", "Angle", -180.0, 180.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1058, "°"),
    EngineParam(3, "mirror", "mirror.segments", "Segments", 2.0, 24.0, 6.0, ParamCurve.LIN, 0.0, 0.0, 1057, ""),
    EngineParam(4, "mirror", "mirror.mode", "Mode", 0.0, 3.0, 3.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Horizontal", "Vertical", "Quad", "Kaleido")),
    EngineParam(0, "threshold", "threshold.levels", "Levels", 2.0, 64.0, 5.0, ParamCurve.SKEW, 2.0, 0.0, 1057, ""),
    EngineParam(1, "threshold", "threshold.bias", "Bias", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(2, "threshold", "threshold.softness", "Softness", 0.0, 0.5, 0.04, ParamCurve.SKEW, 3.0, 0.0, 1056, ""),
    EngineParam(3, "threshold", "threshold.colourAR", "A Red", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "threshold", "threshold.colourAG", "A Green", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "threshold", "threshold.colourAB", "A Blue", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "threshold", "threshold.colourBR", "B Red", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(7, "threshold", "threshold.colourBG", "B Green", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(8, "threshold", "threshold.colourBB", "B Blue", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(9, "threshold", "threshold.mode", "Mode", 0.0, 2.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Threshold", "Posterise", "Halftone")),
    EngineParam(0, "scope", "scope.mix", "Mix", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(1, "scope", "scope.glitch", "Glitch", 0.0, 1.0, 0.2, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(2, "scope", "scope.crush", "Crush", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(3, "scope", "scope.fold", "Fold", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "scope", "scope.split", "Split", 0.0, 1.0, 0.15, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "scope", "scope.thickness", "Thickness", 0.5, 4.0, 1.6, ParamCurve.EXP, 0.0, 0.0, 1056, "px"),
    EngineParam(6, "scope", "scope.decay", "Decay", 0.0, 0.99, 0.75, ParamCurve.LIN, 0.0, 0.0, 1056, "%"),
    EngineParam(7, "scope", "scope.tear", "Tear", 0.0, 1.0, 0.2, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(8, "scope", "scope.drift", "Drift", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(9, "scope", "scope.hue", "Hue", 0.0, 360.0, 140.0, ParamCurve.LIN, 0.0, 0.0, 1058, "°"),
    EngineParam(10, "scope", "scope.saturation", "Saturation", 0.0, 1.0, 0.6, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(11, "scope", "scope.window", "Window", 0.0, 4.0, 2.0, ParamCurve.LIN, 0.0, 0.0, 33, "steps", listOf("1", "2", "4", "8", "16")),
    EngineParam(12, "scope", "scope.warp", "Warp", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(13, "scope", "scope.reveal", "Reveal", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(14, "scope", "scope.mode", "Mode", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("sweep", "scroll")),
    EngineParam(15, "scope", "scope.scatter", "Scatter", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(16, "scope", "scope.disperse", "Disperse", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(17, "scope", "scope.trace", "Trace", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(0, "shake", "shake.mix", "Mix", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(1, "shake", "shake.shiftX", "Shift X", 0.0, 1.0, 0.3, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(2, "shake", "shake.shiftY", "Shift Y", 0.0, 1.0, 0.3, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(3, "shake", "shake.focusX", "Focus X", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "shake", "shake.focusY", "Focus Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "shake", "shake.bend", "Bend", 0.0, 1.0, 0.2, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "shake", "shake.step", "Step", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(7, "shake", "shake.speed", "Speed", 0.0, 1.0, 0.7, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(8, "shake", "shake.mode", "Mode", 0.0, 2.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("rows", "tones", "hues")),
    EngineParam(0, "displace", "displace.amount", "Amount", 0.0, 0.4, 0.0, ParamCurve.SKEW, 2.0, 0.0, 1056, ""),
    EngineParam(1, "displace", "displace.scale", "Scale", 0.5, 64.0, 6.0, ParamCurve.EXP, 0.0, 0.0, 1056, ""),
    EngineParam(2, "displace", "displace.speed", "Speed", 0.0, 8.0, 0.4, ParamCurve.SKEW, 2.5, 0.0, 1056, ""),
    EngineParam(3, "displace", "displace.chroma", "Chroma", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "displace", "displace.type", "Type", 0.0, 3.0, 2.0, ParamCurve.LIN, 0.0, 0.0, 1057, "", listOf("Value", "Simplex", "Curl", "Blocks")),
    EngineParam(0, "gradient", "gradient.amount", "Amount", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(1, "gradient", "gradient.shift", "Shift", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(2, "gradient", "gradient.mid", "Mid", 0.05, 0.95, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(3, "gradient", "gradient.colourAR", "Dark Red", 0.0, 1.0, 0.05, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(4, "gradient", "gradient.colourAG", "Dark Green", 0.0, 1.0, 0.03, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(5, "gradient", "gradient.colourAB", "Dark Blue", 0.0, 1.0, 0.22, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(6, "gradient", "gradient.colourBR", "Middle Red", 0.0, 1.0, 0.85, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(7, "gradient", "gradient.colourBG", "Middle Green", 0.0, 1.0, 0.25, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(8, "gradient", "gradient.colourBB", "Middle Blue", 0.0, 1.0, 0.45, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(9, "gradient", "gradient.colourCR", "Light Red", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(10, "gradient", "gradient.colourCG", "Light Green", 0.0, 1.0, 0.92, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(11, "gradient", "gradient.colourCB", "Light Blue", 0.0, 1.0, 0.62, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(0, "lut", "lut.amount", "Amount", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(0, "echo", "echo.feedback", "Feedback", -0.999, 0.999, 0.0, ParamCurve.BI_EXP_DOWN, 0.0, 1.0, 1056, "%"),
    EngineParam(1, "echo", "echo.send", "Send", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, "%"),
    EngineParam(2, "echo", "echo.level", "Level", 0.0, 1.0, 1.0, ParamCurve.LIN, 0.0, 0.0, 1056, "%"),
    EngineParam(3, "echo", "echo.rotate", "Rotate", -180.0, 180.0, 0.0, ParamCurve.BI_SKEW, 5.0, 0.0, 1056, "°"),
    EngineParam(4, "echo", "echo.zoom", "Zoom", 0.25, 1.75, 1.0, ParamCurve.BI_SKEW, 5.0, 1.0, 1056, "×"),
    EngineParam(5, "echo", "echo.offsetX", "Offset X", -0.5, 0.5, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1056, ""),
    EngineParam(6, "echo", "echo.offsetY", "Offset Y", -0.5, 0.5, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1056, ""),
    EngineParam(7, "echo", "echo.anchorX", "Anchor X", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(8, "echo", "echo.anchorY", "Anchor Y", 0.0, 1.0, 0.5, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(9, "echo", "echo.hueShift", "Hue Shift", -180.0, 180.0, 0.0, ParamCurve.BI_SKEW, 4.0, 0.0, 1058, "°"),
    EngineParam(10, "echo", "echo.desaturate", "Desaturate", 0.0, 1.0, 0.0, ParamCurve.SKEW, 3.0, 0.0, 1056, "%"),
    EngineParam(11, "echo", "echo.tone", "Soft · Sharp", -1.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1056, ""),
    EngineParam(12, "echo", "echo.time", "Time", 0.0, 2.0, 0.0, ParamCurve.SKEW, 2.0, 0.0, 1056, " bar"),
    EngineParam(13, "echo", "echo.boundMode", "Bound", 0.0, 3.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 33, "", listOf("Wrap", "Clamp", "Clear", "Mirror")),
    EngineParam(14, "echo", "echo.blend", "Blend", 0.0, 5.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1057, "", listOf("Mix", "Lighten", "Screen", "Key", "Darken", "Difference")),
    EngineParam(15, "echo", "echo.pingPong", "Ping", 0.0, 2.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1057, "", listOf("Off", "Mirror", "Cross")),
    EngineParam(16, "echo", "echo.freeze", "Freeze", 0.0, 1.0, 0.0, ParamCurve.LIN, 0.0, 0.0, 1057, "", listOf("Off", "On")),
)

/**
 * Looks up a row by its key, and Map.get returns null for an unknown key rather than throwing.
 * associateBy keeps the last row when two share a key, so a duplicate added to the table would
 * silently hide the earlier row; the dotted names listed above are all distinct. This value must
 * stay below ENGINE_PARAMS, because Kotlin initialises top-level properties in declaration order
 * and would otherwise read an uninitialised list.
 */
val PARAM_BY_KEY: Map<String, EngineParam> = ENGINE_PARAMS.associateBy { it.key }
/**
 * Holds each group name once, in order of first appearance. With the rows as listed, that gives 13
 * groups, starting at colour and ending at echo with lut as the one-row group before it. Moving
 * rows in ENGINE_PARAMS changes this order. Rows of one group split around another group would
 * still produce only one entry.
 */
val PARAM_MODULES: List<String> = ENGINE_PARAMS.map { it.module }.distinct()
/**
 * Scans the whole table on each call and returns a new list in table order, not sorted by the row
 * numbers. For example, feedback comes back as 0 to 10, then 13, 12, 14. Matching is exact and
 * case-sensitive, so an unknown or misspelled group such as "Colour" gives an empty list rather
 * than an error. Callers that query often may want to reuse the result, since nothing here caches
 * it.
 */
fun paramsForModule(module: String): List<EngineParam> = ENGINE_PARAMS.filter { it.module == module }
