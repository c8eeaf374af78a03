/*
 * Launches HomeActivity against ReleaseHost and checks what it builds once the index loads: the
 * status line, tiles only for apps that are not withdrawn, a version row for every index app, a
 * prefetch toggle that persists its setting, and the work scheduled at start and on a tap.
 */
package holdings.metanet.jinos

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.work.WorkManager
import holdings.metanet.stubs.ReleaseHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test fun listsIndexAppsAndRowsAndFlipsPrefetch() = ReleaseHost().use { host ->
        host.pointAt(RuntimeEnvironment.getApplication())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val a = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val status = a.findViewById<TextView>(R.id.status_line)
        // The index loads off the main thread, so this polls for up to 20 seconds, sleeping and
        // running posted main-thread work until the status line fills.
        val end = System.currentTimeMillis() + 20_000
        while (status.text.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("2 apps in the Jin index", status.text.toString())
        val grid = a.findViewById<ViewGroup>(R.id.app_grid)
        // Assumes every child is a TextView.
        fun texts(g: ViewGroup) = (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() }
        // Tiles for the live apps only; a row for every index app.
        assertEquals(listOf("jin-browser", "jin-school"), texts(grid))
        assertEquals(listOf("jin-browser  tap to install 3.0", "jin-school  tap to install 1.2",
            "jin-ledger  build 0.9 held by the court"), texts(a.findViewById(R.id.version_rows)))
        a.findViewById<CompoundButton>(R.id.prefetch_toggle).performClick()
        // A fresh OsStateStore reads the toggled value, so it was persisted rather than held by
        // the activity.
        assertTrue(OsStateStore(a).prefetchOnWifi())
        // The start scheduled provisioning; a tap on an app not installed asks for it on demand.
        grid.getChildAt(1).performClick()
        val wm = WorkManager.getInstance(a)
        // Each unique work name holds exactly one request.
        assertEquals(1, wm.getWorkInfosForUniqueWork("jinos-provision").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("jinos-ondemand-jin-school").get().size)
    }
}
