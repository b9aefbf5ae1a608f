package uk.callevo.holly.shell

/** A sign-in code and the URL where it is entered. */
data class SignIn(val code: String, val url: String)
