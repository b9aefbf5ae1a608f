package uk.callevo.holly.net

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun EngineClient.watchdog(
  lastHeard: Ref.LongRef,
  reader: Job,
  queue: Channel<String>,
) {
  while (true) {
    delay(3000L)
    // Checked only every 3 s, so a silent session is stopped 9 to 12 s after its last frame.
    if (nowMs() - lastHeard.element > 9000L) {
      // nothing heard for too long: stop the reader
      reader.cancel()
      return
    }
    // keep-alive ping
    queue.trySend("""{"event":"ping"}""")
  }
}
