/*
 * Checks that CrashLog, once installed, writes an uncaught exception from another thread to
 * crash.log in the files directory. It then checks that CrashLog passes the exception on to the
 * handler that was set before it.
 */
package holdings.metanet.jincore

import android.content.ContextWrapper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Plain JVM: CrashLog installs once per process, and a Robolectric sandbox keeps the first screen's install.
class CrashLogTest {
    @Test fun recordsAnUncaughtCrashAndHandsItOn() {
        val dir = Files.createTempDirectory("crash").toFile()
        // A bare ContextWrapper supplies a files directory without an Android runtime, and returns
        // itself as its application context.
        val ctx = object : ContextWrapper(null) {
            override fun getApplicationContext() = this
            override fun getFilesDir() = dir
        }
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handed = LinkedBlockingQueue<Throwable>()
        // Set before install so CrashLog takes this queue as the earlier handler it hands on to.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> handed.add(t) }
        try {
            CrashLog.install(ctx)
            Thread({ throw IllegalStateException("boom") }, "worker").start()
            assertEquals("boom", handed.poll(3, SECONDS)?.message)
            assertTrue(File(dir, "crash.log").readText().contains("uncaught on worker: java.lang.IllegalStateException: boom"))
        } finally {
            // Restored so the capturing handler does not outlive the test.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
