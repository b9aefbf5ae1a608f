package uk.callevo.holly.ui

// A modulation source; its `id` is derived from mode, lane, trigger and jspa.
data class ModSource(
    val lane: String?,
    val trigger: String?,
    val mode: String,
    val label: String,
    val jspa: String? = null,
    val name: String = "",
) {
    /**
     * Declared in the body, so id is computed on each read and left out of equals, hashCode and
     * copy.
     */
    val id: String get() = sourceId(mode, lane, trigger, jspa)
}
