/*
 * Tests ThemeCatalog's pack install and paid gate, its built-in ids, the layer mixing in resolve,
 * and ThemeChoice parsing. A priced pack installs only with a PaidApproval for the same id, an
 * amount at least the price, and the hash of its exact bytes. It also installs when marked
 * restored or bundled. Refused packs leave no theme or scene, and built-in ids cannot be
 * overwritten.
 */
package holdings.metanet.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeCatalogTest {
    @Test fun installPackPaidGateAndBuiltInIds() {
        // tk with a replacement pair rewrites the pack JSON, here raising the price from 0 to 50
        // CSP.
        val paid = tk("cat-paid", "\"csp\":0" to "\"csp\":50")
        val sha = Signed.sha256Hex(paid)
        // Refused in turn: no approval, 40 below the price of 50, a hash of the bytes plus a
        // trailing space, and an approval for another id.
        for (a in listOf(null, PaidApproval("cat-paid", 40, sha), PaidApproval("cat-paid", 50, Signed.sha256Hex("$paid ")), PaidApproval("other", 50, sha)))
            assertEquals(ThemeCatalog.PAID_REFUSED, ThemeCatalog.installPack(paid, approval = a))
        // A refused pack leaves nothing behind.
        assertEquals(listOf(null, null, "jin"), listOf(ThemeCatalog.pack("cat-paid"), Scenes.forTheme("cat-paid"), ThemeCatalog.theme("cat-paid").id))
        // An approval of 60 covers a price of 50, so paying more than the price is accepted.
        assertNull(ThemeCatalog.installPack(paid, approval = PaidApproval("cat-paid", 60, sha)))
        assertEquals(listOf("cat-paid", "cat-paid"), listOf(ThemeCatalog.theme("cat-paid").id, Scenes.forTheme("cat-paid")?.scene))
        // Restored and bundled packs install at a price without any approval.
        assertNull(ThemeCatalog.installPack(tk("cat-restored", "\"csp\":0" to "\"csp\":50"), restored = true))
        assertNull(ThemeCatalog.installPack(tk("cat-bundled", "\"csp\":0" to "\"csp\":50"), bundled = true))
        // Built-in ids are never taken.
        assertEquals("id belongs to a built-in theme", ThemeCatalog.installPack(tk("plain")))
        // The built-in plain theme is still the very instance at Themes.ALL[1].
        assertSame(Themes.ALL[1], ThemeCatalog.theme("plain"))
        // An uppercase id is refused.
        assertEquals("bad id", ThemeCatalog.installPack(tk("Cat")))
    }

    @Test fun resolveMixesLayers() {
        ThemeCatalog.installPack(tk("mix"))
        val r = ThemeCatalog.resolve(ThemeChoice("plain", mapOf(ThemeLayer.COLORS to "mix", ThemeLayer.SCENERY to "mix", ThemeLayer.ICONS to "gone")))
        // Colours from mix, type from the base (plain), icons from Jin (gone is not installed), scenery from mix.
        assertEquals(listOf("mix", 0xFFD9573B.toInt()), listOf(r.colors.id, r.colors.accent))
        assertEquals(listOf(18, 26f, Backdrop.NONE), listOf(r.colors.radiusDp, r.colors.titleSize, r.colors.backdrop))
        assertEquals(listOf(null, emptyMap<String, String>()), listOf(r.colors.navGlyphs, r.colors.glyphs))
        assertEquals("mix", r.scene?.scene)
        // A choice with no layers resolves to the same object the catalog holds for that id.
        assertSame(ThemeCatalog.theme("mix"), ThemeCatalog.resolve(ThemeChoice("mix")).colors)
        // Scenery has no fallback: a theme without a scene resolves to none.
        assertNull(ThemeCatalog.resolve(ThemeChoice("space")).scene)
    }

    @Test fun choiceParseFallsBack() {
        // Null and malformed JSON both fall back to the jin base with no layers.
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse(null))
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse("{oops"))
        // The base with a space and capitals falls back to jin, the unknown sounds layer and the
        // value UP are dropped, and only colors survives.
        assertEquals(ThemeChoice("jin", mapOf(ThemeLayer.COLORS to "space")),
            ThemeChoice.parse("""{"base":"Bad Base","layers":{"colors":"space","type":"UP","sounds":"x"}}"""))
        val c = ThemeChoice("space", mapOf(ThemeLayer.ICONS to "three-kingdoms"))
        // toJson output parses back to an equal choice.
        assertEquals(c, ThemeChoice.parse(c.toJson()))
    }
}
