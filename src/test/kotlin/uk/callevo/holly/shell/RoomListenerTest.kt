/*
 * Sends a room beacon over UDP loopback to the port RoomListener binds. It checks that the beacon
 * becomes a FoundRoom with the sender's address and the engine port, and that hears turns true.
 */
package uk.callevo.holly.shell

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uk.callevo.holly.net.FoundRoom
import kotlin.test.Test
import kotlin.test.assertEquals

class RoomListenerTest {
    @Test
    fun `a beacon sent to the port is heard as a room`() = runBlocking {
        // Binding port 0 and closing the socket gives a free UDP port for the listener.
        val port = DatagramSocket(0).use { it.localPort }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val listener = RoomListener(scope, port)
        // "Studio\nA" should come back as "Studio A".
        val beacon = """{"jspa":1,"id":"r1","room":"Studio\nA","engine":9000,"page":9001}""".toByteArray()
        // Beacons repeat, as a room's do, so one sent before the port is bound is not the only one.
        val sending = scope.launch {
            DatagramSocket().use { out ->
                while (true) {
                    out.send(DatagramPacket(beacon, beacon.size, InetAddress.getLoopbackAddress(), port))
                    delay(100)
                }
            }
        }
        try {
            val heard = withTimeout(10_000) { listener.rooms.first { it.isNotEmpty() } }
            // The page port 9001 is not part of FoundRoom; the address is the loopback sender's.
            assertEquals(listOf(FoundRoom("r1", "Studio A", "127.0.0.1", 9000)), heard)
            assertEquals(true, listener.hears.value)
        } finally {
            // The sender loops for ever, so it is cancelled here, along with the scope.
            sending.cancel()
            scope.cancel()
        }
    }
}
