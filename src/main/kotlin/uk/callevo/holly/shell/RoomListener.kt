package uk.callevo.holly.shell

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.FoundRoom
import uk.callevo.holly.net.RoomBeacon
import uk.callevo.holly.net.RoomsHeard

/**
 * Passive room discovery: listens for UDP room beacons on [port]
 * and publishes the rooms currently heard, refreshed once a second.
 */
class RoomListener(scope: CoroutineScope, private val port: Int = 9994) {
    private val _rooms = MutableStateFlow<List<FoundRoom>>(emptyList())
    val rooms: StateFlow<List<FoundRoom>> = _rooms
    private val _hears = MutableStateFlow(true)
    /** false once the port can't be bound or receiving fails */
    val hears: StateFlow<Boolean> = _hears
    private val heard = RoomsHeard()

    init {
        scope.launch(Dispatchers.IO) { listen() }
        scope.launch {
            while (true) {
                delay(1000)
                show()
            }
        }
    }

    private fun show() {
        // The receive loop and the once-a-second ticker both touch heard from different threads.
        synchronized(heard) {
            // Monotonic milliseconds, the same clock that stamps each heard beacon, so ages stay
            // consistent.
            val current = heard.list(System.nanoTime() / 1_000_000.0)
            if (current != _rooms.value) _rooms.value = current
        }
    }

    private suspend fun listen() {
        val ch = try {
            DatagramChannel.open(StandardProtocolFamily.INET).also { c ->
                c.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                // not supported on every platform; binding works without it
                runCatching { c.setOption(StandardSocketOptions.SO_REUSEPORT, true) }
                c.bind(InetSocketAddress(port))
            }
        } catch (e: Throwable) {
            _hears.value = false
            return
        }
        try {
            // Cancelling the scope interrupts the blocking receive, which closes the channel and
            // ends the loop through the catch below.
            runInterruptible {
                // A datagram longer than the buffer is truncated by receive; the excess is
                // discarded.
                val buf = ByteBuffer.allocate(2048)
                while (true) {
                    buf.clear()
                    val from = ch.receive(buf) as? InetSocketAddress ?: continue
                    // Only IPv4 senders are kept.
                    val ip = from.address as? Inet4Address ?: continue
                    buf.flip()
                    val beacon = RoomBeacon.parse(buf.array(), buf.limit()) ?: continue
                    val address = ip.hostAddress ?: continue
                    synchronized(heard) {
                        heard.hear(beacon, address, System.nanoTime() / 1_000_000.0)
                    }
                    // Publishes at once so a new room shows without waiting for the next tick.
                    show()
                }
            }
        } catch (e: Exception) {
            // e.g. channel closed at shutdown
            _hears.value = false
        } finally {
            runCatching { ch.close() }
        }
    }

    /** Keeps the engine's audio rooms in step with the found rooms, re-presenting them on every change. */
    suspend fun follow(client: EngineClient): Unit = rooms.collect(RoomCollector(client))
}

/** Presents the engine address of every found room to the engine as its audio rooms. */
internal class RoomCollector(
    private val client: EngineClient,
) : FlowCollector<List<FoundRoom>> {
    override suspend fun emit(found: List<FoundRoom>) {
        // The full list is sent on each emission, even when it is empty.
        client.setAudioRooms(found.map { it.engineAddress })
    }
}
