/*
 * Checks that RoomBeacon.parse accepts only a complete, version-1 beacon within MAX_BYTES and
 * tidies the room name. It also checks that RoomsHeard keeps one sender per room until that sender
 * has been quiet for a while, and drops any room not heard from within KEEP_MS.
 */
package uk.callevo.holly.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RoomsTest {
    private fun beacon(json: String) = RoomBeacon.parse(json.encodeToByteArray())

    @Test
    fun goodBeaconParsesWithCleanName() {
        assertEquals(
            RoomBeacon("Studio  one", "r1", 9000),
            beacon("""{"jspa":1,"id":"r1","room":" Studio\n one ","engine":9000,"page":8080}"""),
        )
    }

    @Test
    fun eachRefusal() {
        listOf(
            """{"jspa":2,"id":"r1","room":"x","engine":9000,"page":8080}""",
            """{"jspa":1,"id":" ","room":"x","engine":9000,"page":8080}""",
            """{"jspa":1,"id":"r1","engine":9000,"page":8080}""",
            """{"jspa":1,"id":"r1","room":"x","engine":"9000","page":8080}""",
            """{"jspa":1,"id":"r1","room":"x","engine":80,"page":8080}""",
            """{"jspa":1,"id":"r1","room":"x","engine":9000}""",
            """not json""",
        ).forEach { assertNull(beacon(it), it) }
        // One byte over MAX_BYTES is refused even though the content is only spaces.
        assertNull(RoomBeacon.parse(ByteArray(RoomBeacon.MAX_BYTES + 1) { ' '.code.toByte() }))
        // A length longer than the two bytes given is refused.
        assertNull(RoomBeacon.parse("{}".encodeToByteArray(), length = 5))
    }

    @Test
    fun roomsExpireAndASecondSenderWaitsForQuiet() {
        val heard = RoomsHeard()
        val b = RoomBeacon("Room", "r1", 9000)
        heard.hear(b, "10.0.0.1", 1000.0)
        // At 3500 a second address sends the same room, but the first, heard 2500 ms earlier, is
        // still the one listed.
        heard.hear(b, "10.0.0.2", 3500.0)
        assertEquals("10.0.0.1", heard.list(3500.0).single().address)
        // By 4000, 3000 ms after the first sender was last heard, the second is listed instead;
        // engineAddress joins its address with the engine port.
        heard.hear(b, "10.0.0.2", 4000.0)
        assertEquals("10.0.0.2:9000", heard.list(4000.0).single().engineAddress)
        // An entry lasts exactly KEEP_MS: heard at 4000, it is still kept at 4000 + KEEP_MS and
        // gone 1 ms later.
        assertEquals(1, heard.list(4000.0 + RoomsHeard.KEEP_MS).size)
        assertEquals(0, heard.list(4001.0 + RoomsHeard.KEEP_MS).size)
    }
}
