/*
 * Holds a colour as hue, saturation and value components.
 */
package uk.callevo.holly.ui

 data class Hsv(val h: Double, val s: Double, val v: Double)
