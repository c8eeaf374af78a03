package holdings.metanet.jincore

// The layers a theme can supply, each with its storage key and display label.
enum class ThemeLayer(val key: String, val label: String) {
    /**
     * Declaration order is the order layerChoices lists layers in.
     */
    SCENERY("scenery", "Scenery"),
    COLORS("colors", "Colors"),
    TYPE("type", "Type"),
    ICONS("icons", "Icons"),
}
