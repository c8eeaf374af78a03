package holdings.metanet.jincore

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import holdings.metanet.stubs.AndroidKeyStoreStandIn
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A caller app cut down to the base screen: its route as text, a lesson loaded once [gate] lets it. */
class School : JinScreenActivity() {
    override val app = JinApp.SCHOOL
    override val appTitle = "School"
    val gate = Semaphore(0)
    val gets = AtomicInteger()
    override fun build(route: String, my: Int) {
        content.addView(tv("at $route", 14f))
        if (route.startsWith("lesson")) load(my, { gets.incrementAndGet(); gate.tryAcquire(5, SECONDS); "loaded $route".takeUnless { "missing" in route } }) { content.addView(tv("$it", 14f)) }
    }
    fun go(r: String) = open(r)
    fun key(work: () -> Unit) = withKey("unlock", work)
    fun link(then: () -> Unit) = linkAccount("link", then)
}

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
/** The first text on screen starting with [label]. */
fun find(a: Activity, label: String) = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith(label) }

/** Taps that text, or the row holding it. */
fun tap(a: Activity, label: String) {
    var v: View = find(a, label)
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

/** Runs the main looper until [done] holds, for at most about 3 s. */
fun waitFor(done: () -> Boolean) {
    var n = 0
    while (!done() && n++ < 200) { Thread.sleep(15); shadowOf(Looper.getMainLooper()).idle() }
}

@RunWith(RobolectricTestRunner::class)
class JinScreenActivityTest {
    private val c = Robolectric.buildActivity(School::class.java).setup()
    private val a = c.get()
    private fun back() = a.onBackPressedDispatcher.onBackPressed()

    /** Plays the screen started for a result (lock or Jin Browser) answering [code]; returns what was started. */
    private fun answer(code: Int, data: Intent? = null): Intent {
        var i: Intent? = null
        waitFor { shadowOf(a).nextStartedActivityForResult?.intent?.also { i = it } != null }
        shadowOf(a).receiveResult(i!!, code, data)
        return i!!
    }

    @Test fun routesBackDeepLinkAndStaleLoad() {
        a.go("subject/math"); a.go("lesson/fractions"); a.gate.release()
        waitFor { "loaded lesson/fractions" in texts(a) }
        assertEquals(listOf("School", "at lesson/fractions", "Home", "loaded lesson/fractions"), texts(a))
        // A result arriving after the screen moved on is dropped.
        back(); a.go("lesson/decimals"); back(); a.gate.release()
        waitFor { a.gate.availablePermits() == 0 }; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("School", "at subject/math", "Home"), texts(a))
        back()
        assertEquals(listOf("School", "at home", "Theme", "Jin Browser"), texts(a))
        back()
        assertTrue(a.isFinishing)

        // A link is a fresh history: one back leaves.
        val d = Robolectric.buildActivity(School::class.java).setup()
        d.get().go("subject/math")
        d.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jinschool://subject/history")))
        assertEquals("at subject/history", texts(d.get())[1])
        d.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(d.get().isFinishing)
    }

    @Test fun failedLoadShowsNoteAndDoesNotReload() {
        a.go("lesson/missing"); a.gate.release()
        waitFor { "Could not load." in texts(a) }
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, a.gets.get())
    }

    @Test fun themeFooterOpensChooserWhichSavesChosenLayersAndRepaints() {
        tap(a, "Theme")
        val t = Robolectric.buildActivity(ThemeChooserActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertTrue("Jin   ✓" in texts(t))
        tap(t, "Three Kingdoms ·"); tap(t, "Icons"); tap(t, "Apply")
        val tk = "three-kingdoms"
        assertEquals(ThemeChoice("jin", mapOf(ThemeLayer.SCENERY to tk, ThemeLayer.COLORS to tk, ThemeLayer.TYPE to tk)), ThemeClient.current(t))
        // Repainted at once: back on its list, the title in the Three Kingdoms seal, rows in its text colour.
        assertEquals(0xFFF2C46B.toInt(), find(t, "Themes").currentTextColor)
        assertEquals(0xFFEFE7D6.toInt(), find(t, "Plain").currentTextColor)
        assertTrue("Jin   ✓" in texts(t) && "Three Kingdoms · 三國   ✓" in texts(t))
        // Back on the caller, it is painted in the applied theme too.
        c.pause().resume()
        assertEquals(0xFFF2C46B.toInt(), find(a, "School").currentTextColor)
    }

    @Test fun withKeyAndLinkAccount() {
        val runs = AtomicInteger()
        a.key { runs.incrementAndGet() }
        assertTrue(texts(a)[1].startsWith("Set a screen lock"))
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        AndroidKeyStoreStandIn.install()
        a.key { runs.incrementAndGet() }
        answer(Activity.RESULT_OK)
        waitFor { runs.get() == 1 }
        a.key { runs.incrementAndGet() }
        answer(Activity.RESULT_CANCELED)
        Thread.sleep(50)
        assertEquals(1, runs.get())
        assertEquals("Not confirmed.", texts(a)[1])

        // Linking: the follow-up runs only on a linked answer; the Browser's note is shown.
        a.link { runs.incrementAndGet() }
        answer(Activity.RESULT_OK)
        val i = answer(Activity.RESULT_OK, Intent().putExtra("linked", false).putExtra("note", "Sign in first."))
        assertEquals("holdings.metanet.jinbrowser", i.`package`)
        assertEquals("Sign in first.", texts(a)[1])
        a.link { runs.incrementAndGet() }
        answer(Activity.RESULT_OK); answer(Activity.RESULT_OK, Intent().putExtra("linked", true))
        assertEquals(2, runs.get())
    }
}
