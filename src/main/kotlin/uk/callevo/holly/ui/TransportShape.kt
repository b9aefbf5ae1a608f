/*
 * Names the two icons TransportButton draws, chosen from its playing flag.
 */
package uk.callevo.holly.ui

enum class TransportShape { PLAY, PAUSE }
