/*
 * Holds one module-internal string constant, "off", named EFFECT_OFF.
 */
package uk.callevo.holly.net

internal const val EFFECT_OFF = "off"
