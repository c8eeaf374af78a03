package holdings.metanet.jincore

/** Themes built into the app, listed from the compiled-in [ThemeCatalog]. */
object LocalThemeCatalog : ThemeSource {

  private val UNIVERSE = mapOf(
    "jin" to "Jin Dynasty", "plain" to "Jin Dynasty",
    "space" to "Star Observatory", "porcelain" to "Porcelain Garden",
  )

  private val ALL_LAYERS = ThemeLayer.entries.toSet()

  /** Display name for a universe id; other ids are title-cased from their hyphen-separated parts. */
  fun universeName(id: String): String = when (id) {
    "three-kingdoms" -> "Three Kingdoms"
    "jin" -> "Jin Dynasty"
    else -> id.split('-').joinToString(" ") { it.replaceFirstChar(Char::titlecase) }
  }

  override fun listings(): List<ThemeListing> = ThemeCatalog.all().map { theme ->
    val pack = ThemeCatalog.pack(theme.id)
    ThemeListing(
      id = theme.id,
      name = theme.name,
      universe = pack?.universe?.let(::universeName) ?: UNIVERSE[theme.id] ?: "Jin Dynasty",
      blurb = theme.blurb,
      csp = pack?.price?.csp ?: 0L,
      layers = pack?.layers ?: ALL_LAYERS,
      installed = true,
    )
  }
}
