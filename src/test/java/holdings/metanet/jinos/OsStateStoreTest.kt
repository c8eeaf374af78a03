/*
 * Checks the status line OsStateStore derives from installed version, index entry and stored
 * crashes, and that the crash and repair state it stores persists and is cleared by a verified
 * install.
 */
package holdings.metanet.jinos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OsStateStoreTest {
    @Test fun statusLinesFollowLocalStateAndTheIndex() {
        val s = OsStateStore(RuntimeEnvironment.getApplication())
        val e = app()
        fun line(installed: Int, entry: OsIndex.App? = e) = s.statusLine("jin.a", installed, entry)
        assertEquals("not in the Jin index", line(5, null))
        assertEquals("build 5.0 held by the court", line(-1, app(withdrawn = true)))
        assertEquals("tap to install 5.0", line(-1))
        assertEquals("update to 5.0 pending", line(4))
        assertEquals("current (5.0)", line(5))
        // Three crashes within the window: a crash loop, persisted between reads.
        val now = System.currentTimeMillis()
        // Crashes at now, now-1 and now-2, all inside the window.
        repeat(3) { s.recordCrash("jin.a", now - it) }
        // With a crash loop, installed 4 below indexed 5 reads as a fix, while 5 itself is held.
        assertEquals("fix 5.0 ready", line(4))
        assertEquals("unstable build held — fix coming", line(5))
        // A verified install forgets the crashes and the repair request.
        s.setRepairWanted("jin.a", true)
        s.recordInstall("jin.a")
        assertEquals("current (5.0)", line(5))
        assertFalse(s.repairWanted("jin.a"))
    }
}
