package uk.callevo.holly.shell

/**
 * This machine's local answer to "does Holly know it's me, and what may she do here?" -
 * the client-side reading of a pass: who it was issued to, for which app, and the feature
 * scopes it carries.
 */
data class Pass(
    val user: String,
    val name: String?,
    val email: String?,
    val app: String,
    val features: Set<String>,
    val issuedAt: String,
) {
    /**
     * Exact, case-sensitive match only; an empty feature set grants nothing.
     */
    fun has(feature: String): Boolean = feature in features
}
