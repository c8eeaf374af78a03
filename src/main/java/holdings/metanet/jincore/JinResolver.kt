package holdings.metanet.jincore

import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP reads: one GET, its status and body. */
object JinResolver {

    /** GET [url]; the body of a non-2xx answer is its error stream (empty if none).
     *  Throws when nothing answers. */
    fun fetch(url: String): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        try {
            val code = c.responseCode
            val s = if (code in 200..299) c.inputStream else c.errorStream
            return code to (s?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally { c.disconnect() }
    }
}
