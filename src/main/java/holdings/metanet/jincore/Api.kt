package holdings.metanet.jincore

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Reads the court API. Tries the live endpoint first and caches every good
 * answer, so the same reads still answer when the network is down. A cached
 * answer carries the time it was saved, so stale data is named as such.
 */
class Api(ctx: Context, private val http: (String) -> Pair<Int, String> = JinResolver::fetch) {
    private val dir = File(ctx.cacheDir, "api").apply { mkdirs() }

    data class Reply(val json: JSONObject?, val savedAt: Long?, val error: String?) {
        val offline get() = savedAt != null
    }

    private fun file(path: String): File {
        val h = MessageDigest.getInstance("SHA-1").digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$h.json")
    }

    fun get(path: String): Reply {
        val f = file(path)
        return try {
            val (code, body) = http("https://api.example$path")
            if (code == 200) {
                val json = JSONObject(body)
                try { f.writeText(body) } catch (_: Exception) {}
                Reply(json, null, null)
            } else saved(f, "court answered HTTP $code")
        } catch (e: Exception) {
            saved(f, e.message ?: "offline")
        }
    }

    private fun saved(f: File, why: String): Reply =
        if (f.exists()) try {
            Reply(JSONObject(f.readText()), f.lastModified(), why)
        } catch (_: Exception) {
            Reply(null, null, why)
        }
        else Reply(null, null, why)

    companion object {
        /** The gate's page name for a route, whether the route came in as a page
         *  name ("court"), a path ("/court/"), or an old page URL ("wallet.html").
         *  Null for an unknown route. */
        fun routeFor(path: String): String? {
            val p = path.substringBefore('?').substringBefore('#').trimEnd('/').lowercase()
                .removeSuffix(".html").removePrefix("/")
            return when (p) {
                "", "index", "start", "door", "jin-v3" -> "home"
                "capsa", "wallet" -> "capsa"
                "social", "square", "chat" -> "social"
                "school", "learn", "academy" -> "school"
                "layers" -> "layers"
                "nodes", "hive" -> "nodes"
                "court", "roster", "board" -> "court"
                "downloads", "downloads-hub" -> "downloads"
                else -> null
            }
        }

        /** A roster id as a display name: its parts joined by spaces. */
        fun seatName(id: String): String =
            id.split('_', '-').joinToString(" ") { part -> part.replaceFirstChar { it.uppercaseChar() } }
    }
}
