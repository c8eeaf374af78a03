package holdings.metanet.jinos

import org.json.JSONObject

/**
 * The jin-os release index: a versioned, hash-pinned registry of Jin OS apps.
 *
 * Pure parse-and-validate, with no android imports.
 */
object OsIndex {

    /** The only index schema this parser accepts. */
    const val SCHEMA = "jin-os-index/1"

    /** Path of the index on the release host. */
    const val INDEX_PATH = "/downloads/jin-os/index.json"

    /**
     * Ids are 2 to 64 characters: a lowercase letter or digit first, then letters, digits or
     * hyphens. A one-character id is rejected.
     */
    private val ID = Regex("[a-z0-9][a-z0-9-]{1,63}")
    /**
     * Needs at least two dot-separated segments, each starting with a lowercase letter, so "a.b"
     * passes and "app" fails.
     */
    private val PKG = Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+")
    /**
     * Only lowercase is matched, so parseApp lowercases sha256 before checking it.
     */
    private val HEX64 = Regex("[0-9a-f]{64}")

    data class App(
        val id: String,
        /** applicationId. */
        val packageName: String,
        val versionCode: Int,
        val versionName: String,
        /** Lowercase hex SHA-256 of the APK. */
        val sha256: String,
        /** Absolute https URL straight off the index. */
        val url: String,
        val bytes: Long,
        val builtAt: String,
        val minSdk: Int,
        val core: Boolean,
        val withdrawn: Boolean,
        val note: String,
    ) {
        /** Everything after scheme+host in [url], or "/" when there is no path. */
        fun urlPath(): String {
            val afterScheme = url.substringAfter("://")
            val slash = afterScheme.indexOf('/')
            return if (slash < 0) "/" else afterScheme.substring(slash)
        }
    }

    /** Parse + strictly validate. Any violation yields a failure; an invalid
     *  index is never partially used. */
    fun parse(raw: String): Result<List<App>> = runCatching {
        val root = JSONObject(raw)
        val schema = root.optString("schema")
        require(schema == SCHEMA) { "unknown index schema '$schema', want '$SCHEMA'" }
        val arr = requireNotNull(root.optJSONArray("apps")) { "index has no 'apps' array" }
        // A non-object element throws here, which fails the whole parse. The position is passed so
        // errors can name the bad entry.
        val apps = (0 until arr.length()).map { parseApp(arr.getJSONObject(it), it) }
        // Withdrawn entries count too, so byId and byPackage can never match more than one entry.
        require(apps.map { it.id }.toSet().size == apps.size) { "duplicate app id in index" }
        require(apps.map { it.packageName }.toSet().size == apps.size) { "duplicate package in index" }
        apps
    }

    private fun parseApp(o: JSONObject, i: Int): App {
        fun bad(msg: String): Nothing = throw IllegalArgumentException("apps[$i]: $msg")
        val id = o.optString("id")
        if (!ID.matches(id)) bad("bad id '$id'")
        val pkg = o.optString("package")
        if (!PKG.matches(pkg)) bad("bad package '$pkg'")
        // A missing versionCode defaults to -1 and is rejected, because versions start at 1.
        val versionCode = o.optInt("versionCode", -1)
        if (versionCode < 1) bad("bad versionCode $versionCode")
        val versionName = o.optString("versionName")
        if (versionName.isBlank()) bad("missing versionName")
        val sha = o.optString("sha256").lowercase()
        if (!HEX64.matches(sha)) bad("bad sha256")
        val url = o.optString("url")
        if (!url.startsWith("https://") || url.length < 12) bad("url must be absolute https")
        val bytes = o.optLong("bytes", -1)
        if (bytes < 1) bad("bad bytes $bytes")
        val builtAt = o.optString("builtAt")
        if (builtAt.isBlank()) bad("missing builtAt")
        // A missing minSdk means 0, which is accepted.
        val minSdk = o.optInt("minSdk", 0)
        if (minSdk < 0) bad("bad minSdk $minSdk")
        // core, withdrawn and note are optional and default to false, false and empty.
        return App(
            id = id, packageName = pkg, versionCode = versionCode,
            versionName = versionName, sha256 = sha, url = url, bytes = bytes,
            builtAt = builtAt, minSdk = minSdk,
            core = o.optBoolean("core", false),
            withdrawn = o.optBoolean("withdrawn", false),
            note = o.optString("note", ""),
        )
    }

    /** Live (non-withdrawn) entries only. */
    fun live(apps: List<App>): List<App> = apps.filter { !it.withdrawn }

    /** Live core entries. */
    fun coreSet(apps: List<App>): List<App> = apps.filter { it.core && !it.withdrawn }

    fun byId(apps: List<App>, id: String): App? = apps.firstOrNull { it.id == id }

    fun byPackage(apps: List<App>, pkg: String): App? = apps.firstOrNull { it.packageName == pkg }
}
