/*
 * Writes values through one FileUiStore and reads them through a new one on the same file, in a
 * folder that does not exist yet. A missing key gives null, or the flag's default. No ".tmp" file
 * may be left after writing.
 */
package uk.callevo.holly.shell

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileUiStoreTest {
    @Test
    fun valuesSurviveARestart() {
        val file = Files.createTempDirectory("holly").resolve("deep/ui.properties").toFile()
        val store = FileUiStore(file)
        assertNull(store["zoom"])
        store.put("zoom", "1.25")
        store.putFlag("library", false)
        val again = FileUiStore(file)
        assertEquals("1.25", again["zoom"])
        assertFalse(again.flag("library", true))
        assertTrue(again.flag("missing", true))
        assertFalse(file.resolveSibling("ui.properties.tmp").exists())
    }
}
