package holdings.metanet.jincore

import android.graphics.Typeface

/** One render-ready theme: palette, type, layout and glyph names, as [ThemePack.toTheme] lays them. */
data class JinTheme(
    val id: String,
    val name: String,
    val blurb: String,
    val roomName: String,
    val bg: Int, val surface: Int, val surfaceHi: Int, val accent: Int, val onAccent: Int,
    val text: Int, val muted: Int,
    val ok: Int, val bad: Int,       // JIN's own security tones (SecurityColors)
    val light: Boolean,
    val titleFont: Typeface, val bodyFont: Typeface,
    val titleSize: Float, val titleCaps: Boolean,
    val radiusDp: Int,
    val layout: HomeLayout,
    val backdrop: Backdrop,
    val enter: Enter,
    val navGlyphs: List<String>?,    // null = JIN's default nav
    val glyphs: Map<String, String>,
)

/** A [ThemeChoice] resolved: the composed theme and its scene (null when none is known for the id). */
data class ResolvedTheme(val colors: JinTheme, val scene: SceneSpec?, val choice: ThemeChoice)

/** How the home screen lays out its apps. */
enum class HomeLayout { GRID2 }

/** The pattern behind the cards. */
enum class Backdrop { NONE, LATTICE }

/** How a screen comes in. */
enum class Enter { FADE, UNFURL }
