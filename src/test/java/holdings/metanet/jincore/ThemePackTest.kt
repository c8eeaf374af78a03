/*
 * Tests ThemePack parsing, refusal and clamping, and its conversion to a Theme, all against
 * variants of the bundled Three Kingdoms pack. tk edits the pack's JSON by plain string
 * replacement and fails its check when a swap matches nothing, so a swap that stops fitting the
 * bundled text breaks the test rather than quietly testing the unmodified pack. parse gives either
 * Result.Ok with a pack or Result.Rejected with a reason, and the helpers pull out whichever one a
 * test needs.
 */
package holdings.metanet.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bundled Three Kingdoms pack as [id] (its name too), each pair swapped in (each must hit). */
fun tk(id: String, vararg swap: Pair<String, String>) =
    swap.fold(BundledPacks.THREE_KINGDOMS.replace("\"id\":\"three-kingdoms\"", "\"id\":\"$id\"").replace("Three Kingdoms · 三國", id)) { s, (a, b) -> s.replace(a, b).also { check(it != s) } }

@RunWith(RobolectricTestRunner::class)
class ThemePackTest {
    /**
     * Gives the rejection reason, or null when parsing succeeds, because the as? cast turns an Ok
     * result into null.
     */
    private fun why(vararg swap: Pair<String, String>, bundled: Boolean = false) =
        (ThemePack.parse(tk("p", *swap), bundled) as? ThemePack.Result.Rejected)?.why
    /**
     * Swaps one whole JSON string field: set("text", "#EFE7D6", "#5A5A5A") turns "text":"#EFE7D6"
     * into "text":"#5A5A5A", so it only hits where that exact key and value sit together.
     */
    private fun set(k: String, a: String, b: String) = "\"$k\":\"$a\"" to "\"$k\":\"$b\""
    /**
     * Throws if the pack is rejected (the cast) or has no scenery (the !!).
     */
    private fun scene(vararg swap: Pair<String, String>) = (ThemePack.parse(tk("p", *swap)) as ThemePack.Result.Ok).pack.scenery!!

    @Test fun parseRefusals() {
        // A name imitating an official label, refused for a downloaded pack but let through for a
        // bundled one below.
        val trust = set("name", "p", "0ff1c1al K.i.n.g.d.o.m.s")
        // Opening of the scenery entry with seed 109; the last case puts three extra objects
        // carrying only a seed and a colour ahead of it, and the pack is refused as bad scenery.
        val r = "{\"seed\":109,"
        // Each case changes one thing in a pack that is otherwise accepted and expects that exact
        // reason; dropping the last nav glyph, for example, leaves four.
        for ((w, swap) in listOf(
            "text contrast too low" to set("text", "#EFE7D6", "#5A5A5A"),
            "muted text contrast too low" to set("muted", "#9BA6B3", "#303840"),
            "button text contrast too low" to set("onAccent", "#14100C", "#C04030"),
            "security colours unreadable on this palette" to set("surfaceHi", "#1F2A38", "#4A4A4A"),
            "palette colours must be opaque" to set("bg", "#0E1218", "#800E1218"),
            "sounds must be off by default" to set("default", "off", "on"),
            "name, author or description imitates a trust label" to trust,
            "nested too deeply" to ("\"stars\":0" to "\"stars\":[[[[[[[0]]]]]]]"),
            "nav needs 5 glyphs" to (",\"更\"]" to "]"),
            "bad nav glyph" to ("\"更\"]" to "\"AB\"]"),
            "bad glyph capsa" to set("capsa", "寶", "\u0007"),
            "bad scenery" to ("\"sky\":[\"#0B0F16\"," to "\"sky\":["),
            "bad scenery" to (r to "$r\"color\":\"#000000\"},".repeat(3) + r),
        )) assertEquals(w, why(swap))
        // The unmodified pack passes, so each refusal above comes from its swap alone.
        assertNull(why())
        assertNull(why(trust, bundled = true))
        // Numbers out of bounds are clamped, not refused.
        val s = scene("\"r\":0.10" to "\"r\":0.9", "\"ridge\":1" to "\"ridge\":9", "\"stars\":0" to "\"stars\":500", "\"base\":0.60" to "\"base\":-3")
        // Bounds seen through clamping: orb radius 0.9 becomes 0.3, ridge 9 becomes 3, stars 500
        // becomes 120 and ridge base -3 becomes 0.2.
        assertEquals(listOf(0.3f, 3, 120, 0.2f), listOf(s.orbR, s.pavilionRidge, s.stars, s.ridges[0].base))
    }

    @Test fun toThemeLaysLayersOverJin() {
        fun theme(vararg swap: Pair<String, String>) = ThemePack.toTheme((ThemePack.parse(tk("tt", *swap)) as ThemePack.Result.Ok).pack)
        val full = theme()
        // 0xFFD9573B is an opaque ARGB colour whose toInt wraps to a negative Int, matching how
        // the theme stores accent.
        assertEquals(listOf(0xFFD9573B.toInt(), 14, 27f, Backdrop.LATTICE, Enter.UNFURL, 5), listOf(full.accent, full.radiusDp, full.titleSize, full.backdrop, full.enter, full.navGlyphs?.size))
        // Security tones are Jin's own, never the pack's; layers a pack lacks (here palette and type) keep Jin's.
        assertEquals(SecurityColors.bad(false), full.bad)
        // Renaming the palette and type keys leaves the pack without those layers, and parse still
        // returns Ok, as the cast shows.
        val t = theme("\"palette\":" to "\"x\":", "\"type\":" to "\"y\":")
        val j = Themes.JIN
        // The name and glyph layers still come from the pack even though its palette and type fall
        // back to Jin's.
        assertEquals(listOf(j.bg, j.accent, j.titleFont, j.radiusDp, "universe pack · three-kingdoms", "學", 5),
            listOf(t.bg, t.accent, t.titleFont, t.radiusDp, t.roomName, t.glyphs["school"], t.navGlyphs?.size))
        // An icons layer without nav keeps the base's nav.
        val n = ThemePack.toTheme((ThemePack.parse(tk("tn", "\"nav\":" to "\"x\":")) as ThemePack.Result.Ok).pack, base = full)
        assertEquals(full.navGlyphs, n.navGlyphs)
    }
}
