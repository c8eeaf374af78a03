/*
 * Checks that the bundled Three Kingdoms pack is listed in the local catalog as installed with
 * every theme layer, alongside the built-in themes. It also checks that resolving it yields its
 * own accent, scene and glyphs while its bad colour equals SecurityColors.bad(false).
 */
package holdings.metanet.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledThemeTest {
    @Test fun bundledPackIsSeededListedAndResolves() {
        val listing = LocalThemeCatalog.listings().single { it.id == "three-kingdoms" }
        assertEquals("Three Kingdoms", listing.universe)
        assertTrue(listing.installed && ThemeLayer.entries.all { it in listing.layers })
        assertTrue(LocalThemeCatalog.listings().map { it.id }.containsAll(listOf("jin", "plain", "space", "porcelain")))

        val r = ThemeCatalog.resolve(ThemeChoice("three-kingdoms"))
        assertEquals("three-kingdoms", r.colors.id)
        assertEquals(0xFFD9573B.toInt(), r.colors.accent)
        assertEquals(SecurityColors.bad(false), r.colors.bad)
        assertEquals("three-kingdoms", r.scene?.scene)
        assertEquals("學", r.colors.glyphs["school"])
    }
}
