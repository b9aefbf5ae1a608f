package uk.callevo.holly.net

import kotlinx.coroutines.channels.Channel

internal suspend fun writeQueue(queue: Channel<String>, session: EngineSession) {
  // Sends in queue order and returns only once the queue is closed and drained.
  for (text in queue) session.send(text)
}
