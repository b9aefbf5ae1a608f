package uk.callevo.holly

import kotlinx.coroutines.delay
import kotlin.system.exitProcess
import uk.callevo.holly.net.EngineClient

/** Probe mode: wait the given seconds, print one parseable `PROBE` line with the link, the master mirror,
 *  telemetry and app CPU, then exit the process. */
suspend fun printProbe(
    seconds: Long,
    client: EngineClient,
    engineStatus: String,
) {
    // delay takes milliseconds, so 5 seconds waits 5_000 ms.
    delay(seconds * 1_000)
    // The master mirror is read by its numeric id.
    val link = client.link.value
    val m = client.mirror(0)
    // With no image yet, size prints as nullxnull.
    println(
        "PROBE $engineStatus connected=${link.connected} build=${link.build} caps=${link.capabilities.sorted()} " +
            "fps=${client.telemetry.fps} master: frames=${m.frames} shed=${m.dropped} " +
            "size=${m.image?.width}x${m.image?.height} bytes=${m.lastBytes} " +
            "decodeMicros=${m.lastDecodeMicros} " +
            "gpuMs=${client.telemetry.gpuMs} appCpu=${cpu()}",
    )
    // Status 0 ends the process, so this function prints a single PROBE line.
    exitProcess(0)
}
