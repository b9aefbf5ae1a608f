@file:JvmName("AudioFlagKt")

package uk.callevo.holly.app

private val ENDPOINT = Regex("(ws://)?[A-Za-z0-9][A-Za-z0-9._-]*(:\\d{1,5})?")

/** Resolve the audio flag from a stored endpoint: empty or `auto` gives `auto`, `off` gives null,
 *  a valid endpoint is kept, anything else falls back to `auto`. */
fun audioFlagFor(stored: String?): String? {
    val v = stored?.trim().orEmpty()
    return when {
        v.isEmpty() || v == "auto" -> "auto"
        v == "off" -> null
        else -> if (v.matches(ENDPOINT)) v else "auto"
    }
}
