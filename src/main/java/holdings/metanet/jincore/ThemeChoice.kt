package holdings.metanet.jincore

import org.json.JSONObject

/**
 * Per-layer theme selection: one base theme plus optional per-layer overrides. Resolves to one
 * ResolvedTheme via ThemeCatalog.resolve. A layer the user has not pinned follows the base theme.
 */
data class ThemeChoice(
    val base: String,
    val layers: Map<ThemeLayer, String> = emptyMap(),
) {
    fun idFor(l: ThemeLayer): String = layers[l] ?: base

    /** Flat JSON form of this choice. */
    fun toJson(): String = JSONObject()
        .put("v", 1)
        .put("base", base)
        .put("layers", JSONObject().apply { layers.forEach { (k, v) -> put(k.key, v) } })
        .toString()

    companion object {
        const val DEFAULT = "jin"
        private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")

        /** Tolerant parse: corrupt or absent json degrades to the all-base default, never a crash. */
        fun parse(json: String?): ThemeChoice {
            val o = try {
                // A null input becomes "", which JSONObject rejects, so null yields the default
                // choice.
                JSONObject(json.orEmpty())
            } catch (e: Exception) {
                return ThemeChoice(DEFAULT)
            }
            // A bad base falls back to DEFAULT while valid layer pins are still kept.
            val base = o.optString("base").let { if (ID.matches(it)) it else DEFAULT }
            val layers = o.optJSONObject("layers")
            // Only known layers are read. A missing key gives "", which fails ID, so that layer
            // follows the base.
            val map = ThemeLayer.entries.mapNotNull { l ->
                val v = layers?.optString(l.key) ?: return@mapNotNull null
                if (ID.matches(v)) l to v else null
            }.toMap()
            return ThemeChoice(base, map)
        }
    }
}
