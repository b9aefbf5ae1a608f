package uk.callevo.holly.shell

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Starts, or attaches to, the holly-engine host process on a local port and
 * pipes its combined stdout/stderr into a log buffer.
 */
class EngineProcess(
    private val repoRoot: File?,
    private val port: Int = 9997,
    private val mediaRoot: String? = null,
    private val presetDir: String? = null,
    private val audio: String? = null,
    private val audioTrimMs: Double? = null,
    // The engine binary bundled with the app, if any.
    private val bundled: File? = null,
) {
    private val lock = Any()

    @Volatile private var process: Process? = null

    /** The engine's output lines. */
    val log = EngineLogBuffer(isOurs = { origin == Origin.SPAWNED })

    /** The engine binary to spawn: an executable build in the working tree wins
     *  over the bundled copy; otherwise the bundled copy, else the tree path
     *  (which then names the missing engine in the error). */
    val binary: File?
        get() {
            val repo = repoRoot?.let { File(it, "engine/host/holly-engine") }
            return when {
                // A tree build is preferred only when it is executable. The bundled binary is
                // returned unchecked, and ensureRunning rejects it if it can't execute.
                repo != null && repo.canExecute() -> repo
                bundled != null -> bundled
                else -> repo
            }
        }

    private var hookInstalled = false

    /** Where the running engine came from. */
    enum class Origin { ATTACHED, SPAWNED }
    @Volatile var origin: Origin? = null
        private set

    /** True when something accepts a connection on the port within 250 ms. */
    fun portBusy(): Boolean =
        try {
            // Any failure, including the 250 ms connect timeout, reads as a free port.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 250); true }
        } catch (_: Exception) { false }

    /** Reuse a responsive engine; launch only when the port is free. */
    fun ensureRunning(): Origin = synchronized(lock) {
        // Anything that accepts a connection counts as the engine; it is attached to, never
        // checked, and nothing is spawned.
        if (portBusy()) return Origin.ATTACHED.also { origin = it }
        val bin = binary
        if (bin == null || !bin.canExecute()) {
            throw IllegalStateException(
                if (repoRoot != null)
                    "no engine at ${bin?.path ?: "engine/host/holly-engine"} - build it with `bun run engine:build`"
                else
                    "this copy of Holly carries no engine - it was packaged without one (make -C engine/host bundle)"
            )
        }
        val r = spawnAndVerify(engineArgs(bin))
        val mine = when (r) {
            Spawn.Ours -> Origin.SPAWNED
            is Spawn.Other -> Origin.ATTACHED // another process holds the port; attach to it
            is Spawn.Failed -> throw IllegalStateException(r.reason)
        }
        origin = mine
        return mine
    }

    private fun engineArgs(bin: File): MutableList<String> = mutableListOf(
        bin.path, "--port", "$port", "--child", "--no-output"
    ).apply {
        mediaRoot?.let { add("--media-root"); add(it) }
        presetDir?.let { add("--presets"); add(it) }
        audio?.let { add("--audio"); add(it) }
        // The audio trim is passed only with an audio device and when non-zero.
        if (audio != null && audioTrimMs != null && audioTrimMs != 0.0) {
            // The Double is rendered by Kotlin, so 12.5 gives "12.5" and 5.0 gives "5.0".
            add("--audio-trim"); add("$audioTrimMs")
        }
    }

    /**
     * Spawn the engine and confirm the port holder is our child. Once the port
     * answers, lsof names the holders: our pid → Ours; someone else → kill ours
     * and report Other. If lsof can't be read, a live child counts as ours.
     */
    internal fun spawnAndVerify(args: List<String>, timeoutMs: Long = 30_000): Spawn {
        installShutdownHook()
        val p = ProcessBuilder(args).also { b ->
            // Run in the repo root when there is one.
            repoRoot?.let { b.directory(it) }
        }.redirectErrorStream(true).start()
        // Set before pumping so stop(), including from the shutdown hook, can reach the child
        // while it starts.
        process = p
        pump(p)
        // stop() may have run while the process was starting.
        if (shuttingDown) { kill(p); return Spawn.Failed("the app is quitting") }

        // Bounded poll: lsof has its own timeout and runs only once the port answers.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (portBusy()) {
                val holders = portHolders()
                when {
                    // When lsof can't be read, a live child is taken as the listener. A dead child
                    // means some other process answers the port.
                    holders == null -> return if (p.isAlive) Spawn.Ours
                        else { process = null; Spawn.Failed("engine exited with ${p.exitValue()} and something else answers on $port") }
                    holders.contains(p.pid()) -> return Spawn.Ours
                    // The listener belongs to another process, so our child is stopped and never
                    // left racing for the port.
                    holders.isNotEmpty() -> { kill(p); process = null; return Spawn.Other(holders) }
                    // No attributable listener yet: keep polling.
                }
            }
            // Checked after the port poll, so a child that bound the port and then exited is still
            // attributed above.
            if (!p.isAlive) {
                // Whatever holds the port now, if anything, is someone else.
                process = null
                val h = portHolders()
                return if (h.isNullOrEmpty())
                    Spawn.Failed("engine exited with ${p.exitValue()} before listening on $port")
                else Spawn.Other(h)
            }
            Thread.sleep(50)
        }
        kill(p); process = null
        // Whole seconds, truncated: 30_000 ms gives "30s", 2_500 ms gives "2s".
        return Spawn.Failed("engine did not listen on $port within ${timeoutMs / 1000}s")
    }

    sealed interface Spawn {
        data object Ours : Spawn
        /** Someone else holds the port; ours was stopped. */
        data class Other(val holders: Set<Long>) : Spawn
        /** The engine could not be brought up; reason says why. */
        data class Failed(val reason: String) : Spawn
    }

    /** pids holding a LISTEN socket on our port; null when lsof can't run or times out. */
    internal fun portHolders(): Set<Long>? {
        // Fixed paths are tried first, then a PATH lookup of "lsof".
        val lsof = listOf("/usr/sbin/lsof", "/usr/bin/lsof").firstOrNull { File(it).canExecute() }
            ?: "lsof"
        val run = try {
            // stderr is discarded so only pid lines reach the parser.
            runCapture(listOf(lsof, "-nP", "-iTCP:$port", "-sTCP:LISTEN", "-t"), timeoutMs = 3_000, mergeErrors = false)
        } catch (_: Exception) { return null }
        if (!run.finished) return null
        // Empty output gives an empty set, meaning no listener yet, which differs from null (lsof
        // unusable). Lines that aren't numbers are skipped.
        return run.out.lineSequence().mapNotNull { it.trim().toLongOrNull() }.toSet()
    }

    /**
     * With no child, an attached engine counts as alive. A spawned engine that was stopped or
     * failed reports false.
     */
    val alive: Boolean get() = process?.isAlive ?: (origin == Origin.ATTACHED) // attached = owned elsewhere
    val pid: Long? get() = process?.pid()

    fun stop() {
        shuttingDown = true
        process?.let { kill(it) }
        process = null
    }

    @Volatile private var shuttingDown = false

    /** Pump output to the console and into the log. */
    private fun pump(p: Process) {
        Thread({
            runCatching {
                p.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> println(line); log.add(line) }
                }
            }
        }, "holly-engine-out").apply { isDaemon = true }.start()
    }

    /** Ask the process to exit; force it after 3 seconds. */
    private fun kill(p: Process) {
        p.destroy()
        // The process gets 3 s to exit on request before it is killed.
        if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
    }

    /** Quitting the shell stops the engine. */
    private fun installShutdownHook() {
        if (hookInstalled) return
        hookInstalled = true
        try {
            Runtime.getRuntime().addShutdownHook(Thread({ stop() }, "holly-engine-stop"))
        } catch (_: IllegalStateException) {
            // The JVM is already shutting down.
        }
    }

}

/** Run a command, collecting its output until it exits or the timeout passes. */
fun runCapture(cmd: List<String>, timeoutMs: Long, mergeErrors: Boolean = true): Captured {
    val pb = ProcessBuilder(cmd)
    if (mergeErrors) pb.redirectErrorStream(true) else pb.redirectError(ProcessBuilder.Redirect.DISCARD)
    val p = pb.start()
    val out = StringBuilder()
    val reader = Thread({
        runCatching {
            p.inputStream.bufferedReader().use { r ->
                val buf = CharArray(4096)
                while (true) {
                    val n = r.read(buf)
                    if (n < 0) break
                    // The buffer is appended here and read on the calling thread, so both sides
                    // lock it.
                    synchronized(out) { out.append(buf, 0, n) }
                }
            }
        }
    }, "holly-capture").apply { isDaemon = true; start() }
    val finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
    if (!finished) {
        p.destroyForcibly()
        p.waitFor(1, TimeUnit.SECONDS)
    }
    // After a timeout the process was force-killed, so the reader gets a shorter wait for the
    // stream to close.
    reader.join(if (finished) 2000L else 500L)
    return Captured(synchronized(out) { out.toString() }, finished)
}
