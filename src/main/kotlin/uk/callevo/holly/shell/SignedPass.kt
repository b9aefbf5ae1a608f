package uk.callevo.holly.shell

/** A pass together with its signature. */
data class SignedPass(val pass: String, val sig: String)
