package holdings.metanet.example

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import holdings.metanet.jincore.ThemeChoice
import holdings.metanet.jincore.ThemeChooserActivity
import holdings.metanet.jincore.ThemeClient
import holdings.metanet.jincore.ThemeStore
import holdings.metanet.stubs.AndroidKeyStoreStandIn
import holdings.metanet.stubs.BrowserThemes
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Launches the example caller app and then its Theme screen under Robolectric, printing texts and writing PNGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun show(a: Activity, what: String) = println("== $what\n  " + texts(a.window.decorView).joinToString("\n  "))

    private fun tap(a: Activity, label: String) {
        fun find(v: View): View? = if (v is TextView && v.text.startsWith(label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(a.window.decorView) ?: error("no \"$label\" on screen")
        while (!v.isClickable) v = v.parent as View
        v.performClick(); settle()
    }

    /** Lets background work post back, then runs the main looper. */
    private fun settle() = repeat(20) { Thread.sleep(15); shadowOf(Looper.getMainLooper()).idle() }

    private fun shot(a: Activity, name: String) {
        val d = a.window.decorView
        val b = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(b))
        File("target/$name").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name (${d.width}x${d.height})")
    }

    /** Plays Jin Browser or the lock screen answering the activity the screen started for a result. */
    private fun answer(a: Activity, code: Int, data: Intent? = null) {
        settle()
        val req = shadowOf(a).nextStartedActivityForResult ?: error("nothing asked for a result")
        println("-> ${req.intent} answered $code")
        shadowOf(a).receiveResult(req.intent, code, data); settle()
    }

    @Test fun run() {
        val ctx = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(BrowserThemes::class.java, ThemeClient.AUTHORITY)
        AndroidKeyStoreStandIn.install()
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Jin Browser's current theme; the screen picks it up when it resumes.
        ThemeStore.set(ctx, ThemeChoice("three-kingdoms"))

        val c = Robolectric.buildActivity(SchoolScreen::class.java).setup()
        val a = c.get(); settle(); show(a, "home")
        tap(a, "Math"); show(a, "subject/math")
        tap(a, "Long Division"); show(a, "lesson/long-division")
        a.onBackPressedDispatcher.onBackPressed(); a.onBackPressedDispatcher.onBackPressed(); show(a, "back twice")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jinschool://subject/history"))); show(a, "link jinschool://subject/history")
        tap(a, "Home")
        tap(a, "Link account")
        answer(a, Activity.RESULT_OK)
        answer(a, Activity.RESULT_OK, Intent().putExtra("linked", true).putExtra("note", "Jin School is linked to your Jin account."))
        show(a, "after linking"); shot(a, "example.png")

        tap(a, "Theme")
        val t = Robolectric.buildActivity(ThemeChooserActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        settle(); show(t, "Theme screen")
        tap(t, "Jin"); show(t, "theme/jin")
        tap(t, "Icons"); tap(t, "Apply"); show(t, "applied (Jin but its icons)")
        shot(t, "themes.png")
        println("Jin Browser's choice now: ${ThemeStore.choice(ctx).toJson()}")
    }
}
