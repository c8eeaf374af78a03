package holdings.metanet.jincore

/**
 * Theme registry: the built-in themes plus the themes registered from installed packs, with the
 * installed packs themselves kept by id.
 */
object ThemeCatalog {
    /**
     * Kept unique by id through register(). A re-registered id moves to the end of the list.
     */
    private val extra = mutableListOf<JinTheme>()
    // Installed packs, id -> pack. A later install with the same id replaces the entry.
    private val packs = mutableMapOf<String, ThemePack>()
    // Reason returned when a paid pack arrives without an accepted purchase.
    const val PAID_REFUSED = "paid packs need a verified purchase from an allowed publisher"
    private var seeded = false

    /**
     * Installs the bundled first-party packs once, as bundled. A pack that fails to install is
     * skipped rather than failing the whole seed.
     */
    @Synchronized
    private fun seed() {
        if (seeded) return
        // The flag is set before the loop, so an exception thrown while installing a bundled pack
        // is not retried on later calls, and the remaining packs stay uninstalled.
        seeded = true
        // Bundled installs skip the paid gate. Their refusal reasons are ignored, so a refused
        // pack is just skipped.
        for (pack in BundledPacks.ALL_JSON) installPack(pack, bundled = true)
    }

    /** Register a single theme into the registry, replacing any with the same id. */
    @Synchronized
    fun register(t: JinTheme) { extra.removeAll { it.id == t.id }; extra.add(t) }

    /** All available themes: the built-ins followed by any registered extras. */
    @Synchronized
    fun all(): List<JinTheme> {
        seed()
        // Built-ins come first, so theme()'s find returns a built-in even if an extra with the
        // same id was registered directly.
        return Themes.ALL + extra
    }

    /** The stored pack behind an installed id, if any. */
    @Synchronized
    fun pack(id: String): ThemePack? { seed(); return packs[id] }

    /** The bundled packs, parsed from [BundledPacks]. */
    fun bundled(): List<ThemePack> =
        BundledPacks.ALL_JSON.mapNotNull { (ThemePack.parse(it, bundled = true) as? ThemePack.Result.Ok)?.pack }

    /** Look up a theme by id, defaulting to [Themes.JIN] when it does not resolve. */
    fun theme(id: String?): JinTheme = all().find { it.id == id } ?: Themes.JIN

    /** The scene for a theme id, delegating to [Scenes]. */
    fun scene(id: String?): SceneSpec? = Scenes.forTheme(id)

    /** A paid pack may install when it is restored, or when [approval] matches this pack and these bytes. */
    internal fun allowPaid(pack: ThemePack, json: String, approval: PaidApproval?, restored: Boolean): Boolean =
        restored || approval != null && approval.matches(pack, json)

    /**
     * Install a theme pack into the live registry, packs table, and scene registry. Returns null on
     * success, else the reason it was refused (for the caller to surface). Built-in ids are never
     * overridable.
     *
     * A PAID pack ([ThemePack.Price.csp] > 0) that is not bundled installs only when [restored] or
     * with an [approval] that matches these bytes; otherwise it is refused with [PAID_REFUSED].
     */
    @Synchronized
    fun installPack(
        json: String,
        bundled: Boolean = false,
        approval: PaidApproval? = null,
        restored: Boolean = false,
    ): String? {
        val r = ThemePack.parse(json, bundled)
        if (r is ThemePack.Result.Rejected) return r.why
        // Any result that is not Rejected is taken as Ok. Any other subtype would throw
        // ClassCastException.
        val pack = (r as ThemePack.Result.Ok).pack
        // Paid gate first: a refused pack leaves NOTHING registered (no theme, no table entry, no scene).
        if (!bundled && pack.price.csp > 0 && !allowPaid(pack, json, approval, restored)) return PAID_REFUSED
        // Never shadow a built-in: refuse the install (the caller surfaces the reason).
        if (Themes.ALL.any { it.id == pack.id }) return "id belongs to a built-in theme"
        // This is reached only after both gates, so a refused pack leaves the table as it was. A
        // later install with the same id replaces both the entry and its theme.
        packs[pack.id] = pack
        register(ThemePack.toTheme(pack))
        pack.scenery?.let { Scenes.register(it) }
        return null
    }

    /** The four layer ids of a choice. */
    data class LayerIds(val colors: String, val type: String, val icons: String, val scenery: String)

    /** The four layer ids a [ThemeChoice] resolves to (unpinned layers follow the base). */
    fun layerIds(c: ThemeChoice): LayerIds = LayerIds(
        colors = c.idFor(ThemeLayer.COLORS),
        type = c.idFor(ThemeLayer.TYPE),
        icons = c.idFor(ThemeLayer.ICONS),
        scenery = c.idFor(ThemeLayer.SCENERY),
    )

    /**
     * Compose a [ThemeChoice] into one render-ready theme. Colors come from the colors layer,
     * typography is taken WHOLE from the type layer (family + metrics + layout + backdrop + enter),
     * and the icons layer merges its glyphs on top. When every layer names the colors theme, that
     * theme is returned unchanged.
     */
    fun resolve(c: ThemeChoice): ResolvedTheme {
        /**
         * Each layer resolves through theme(), so an id that is not installed falls back to
         * Themes.JIN for that layer alone.
         */
        val ids = layerIds(c)
        val colors = theme(ids.colors)
        val type = theme(ids.type)
        val icons = theme(ids.icons)
        // Typography IS the type layer, whole: family + metrics, plus its layout, backdrop and enter.
        val pieces = if (type.id == colors.id) colors else colors.copy(
            titleFont = type.titleFont,
            bodyFont = type.bodyFont,
            titleSize = type.titleSize,
            titleCaps = type.titleCaps,
            radiusDp = type.radiusDp,
            layout = type.layout,
            backdrop = type.backdrop,
            enter = type.enter,
        )
        // The icons layer contributes its glyph sets (nav + brand) on top of whatever drew colors.
        val full = if (icons.id == colors.id) pieces else pieces.copy(
            navGlyphs = icons.navGlyphs,
            glyphs = icons.glyphs,
        )
        /**
         * Scenery skips theme() and has no JIN fallback, so the scene is null when Scenes has
         * nothing for that id.
         */
        return ResolvedTheme(full, scene(ids.scenery), c)
    }
}
