package uk.callevo.holly.net

data class FoundRoom(
    val id: String,
    val name: String,
    val address: String,
    val engine: Int,
) {
    /**
     * Recomputed on every read: address "host" with engine 9000 gives "host:9000".
     */
    val engineAddress get() = "$address:$engine"

    /** The name to show, or the address when the name is blank. */
    val shown get() = name.ifBlank { "a room at $address" }
}
