/*
 * Exercises Api against a transport lambda that records each requested URL and returns whatever
 * status and body the current answer gives. The first test checks that a 200 answer is cached per
 * path. That answer is then served, marked offline with a save time, when the transport later
 * returns 503 or throws. The second test checks how routeFor maps paths to routes and how seatName
 * formats a seat id.
 */
package holdings.metanet.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test fun goodAnswerIsCachedAndServedOffline() {
        // A var so the loop below can swap a failing answer into the same Api.
        var answer: () -> Pair<Int, String> = { 200 to """{"seats":3}""" }
        val asked = mutableListOf<String>()
        val api = Api(RuntimeEnvironment.getApplication()) { asked += it; answer() }
        val live = api.get("/court/roster")
        assertEquals(listOf("https://api.example/court/roster"), asked)
        assertEquals(3, live.json!!.getInt("seats"))
        assertFalse(live.offline)
        // Each case pairs a failing answer with the expected error text: an HTTP status becomes a
        // sentence, while an IOException keeps its own message.
        for ((a, why) in listOf({ 503 to "" } to "court answered HTTP 503", { throw IOException("down") } to "down")) {
            answer = a
            val r = api.get("/court/roster")
            assertEquals(3, r.json!!.getInt("seats"))
            assertTrue(r.offline && r.savedAt!! > 0)
            assertEquals(why, r.error)
            // Nothing cached for another path: no data, not offline, the reason kept.
            assertEquals(Api.Reply(null, null, why), api.get("/court/other"))
        }
    }

    @Test fun routesAndSeats() {
        // Slashes, case, a .html suffix, a query and a fragment are ignored, and some names map to
        // another route, e.g. wallet.html to capsa and hive to nodes.
        for ((p, r) in listOf("" to "home", "/" to "home", "court" to "court", "/Court/" to "court", "wallet.html" to "capsa",
                "/downloads-hub?x=1#y" to "downloads", "hive" to "nodes", "square" to "social", "academy" to "school"))
            assertEquals(p, r, Api.routeFor(p))
        // A path with a further segment, or an unknown name, yields null.
        assertNull(Api.routeFor("/court/index.html"))
        assertNull(Api.routeFor("admin"))
        assertEquals("Chief Justice 2", Api.seatName("chief_justice-2"))
    }
}
