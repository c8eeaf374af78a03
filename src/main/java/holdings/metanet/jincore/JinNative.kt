package holdings.metanet.jincore

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Release-file reads with failover across the config's origins. Plain Kotlin, no native code. */
object JinNative {

    /** GET [path] from each origin in turn: the first answer and the origin that gave it,
     *  or (0, "", null) when no origin answered. */
    fun get(ctx: Context, path: String): Triple<Int, String, String?> {
        for (o in AppUpdateConfig.of(ctx).origins) {
            val (code, body) = try { JinResolver.fetch(o + path) } catch (_: Exception) { continue }
            return Triple(code, body, o)
        }
        return Triple(0, "", null)
    }

    /** Download [url], else [path] from each origin, into [dest]; only HTTP 200 counts.
     *  [dest], or null when every source failed. */
    fun download(ctx: Context, url: String, path: String, dest: File): File? {
        for (u in listOf(url) + AppUpdateConfig.of(ctx).origins.map { it + path }) {
            try {
                val c = URL(u).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                try {
                    if (c.responseCode != 200) continue
                    dest.parentFile?.mkdirs()
                    c.inputStream.use { i -> dest.outputStream().use { i.copyTo(it) } }
                    return dest
                } finally { c.disconnect() }
            } catch (_: Exception) {}
        }
        return null
    }
}
