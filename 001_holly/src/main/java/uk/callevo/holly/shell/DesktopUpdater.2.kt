package uk.callevo.holly.shell

import java.io.InputStreamReader

/** Runs [command], returning its exit code and combined stdout+stderr once it finishes. */
internal fun runToEnd(command: List<String>): Pair<Int, String> {
    val process =
        ProcessBuilder(command).redirectErrorStream(true).start()
    // The output is read to the end before waiting, so a child that fills the pipe buffer cannot
    // block forever with nobody draining it.
    val said = InputStreamReader(process.inputStream, Charsets.UTF_8).buffered().readText()
    return process.waitFor() to said
}

/** Starts [command] without waiting and without reading its output, which is discarded. */
internal fun runDetached(command: List<String>) {
    ProcessBuilder(command).withoutLauncherMark()
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectErrorStream(true)
        .start()
}

/** Removes jpackage's `_JPACKAGE_LAUNCHER` variable from the environment the child will inherit. */
fun ProcessBuilder.withoutLauncherMark(): ProcessBuilder =
    apply { environment().remove("_JPACKAGE_LAUNCHER") }
