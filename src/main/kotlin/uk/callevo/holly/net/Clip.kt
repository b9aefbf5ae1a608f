/*
 * Holds a clip; its name and collection are derived from its path.
 */
package uk.callevo.holly.net

data class Clip(val id: String, val path: String, val bytes: Long = 0L) {
    val name: String get() = path.substringAfterLast('/').substringBeforeLast('.')
    /**
     * For "a/b/c.mp4": name "c", collection "a"; with no slash, collection is empty.
     */
    val collection: String get() = path.substringBefore('/', "")
}
