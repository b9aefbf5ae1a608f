/*
 * Holds a token together with a signed pass as one internal value.
 */
package uk.callevo.holly.shell

/**
 * Not a data class, so two instances are equal only when they are the same object.
 */
internal class Stored(val token: String, val signed: SignedPass)
