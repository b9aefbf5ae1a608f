package uk.callevo.holly.app

/** Tiny persistence seam for a few UI settings, as a flat string map. */
interface UiStore {
    operator fun get(key: String): String?
    fun put(key: String, value: String)

    /** Booleans stored as "0"/"1" so every backend stays a flat string map. */
    fun flag(key: String, default: Boolean): Boolean = get(key)?.let { it == "1" } ?: default
    /**
     * Writes only "0" or "1". flag reads any other stored value, such as "true", as false; only a
     * missing key gives the default.
     */
    fun putFlag(key: String, on: Boolean) = put(key, if (on) "1" else "0")

    companion object {
        /** An in-memory store. */
        fun memory(): UiStore = object : UiStore {
            private val map = mutableMapOf<String, String>()
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String) {
                map[key] = value
            }
        }
    }
}
