package uk.callevo.holly.shell

import java.io.File

// Find the Holly repo root (the directory holding engine/host/Makefile).
// Tries, in order:
//   1. -Dholly.repo=/path/to/holly   (explicit)
//   2. the working directory
//   3. the jar/classes location
// For 2 and 3 each parent directory is checked too, up to MAX_DEPTH levels.
private const val MARKER = "engine/host/Makefile"

fun repoRootOrNull(): File? {
    // The explicit path is used only if it holds the marker; otherwise the search below still
    // runs.
    System.getProperty("holly.repo")?.takeIf { it.isNotBlank() }
        ?.let(::File)?.absoluteFile?.takeIf { File(it, MARKER).isFile }?.let { return it }

    val starts = buildSet {
        System.getProperty("user.dir")?.let { add(File(it)) }
        jarDirectory()?.let(::add)
    }
    for (start in starts) {
        var dir: File? = start.absoluteFile
        var up = 0
        // Checks the start directory plus up to MAX_DEPTH parents: up runs 0..6, so seven
        // directories at most.
        while (dir != null && up++ <= MAX_DEPTH) {
            if (File(dir, MARKER).isFile) return dir
            dir = dir.parentFile
        }
    }
    return null
}

private const val MAX_DEPTH = 6

private fun jarDirectory(): File? = runCatching {
    // The directory this class was loaded from: the classes dir itself,
    // or the directory holding the jar.
    val src = object {}.javaClass.protectionDomain?.codeSource?.location ?: return null
    // A jar file resolves to the directory holding it.
    File(src.toURI()).let { if (it.isDirectory) it else it.parentFile }
}.getOrNull()
