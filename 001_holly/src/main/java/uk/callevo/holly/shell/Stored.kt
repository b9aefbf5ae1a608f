package uk.callevo.holly.shell

/**
 * Holds a token together with its signed pass.
 */
private class Stored(val token: String, val signed: SignedPass)
