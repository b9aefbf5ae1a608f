package uk.callevo.holly.net

import kotlin.jvm.internal.Ref

/** Reads frames until the session ends, noting when anything was last heard. */
internal suspend fun EngineClient.readFrames(session: EngineSession, lastHeard: Ref.LongRef) {
  while (true) {
    val frame = session.receive() ?: return
    // Any frame counts as heard, even one whose handler fails, so the watchdog sees it.
    lastHeard.element = nowMs()
    when (frame) {
      is EngineFrame.Binary -> onBinary(frame.bytes)
      is EngineFrame.Text -> runCatching { onText(frame.text) }
    }
  }
}
