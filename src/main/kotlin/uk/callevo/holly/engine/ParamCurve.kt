package uk.callevo.holly.engine

/** Mapping curve. */
enum class ParamCurve { LIN, EXP, SKEW, BI_SKEW, EXP_DOWN, BI_EXP_DOWN }
