package uk.callevo.holly.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The shape of a room advertisement, and the checks a received one has to
 * pass before it is believed.
 */
data class RoomBeacon(val room: String, val id: String, val engine: Int) {
    companion object {
        /** Port of the room beacon. */
        const val PORT = 9994
        const val VERSION = 1

        /**
         * Anything bigger than this is thrown away before a JSON parse ever
         * looks at it.
         */
        const val MAX_BYTES = 1024

        /** Longest room name kept by [cleanName]. */
        const val MAX_NAME = 40

        /** Accepted range for the engine and page ports. */
        private val PORTS = 1024..65535

        private const val MAX_ID = 64

        const val EVERY_MS = 2_000L

        /**
         * Null for anything that is not, plausibly, an engine in a room.
         *
         * Only the first [length] bytes are decoded, so [bytes] can be a
         * larger receive buffer.
         */
        fun parse(bytes: ByteArray, length: Int = bytes.size): RoomBeacon? {
            // Two bytes is the smallest possible object, "{}". A length past the buffer end is
            // rejected here, before any decode runs.
            val real = length >= 2
            val sized = length <= MAX_BYTES
            val arrived = length <= bytes.size
            if (!(real && sized && arrived)) return null
            val o = runCatching {
                // A strict decode throws on malformed UTF-8. runCatching turns that, and any parse
                // error, into null.
                Json.parseToJsonElement(bytes.decodeToString(0, length, true)) as? JsonObject
            }.getOrNull() ?: return null
            if (o.int("jspa") != VERSION) return null
            val id = o.str("id")?.takeIf { it.isNotBlank() && it.length <= MAX_ID } ?: return null
            val room = o.str("room") ?: return null
            val engine = o.int("engine")?.takeIf { it in PORTS } ?: return null
            // The page port is checked but not kept. A beacon without a valid page is still
            // refused.
            o.int("page")?.takeIf { it in PORTS } ?: return null
            // The name is cleaned only after every check passes. A name made only of control
            // characters becomes an empty name, not a rejection.
            return RoomBeacon(cleanName(room), id, engine)
        }

        /**
         * Replaces control characters and line/paragraph separators with
         * spaces, then trims the result to at most [MAX_NAME] characters.
         */
        fun cleanName(raw: String): String =
            raw.map { if (it.isISOControl() || it == '\u2028' || it == '\u2029') ' ' else it }
                .joinToString("").trim().take(MAX_NAME).trim()

        /**
         * Only JSON strings count, and only unquoted numbers count, so "engine":"9000" is
         * rejected.
         */
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
    }
}
