// Stands in for the holly-engine host (not part of this project): a websocket server on
// ws://127.0.0.1:PORT/ speaking the engine protocol (see ENGINE-PROTOCOL.md), started by
// engine/host/holly-engine or in-process with [startEngine].
package stubs.engine

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Starts the stand-in engine on 127.0.0.1:[port] and returns at once; close() stops it.
 * [mediaRoot] is where clips are listed from, [presets] the folder of saved scenes (with chains/
 * for looks and luts/ for LUTs); either may be null, which leaves that library empty.
 */
fun startEngine(
    port: Int,
    mediaRoot: File? = null,
    presets: File? = null,
    audio: String? = null,
    audioTrimMs: Double = 0.0,
): AutoCloseable {
    val engine = Engine(mediaRoot, presets, audio, audioTrimMs)
    val clock = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/") {
                val peer = Peer(Channel(Channel.UNLIMITED))
                engine.join(peer)
                val writer = launch {
                    for (f in peer.out) {
                        send(f)
                        if (f is Frame.Binary) peer.pending.decrementAndGet()
                    }
                }
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val m = runCatching { Json.parseToJsonElement(frame.readText()) as? JsonObject }.getOrNull()
                        when {
                            m == null -> peer.send(event("error") { put("what", "badJson"); put("detail", "not a JSON object") })
                            m.str("event") == "setMirror" -> setMirror(peer, engine, m)
                            else -> engine.handle(peer, m)
                        }
                    }
                } finally {
                    engine.leave(peer)
                    synchronized(peer) { peer.mirrors.values.forEach { it.cancel() } }
                    writer.cancel()
                }
            }
        }
    }.start(wait = false)

    // The frame loop at 60 Hz: the clock moves on each frame; telemetry goes out every sixth.
    clock.launch {
        val period = 1_000_000_000L / 60
        var next = System.nanoTime()
        var last = next
        var n = 0L
        val recent = ArrayDeque<Long>()
        while (isActive) {
            val now = System.nanoTime()
            engine.tick((now - last) / 1e9, now - next > period / 2)
            last = now
            recent.addLast(now)
            while (recent.first() < now - 1_000_000_000L) recent.removeFirst()
            if (++n % 6 == 0L) engine.broadcastTelemetry(recent.size.toDouble())
            next += period
            if (next < now) next = now
            delay(((next - System.nanoTime()) / 1_000_000).coerceAtLeast(1))
        }
    }
    // The audio link: the linked JSPA is asked for its state ten times a second while it answers,
    // four times a second while it doesn't.
    clock.launch(Dispatchers.IO) {
        while (isActive) {
            engine.pollJspa()
            delay(if (engine.linked()) 100 else 250)
        }
    }
    println("holly-engine stand-in: listening on ws://127.0.0.1:$port/ (media ${mediaRoot ?: "none"}, presets ${presets ?: "none"})")
    return AutoCloseable {
        clock.cancel()
        server.stop(200, 1_000)
    }
}

/** setMirror starts, restarts or stops one of this client's streams (0 = master, channel + 1). */
private fun io.ktor.server.websocket.DefaultWebSocketServerSession.setMirror(peer: Peer, engine: Engine, m: JsonObject) {
    // A channel's stream is its number + 1; the master chain's own number names the master too.
    val channel = m.atChannel()
    if (channel != null && channel !in 0 until CHAINS) {
        peer.send(event("error") { put("what", "setMirror"); put("detail", "no channel $channel") })
        return
    }
    val stream = channel?.let { it + 1 } ?: 0
    val fps = (m.int("fps") ?: 30).coerceIn(1, 60)
    val width = ((m.int("width") ?: 640).coerceIn(16, 1920)) and 1.inv()
    val height = (width * 9 / 16).coerceAtLeast(2) and 1.inv()
    synchronized(peer) {
        peer.mirrors.remove(stream)?.cancel()
        if (m.bool("enabled") != true) return
        peer.mirrors[stream] = launch {
            var made: Pair<Int, ByteArray>? = null
            val period = 1_000_000_000L / fps
            var next = System.nanoTime()
            while (isActive) {
                val rgb = engine.mirrorColour(stream)
                val image = made?.takeIf { it.first == rgb }?.second ?: jpeg(rgb, width, height).also { made = rgb to it }
                val counter = synchronized(peer) { ((peer.counters[stream] ?: 0L) + 1 and 0xFFFFFFFFL).also { peer.counters[stream] = it } }
                // A client that can't keep up misses frames, which its counter shows as gaps.
                if (peer.pending.get() < 4) {
                    peer.pending.incrementAndGet()
                    peer.out.trySend(Frame.Binary(true, mirrorFrame(stream, counter, width, height, image)))
                }
                next += period
                delay(((next - System.nanoTime()) / 1_000_000).coerceAtLeast(1))
            }
        }
    }
}

/** `holly-engine --port N --child --no-output [--media-root DIR] [--presets DIR] [--audio EP] [--audio-trim MS]` */
fun main(args: Array<String>) {
    // Images are only encoded, never shown.
    System.setProperty("java.awt.headless", "true")
    val flags = mutableMapOf<String, String>()
    var child = false
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--child" -> child = true
            // No output window is ever opened by the stand-in.
            "--no-output" -> {}
            "--port", "--media-root", "--presets", "--audio", "--audio-trim" -> {
                flags[a] = args.getOrNull(++i) ?: run { System.err.println("holly-engine: $a needs a value"); exitProcess(2) }
            }
            else -> { System.err.println("holly-engine: unknown argument $a"); exitProcess(2) }
        }
        i++
    }
    val port = flags["--port"]?.toIntOrNull() ?: 9997
    // Without --presets, the presets folder of the working directory (the engine tree) serves.
    val presets = flags["--presets"]?.let(::File) ?: File("presets").takeIf { it.isDirectory }
    // Likewise its media folder, without --media-root (the shots give none).
    val media = flags["--media-root"]?.let(::File) ?: File("media").takeIf { it.isDirectory }
    val engine = runCatching {
        startEngine(port, media?.absoluteFile, presets?.absoluteFile, flags["--audio"],
            flags["--audio-trim"]?.toDoubleOrNull() ?: 0.0)
    }.getOrElse {
        System.err.println("holly-engine: could not listen on $port: ${it.message}")
        exitProcess(1)
    }
    Runtime.getRuntime().addShutdownHook(Thread { engine.close() })
    // A child engine ends with its parent: when the parent's end of stdin closes.
    if (child) {
        while (System.`in`.read() >= 0) continue
        println("holly-engine stand-in: parent gone, stopping")
        exitProcess(0)
    }
    Thread.currentThread().join()
}
