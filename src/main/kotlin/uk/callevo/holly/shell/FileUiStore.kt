package uk.callevo.holly.shell

import uk.callevo.holly.app.UiStore
import java.io.File
import java.util.Properties

/**
 * File-backed persistence (desktop / CLI). Holly, native, must still remember the screen the
 * way it was left: keys in a plain Properties file in the user's home directory.
 * Best-effort by design - any I/O error is swallowed so a read-only home directory degrades
 * to memory rather than breaking the app; this never throws.
 *
 * Writes are atomic-replace (write to .tmp, then rename over), so a crash mid-save keeps the last
 * good file intact.
 */
class FileUiStore(private val file: File = defaultFile()) : UiStore {
    private val props = Properties()

    init {
        // A missing or unreadable file leaves props empty, so every get returns null until
        // something is put.
        runCatching { if (file.isFile) file.inputStream().use { props.load(it) } }
    }

    override fun get(key: String): String? = synchronized(props) { props.getProperty(key) }

    override fun put(key: String, value: String) {
        synchronized(props) {
            // The lock also covers the compare-and-write below, so two callers can't interleave
            // between the check and the save.
            if (props.getProperty(key) == value) return          // nothing changed, not even the file
            props.setProperty(key, value)
            runCatching {
                file.parentFile?.mkdirs()
                val tmp = File(file.path + ".tmp")
                // store writes the whole map, so the temp file holds every key, not just the one
                // changed.
                tmp.outputStream().use { props.store(it, "Holly - how this machine's screen and rig were left") }
                // Some platforms won't rename over an existing file; deleting it and renaming
                // again covers that.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            }
        }
    }

    companion object {
        fun defaultFile(): File = File(System.getProperty("user.home"), ".northwind/holly/ui.properties")
    }
}
