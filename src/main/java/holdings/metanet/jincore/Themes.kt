package holdings.metanet.jincore

import android.graphics.Typeface

/** The built-in themes. Each palette meets the contrast floors [ThemePack.parse] applies to packs. */
object Themes {
    private fun t(id: String, name: String, blurb: String, room: String, light: Boolean, serif: Boolean, vararg c: Long): JinTheme {
        // c: bg, surface, surfaceHi, accent, onAccent, text, muted.
        val face = if (serif) Typeface.SERIF else Typeface.SANS_SERIF
        return JinTheme(
            id, name, blurb, room,
            c[0].toInt(), c[1].toInt(), c[2].toInt(), c[3].toInt(), c[4].toInt(), c[5].toInt(), c[6].toInt(),
            SecurityColors.ok(light), SecurityColors.bad(light), light,
            Typeface.create(face, Typeface.BOLD), Typeface.create(face, Typeface.NORMAL),
            26f, false, 18, HomeLayout.GRID2, Backdrop.NONE, Enter.FADE, null, emptyMap(),
        )
    }

    val JIN = t("jin", "Jin", "Ink and gold at dusk over the river hills.", "Jin Dynasty", false, true,
        0xFF15110E, 0xFF201A15, 0xFF2C241D, 0xFFD4A84B, 0xFF1A130A, 0xFFF2E9D8, 0xFFA89A86)

    val ALL: List<JinTheme> = listOf(
        JIN,
        t("plain", "Plain", "Quiet greys, nothing in the way.", "Jin Dynasty", false, false,
            0xFF121212, 0xFF1C1C1C, 0xFF282828, 0xFF9DB8E8, 0xFF10182A, 0xFFEDEDED, 0xFFA3A3A3),
        t("space", "Observatory", "Night blue under the star charts.", "Star Observatory", false, false,
            0xFF0A0E1A, 0xFF121A2C, 0xFF1C2642, 0xFF86B4FF, 0xFF0A1226, 0xFFE6ECFF, 0xFF98A4C4),
        t("porcelain", "Porcelain", "Cobalt on white glaze, a garden in daylight.", "Porcelain Garden", true, true,
            0xFFF6F3EC, 0xFFFFFFFF, 0xFFE8EDF4, 0xFF1F4E8C, 0xFFFFFFFF, 0xFF1A2433, 0xFF5A6678),
    )
}

/** JIN's own security tones; a pack never supplies them, and every palette must keep them readable. */
object SecurityColors {
    fun ok(light: Boolean): Int = if (light) 0xFF1B6E3A.toInt() else 0xFF6FCF97.toInt()
    fun bad(light: Boolean): Int = if (light) 0xFFB3261E.toInt() else 0xFFFF7F6E.toInt()
    fun all(light: Boolean): List<Int> = listOf(ok(light), bad(light))
}
