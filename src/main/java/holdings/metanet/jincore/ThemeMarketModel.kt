package holdings.metanet.jincore

/**
 * Pure theme-market model: the toggle semantics behind the layer checkbox sheet,
 * and the market's status copy.
 */
object ThemeMarketModel {
    /** The layers the user may tick for a listing — the layers its own pack bundles. */
    fun layerChoices(l: ThemeListing): List<ThemeLayer> =
        ThemeLayer.entries.filter { it in l.layers }

    /**
     * Apply a checkbox-sheet submission: for each ticked layer the installed listing
     * actually bundles, set that layer to [id]; every other layer is left exactly as
     * it was. Returns [c] unchanged when no installed listing has [id].
     */
    fun applyLayers(
        c: ThemeChoice, id: String, layers: Set<ThemeLayer>,
        listings: List<ThemeListing>,
    ): ThemeChoice {
        // Uninstalled listings never match, even with the same id, and the first installed match
        // wins.
        val listing = listings.find { it.id == id && it.installed } ?: return c
        var out = c
        // Ticked layers the listing doesn't bundle are skipped. An empty set returns c unchanged.
        for (layer in layers) {
            if (layer in listing.layers) out = ThemeChooserModel.withLayer(out, layer, id)
        }
        return out
    }

    /** Row status: installed; blocked by the gate (publisher allow-list / paid-before-
     *  entitlement) with the gate's OWN copy; free; or paid and bought. */
    fun status(
        e: MarketEntry,
        installed: Boolean,
        entitlements: EntitlementSource = NoPurchasesYet,
    ): String = when {
        // Installed takes precedence over any gate block.
        installed -> "Installed"
        // The gate copy is capitalized for display, so "purchases aren't open yet" becomes
        // "Purchases aren't open yet".
        ThemeMarketGate.blockedReason(e, entitlements) != null ->
            ThemeMarketGate.blockedReason(e, entitlements)!!
                .replaceFirstChar { it.uppercase() }
        // Any entry past this branch is paid and has an entitlement, so it shows as bought.
        e.free -> "Free"
        else -> "${e.priceCsp} CSP · bought"
    }
}
