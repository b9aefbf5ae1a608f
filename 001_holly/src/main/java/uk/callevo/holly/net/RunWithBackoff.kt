package uk.callevo.holly.net

import kotlin.jvm.internal.Ref

internal suspend fun EngineClient.runWithBackoff(session: EngineSession, backoff: Ref.LongRef) {
  // a session is open: start the backoff over
  backoff.element = 250L
  // Reset comes before the run, so a session that fails midway still starts over from 250 ms.
  runSession(session)

}
