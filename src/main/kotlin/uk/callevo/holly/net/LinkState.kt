package uk.callevo.holly.net

// What is known about the device on the other end of the link. EngineClient holds a StateFlow of
// this, and the HollyApp renders from it.
//
//   build         — the device's build tag.
//   release       — the user-facing version tag, for displays; never gate logic on it.
//   capabilities  — what per-feature gates key on (uk.callevo.holly.net.Capabilities).
//   session       — a counter for connects, so listeners can re-arm what a new handshake clears
//                   without watching the connected flag.
//   lastError     — surfaced in the HollyApp.
data class LinkState(
    val connected: Boolean = false,
    val session: Int = 0,
    val host: String? = null,
    val build: String? = null,
    val release: String? = null,
    val capabilities: Set<String> = emptySet(),
    val lastError: String? = null,
) {
    // True only for a capability the device has announced; with none announced, everything is refused.
    fun can(capability: String): Boolean = capability in capabilities
}
