package holdings.metanet.jincore

import org.json.JSONObject

/**
 * The public theme catalog: unsigned discovery metadata listing installable packs.
 *
 *  1. Strict-with-tolerated-skips parse: a malformed list degrades to "no catalog", never a crash,
 *     and one bad row is dropped without poisoning the rest.
 *  2. Untrusted text arrives markup-stripped and length-capped.
 */
object ThemeCatalogParser {
    const val SCHEMA = "jin-theme-catalog/1"
    const val MAX_BYTES = 65_536
    const val MAX_ROWS = 100

    /**
     * Allows 1 to 41 characters, with a lowercase letter or digit first.
     */
    private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
    /**
     * Lowercase only, so an uppercase digest rejects the row.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /**
     * Removes characters before trimming and capping. For example, "<b>Neon</b>" becomes
     * "bNeon/b".
     */
    private fun clean(s: String, max: Int): String =
        s.replace(Regex("[\\p{Cntrl}<>&\"']"), "").trim().take(max)

    fun parse(json: String?): List<MarketEntry> = runCatching {
        // The cap counts UTF-16 chars, not encoded bytes.
        if (json == null || json.length > MAX_BYTES) return emptyList()
        // Nesting depth is checked before JSONObject is built, so deeply nested input is never
        // handed to the parser.
        if (ThemePack.depthOf(json) > 4) return emptyList()
        val root = JSONObject(json)
        if (root.optString("schema") != SCHEMA) return emptyList()
        val rows = root.optJSONArray("packs")
        val seen = HashSet<String>()
        (0 until minOf(rows?.length() ?: 0, MAX_ROWS))
            .mapNotNull { rows?.optJSONObject(it)?.let(::row) }
            .filter { seen.add(it.id) }   // first row per id wins; dup ids can't shadow in the picker
    }.getOrDefault(emptyList())

    private fun row(r: JSONObject): MarketEntry? {
        val id = r.optString("id"); if (!ID.matches(id)) return null
        val publisher = r.optString("publisher"); if (!ID.matches(publisher)) return null
        val sha = r.optString("sha256"); if (!HEX64.matches(sha)) return null
        val name = clean(r.optString("name"), 40).ifEmpty { return null }
        // An absent universe defaults to "jin", but one that is present and malformed rejects the
        // row.
        val universe = r.optString("universe", "jin").let { if (ID.matches(it)) it else return null }
        // A missing price reads as -1 and rejects the row, so free packs must state 0.
        val price = r.optLong("priceCsp", -1L).let { if (it < 0) return null else it }
        val bytes = r.optInt("bytes", -1).let { if (it !in 1..ThemePack.MAX_BYTES) return null else it }
        val arr = r.optJSONArray("layers") ?: return null
        // Unknown layer keys are dropped. The row is rejected only if no known key remains.
        val layers = (0 until arr.length())
            .mapNotNull { i -> ThemeLayer.entries.find { it.key == arr.optString(i) } }
            .toSet()
        if (layers.isEmpty()) return null
        return MarketEntry(
            id = id,
            name = name,
            universe = universe,
            blurb = clean(r.optString("blurb"), 140),
            publisher = publisher,
            version = r.optInt("version", 1).coerceAtLeast(1),
            priceCsp = price,
            layers = layers,
            bytes = bytes,
            sha256 = sha,
        )
    }
}
