package uk.callevo.holly.engine

/** [flags] bit values. */
const val EPF_STEPPED = 1 shl 0
const val EPF_PERIODIC = 1 shl 1
const val EPF_MODULATABLE = 1 shl 10

/**
 * Descriptor snapshot of a registry parameter. All conversions use the
 * shared curve primitives in ParamMath.kt so display / automation / drag
 * mapping agree for any curve shape.
 */
class EngineParam(
    val id: Int,
    val module: String,
    val key: String,
    val name: String,
    val min: Double,
    val max: Double,
    val default: Double,
    val curve: ParamCurve,
    val shape: Double,
    val centre: Double,
    val flags: Int,
    val unit: String,
    /** STEPPED labels by raw index; null → plain integer steps. */
    val labels: List<String>? = null,
) {
    /**
     * Infix `and` binds tighter than `!=`, so each flag test reads as (flags and bit) != 0; the
     * same holds for the two lines below.
     */
    val stepped get() = flags and EPF_STEPPED != 0
    val periodic get() = flags and EPF_PERIODIC != 0
    val modulatable get() = flags and EPF_MODULATABLE != 0
}
