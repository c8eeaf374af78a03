package holdings.metanet.jincore

import android.content.Context
import org.json.JSONArray

/**
 * Theme choice in SharedPreferences + installed packs. Falls back to the
 * legacy `"theme"` string (base only, default overlays) when no full
 * choice is stored.
 */
object ThemeStore {
    private const val P = "ui"
    private const val K_LAYERS = "themeChoice"   // JSON ThemeChoice
    private const val K_PACKS = "themePacks"     // JSON array of pack JSON

    fun choice(ctx: Context): ThemeChoice {
        val p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // A stored full choice always wins; the bare "theme" key is read only when no
        // "themeChoice" entry exists.
        p.getString(K_LAYERS, null)?.let { return ThemeChoice.parse(it) }
        // Legacy fallback: the bare `theme` id.
        return ThemeChoice(p.getString("theme", "jin") ?: "jin")
    }

    /**
     * Packs are restored first so ids from installed packs resolve in the catalog.
     */
    fun resolve(ctx: Context): ResolvedTheme {
        restorePacks(ctx)
        return ThemeCatalog.resolve(choice(ctx))
    }

    private fun save(ctx: Context, c: ThemeChoice) {
        // Both keys are written, so anything reading only "theme" still sees the current base.
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString("theme", c.base)
            .putString(K_LAYERS, c.toJson())
            .apply()
    }

    /** Replace the whole choice in one write. */
    fun set(ctx: Context, c: ThemeChoice) = save(ctx, c)

    /**
     * Builds a fresh choice from the base alone, so layers already set are not carried over.
     */
    fun setBase(ctx: Context, id: String) =
        save(ctx, ThemeChoice(ThemeCatalog.theme(id).id))

    /**
     * A null id removes the layer. Otherwise the id is replaced by the id ThemeCatalog.theme
     * returns for it.
     */
    fun setLayer(ctx: Context, layer: ThemeLayer, id: String?) {
        val c = choice(ctx)
        save(
            ctx,
            c.copy(
                layers = if (id == null) c.layers - layer
                         else c.layers + (layer to ThemeCatalog.theme(id).id),
            ),
        )
    }

    /**
     * A missing, corrupt or non-string entry yields an empty list instead of throwing.
     */
    fun installedPacks(ctx: Context): List<String> = try {
        val a = JSONArray(ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
            .getString(K_PACKS, "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }

    fun addPack(ctx: Context, json: String, approval: PaidApproval? = null): String? {
        // Verify first (so a bad pack never persists), then dedupe by id.
        ThemeCatalog.installPack(json, approval = approval)?.let { return it }
        // Reached only after installPack returned null for this json.
        val id = (ThemePack.parse(json) as ThemePack.Result.Ok).pack.id
        // Stored packs with the same id are dropped, unparsable entries are kept, and the new pack
        // goes last.
        val kept = installedPacks(ctx).filter {
            (ThemePack.parse(it) as? ThemePack.Result.Ok)?.pack?.id != id
        } + json
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString(K_PACKS, JSONArray(kept).toString()).apply()
        return null
    }

    /** Re-install the persisted packs into the catalog. */
    fun restorePacks(ctx: Context) {
        // Runs on every resolve. Stored packs are reinstalled with restored = true.
        for (j in installedPacks(ctx)) ThemeCatalog.installPack(j, restored = true)
    }
}
