package uk.callevo.holly.shell

import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Apply the update in place: prepare it with the bundled script, then hand the swap
 * to a detached run of that script, which waits for this process to quit.
 */
class DesktopUpdater(
    private val base: String = System.getenv("HOLLY_RELEASE_BASE")
        ?.takeIf { it.isNotBlank() }
        ?: "https://releases.example",
    override val installed: Int? = 6,
    private val appDir: File? = installedAppDir(),
    private val resourcesDir: File? = System.getProperty("compose.application.resources.dir")?.let(::File),
    /** Run to completion and hand back the exit code and what was printed; the prepare uses it. */
    private val await: (List<String>) -> Pair<Int, String> = ::runToEnd,
    /** Launch and walk away; the swap must outlive this process. */
    private val detach: (List<String>) -> Unit = ::runDetached,
) : AppUpdater {
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    override val asset = Releases.assetFor(
        System.getProperty("os.name").orEmpty(),
        System.getProperty("os.arch").orEmpty(),
    )

    var quit: (() -> Unit)? = null

    // Mirrors the two early returns in applyOnce.
    override val canApply: Boolean
        get() = appDir != null && script()?.isFile == true

    @Volatile
    override var applying = false
        private set

    override suspend fun check(): Releases.State = withContext(Dispatchers.IO) {
        runCatching {
            // A non-2xx status returns Failed straight out of withContext, so the fold below only
            // ever sees a 2xx body or a thrown error.
            http.send(
                HttpRequest.newBuilder(URI("${base.trimEnd('/')}/dist"))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            ).also { if (it.statusCode() !in 200..299) return@withContext Releases.State.Failed("the site answered ${it.statusCode()}") }.body()
        }.fold(
            onSuccess = { body ->
                Releases.decide(
                    installed = installed,
                    manifest = Releases.parse(body),
                    platform = asset,
                )
            },
            onFailure = { Releases.State.Failed(it.message ?: "the site could not be reached") },
        )
    }

    override suspend fun apply(update: Releases.State.Available): String? {
        // A second call while one is running gets a message instead of starting another prepare.
        if (applying) return "an update is already under way"
        applying = true
        return try {
            applyOnce(update)
        } finally {
            // Cleared on success, failure and cancellation alike, so a later apply can run.
            applying = false
        }
    }

    private suspend fun applyOnce(update: Releases.State.Available): String? =
        withContext(Dispatchers.IO) {
            val dir = appDir?.absoluteFile
                ?: return@withContext "this is a checkout, not an installed app - `git pull` and rebuild"
            val script = script()
                ?.takeIf { it.isFile }
                ?: return@withContext "this build carries no updater - download it from releases.example instead"
            if (!script.canExecute()) script.setExecutable(true)

            val pid = ProcessHandle.current().pid().toString()
            // The stage sits beside the install rather than inside it, and is named with this
            // process's pid, the same pid the swap is told to wait on.
            val stage = File(dir.parentFile, ".holly-update.$pid").path
            val sh = listOf("/bin/bash", script.absolutePath)
            runCatching {
                val (code, said) = await(
                    sh + listOf(
                        "--prepare",
                        "--stage", stage,
                        "--url", "${base.trimEnd('/')}/dist/${update.file}",
                        "--sha256", update.sha256,
                    ),
                )
                if (code != 0) {
                    reason(said)
                } else {
                    try {
                        detach(
                            sh + listOf(
                                "--swap",
                                "--stage", stage,
                                "--app", dir.path,
                                "--pid", pid,
                                "--relaunch",
                            ),
                        )
                    } catch (e: Exception) {
                        // A stage that no swap will ever consume is removed before the failure is
                        // rethrown, and getOrElse turns it into the returned message.
                        File(stage).deleteRecursively()
                        throw e
                    }
                    // The swap waits for this process to exit.
                    quit?.invoke()
                    // Null means the swap was launched; the quit request above is what lets it
                    // proceed.
                    null
                }
            }.getOrElse { it.message ?: "the updater would not start" }
        }

    private fun script(): File? = resourcesDir?.let { File(it, "update.sh") }

    companion object {
        /** The last failure line the updater printed, else its last line, else a default. */
        fun reason(output: String): String =
            output.replace(ANSI, "")
                .lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .let { lines -> lines.lastOrNull { it.startsWith("✗") } ?: lines.lastOrNull() }
                ?.removePrefix("✗")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "the update could not be prepared"

        /**
         * The installed bundle holding this process, or null when running straight out of the
         * build: the enclosing `.app`, or the image a `runtime` directory sits two levels inside.
         */
        fun installedAppDir(home: File? = System.getProperty("java.home")?.let(::File)): File? {
            if (home == null) return null
            // Every ancestor is searched, so a java.home deep inside a bundle, such as
            // Holly.app/Contents/runtime/Contents/Home, yields Holly.app.
            generateSequence(home) { it.parentFile }
                .firstOrNull { it.name.endsWith(".app") }
                ?.let { return it }
            // For example, java.home /opt/holly/lib/runtime gives /opt/holly, accepted only if it
            // holds both bin and lib.
            if (home.name != "runtime") return null
            val root = home.parentFile?.parentFile ?: return null
            return root.takeIf { File(it, "bin").isDirectory && File(it, "lib").isDirectory }
        }

        /**
         * Strips colour codes such as ESC[1;31m so the failure marker starts the trimmed line.
         */
        private val ANSI = Regex("\u001B\\[[0-9;]*m")
    }
}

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
