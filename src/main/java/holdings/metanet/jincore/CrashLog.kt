package holdings.metanet.jincore

import android.content.Context
import java.io.File

/** Appends crashes and logged failures, one line each, to crash.log in the app's files dir. */
object CrashLog {
    @Volatile private var file: File? = null

    /** Once per process: record every uncaught crash, then hand on to the previous handler. */
    @Synchronized fun install(ctx: Context) {
        if (file != null) return
        file = File(ctx.applicationContext.filesDir, "crash.log")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, t ->
            record("uncaught on ${th.name}", t)
            prev?.uncaughtException(th, t)
        }
    }

    /** One line: time, what, the throwable. Silent when not installed or the write fails. */
    fun record(what: String, t: Throwable) {
        runCatching { file?.appendText("${System.currentTimeMillis()} $what: $t\n") }
    }
}
