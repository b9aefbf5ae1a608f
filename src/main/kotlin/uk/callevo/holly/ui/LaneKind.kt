/*
 * Declares the fixed set of seven lane kinds as one enum.
 */
package uk.callevo.holly.ui

enum class LaneKind { ENERGY, PHASE, TEMPO, GENERATOR, MANUAL, JSPA, OTHER }
