package holdings.metanet.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import holdings.metanet.jinos.HomeActivity
import holdings.metanet.jinos.R
import holdings.metanet.stubs.ReleaseHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's launcher run: starts the release-host stand-in, launches HomeActivity as the launcher
 * intent does, prints the screen's texts once the index loaded and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherRun {
    @Test fun launcher() = ReleaseHost().use { host ->
        host.pointAt(RuntimeEnvironment.getApplication())
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val status = activity.findViewById<TextView>(R.id.status_line)
        // The index is fetched off the main thread; idle the main looper until it is shown (30 s at most).
        val end = System.currentTimeMillis() + 30_000
        while (status.text.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("---- Jin OS launcher screen ----")
        texts(root).forEach(::println)
        // Lay the screen out at a phone's size and draw it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/launcher.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        check(status.text.isNotEmpty()) { "the index did not load in 30 s" }
    }
}
