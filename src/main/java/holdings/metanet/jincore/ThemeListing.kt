package holdings.metanet.jincore

/** One theme as a chooser or market lists it. */
data class ThemeListing(
    val id: String, val name: String, val universe: String, val blurb: String,
    val csp: Long, val layers: Set<ThemeLayer>, val installed: Boolean,
)

/** Anything that lists themes. */
interface ThemeSource {
    fun listings(): List<ThemeListing>
}

/** Pure choice edits behind the theme chooser. */
object ThemeChooserModel {
    /** [c] with [layer] pinned to [id]; every other layer is kept. */
    fun withLayer(c: ThemeChoice, layer: ThemeLayer, id: String): ThemeChoice = c.copy(layers = c.layers + (layer to id))
}
