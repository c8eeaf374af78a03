/*
 * Tests the theme market's catalog parser, its install gate and its display model. Catalog rows
 * come from entry, which takes size and sha256 from the pack JSON itself, so a gate check passes
 * only for those exact bytes. ThemeMarketGate compares a pack with its row and an
 * EntitlementSource. Its Allow carries a PaidApproval that ThemeCatalog.installPack accepts.
 * ThemeMarketModel turns a row into a status label and merges chosen layers into a ThemeChoice.
 */
package holdings.metanet.jincore

import holdings.metanet.jincore.ThemeLayer.COLORS
import holdings.metanet.jincore.ThemeLayer.SCENERY
import holdings.metanet.jincore.ThemeMarketGate.NOT_LISTED
import holdings.metanet.jincore.ThemeMarketGate.PURCHASES_CLOSED
import holdings.metanet.jincore.ThemeMarketGate.blockedReason
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeMarketTest {
    /**
     * Builds a row for a pack whose name equals its id, with publisher jin-council, the colors
     * layer, and the byte length and hash of json.
     */
    private fun entry(id: String, json: String, csp: Long = 0) =
        MarketEntry(id, id, "jin", "", "jin-council", 1, csp, setOf(COLORS), json.length, Signed.sha256Hex(json))
    private val free = tk("mk-free")
    private val e = entry("mk-free", free)
    private val paid = tk("mk-paid", "\"csp\":0" to "\"csp\":50")
    private val p = entry("mk-paid", paid, 50)
    // A test's own purchases; the app has none (NoPurchasesYet).
    private val bought = EntitlementSource { Entitlement(it, p.sha256, 60) }
    /**
     * Returns the gate's denial reason, or null when it allows, using NoPurchasesYet unless
     * another source is given.
     */
    private fun deny(e: MarketEntry, json: String, s: EntitlementSource = NoPurchasesYet) =
        (ThemeMarketGate.check(e, json, s) as? ThemeMarketGate.Decision.Deny)?.why

    @Test fun catalogParserDropsBadRows() {
        // The row the parser should keep: lowercase id, listed publisher, 64 lowercase hex digits,
        // free, 900 bytes, and one unknown layer name.
        val good = mapOf("id" to "ok", "publisher" to "jin-council", "sha256" to "a".repeat(64), "name" to "<b>Neon</b>",
            "priceCsp" to 0, "bytes" to 900, "layers" to JSONArray("[\"colors\",\"sounds\"]"))
        // Each pair spoils one field of the good row: uppercase id, a publisher with a space, an
        // uppercase hash, a name that strips to nothing, an uppercase universe, a negative price,
        // 16385 bytes, and no known layer.
        val bad = listOf("id" to "Ok", "publisher" to "x y", "sha256" to "A".repeat(64), "name" to "<>", "universe" to "Bad",
            "priceCsp" to -1, "bytes" to 16385, "layers" to JSONArray("[\"sounds\"]"))
        // The good row, a copy without priceCsp under id np, a second row with id ok, then one row
        // per spoiled field with ids r0 to r7.
        val rows = listOf(good, good - "priceCsp" + ("id" to "np"), good + ("name" to "Twin")) + bad.mapIndexed { i, kv -> good + ("id" to "r$i") + kv }
        fun cat(schema: String = ThemeCatalogParser.SCHEMA, rs: List<Map<String, Any>> = rows) =
            JSONObject().put("schema", schema).put("packs", JSONArray(rs.map { JSONObject(it) })).toString()
        // One row stands: the first per id, markup stripped from its name, unknown layers dropped.
        assertEquals(listOf(MarketEntry("ok", "bNeon/b", "jin", "", "jin-council", 1, 0, setOf(COLORS), 900, "a".repeat(64))),
            ThemeCatalogParser.parse(cat()))
        // Each of these yields no rows: no text, another schema version, a row with deeply nested
        // arrays, and the catalog padded with 65536 spaces.
        for (j in listOf(null, cat("jin-theme-catalog/2"), cat(rs = listOf(good + ("x" to JSONArray("[[[1]]]")))), cat() + " ".repeat(65_536)))
            assertEquals(emptyList<MarketEntry>(), ThemeCatalogParser.parse(j))
    }

    @Test fun gateCheckAndBlockedReason() {
        assertEquals(ThemeMarketGate.Decision.Allow(null), ThemeMarketGate.check(e, free))
        val three = BundledPacks.THREE_KINGDOMS
        val stranger = tk("mk-author", "jin-council" to "someone")
        // Each pair is the expected reason and the one returned. The cases are an unlisted
        // publisher, bytes with an extra space, an uppercase hash, another id, a bundled id and an
        // author other than the publisher. They also cover a wrong price, a paid pack with no
        // purchases, and purchases too small or for other bytes.
        for ((w, got) in listOf(
            NOT_LISTED to deny(e.copy(publisher = "someone"), free),
            "pack does not match the catalog" to deny(e, "$free "),
            "pack does not match the catalog" to deny(e.copy(sha256 = e.sha256.uppercase()), free),
            "pack id does not match the catalog" to deny(e.copy(id = "other"), free),
            "id belongs to a bundled theme" to deny(entry("three-kingdoms", three), three),
            "pack author does not match the publisher" to deny(entry("mk-author", stranger), stranger),
            "pack price does not match the catalog" to deny(e.copy(priceCsp = 5), free),
            PURCHASES_CLOSED to deny(p, paid),
            "purchase does not cover this pack" to deny(p, paid) { Entitlement(it, p.sha256, 40) },
            "purchase does not cover this pack" to deny(p, paid) { Entitlement(it, e.sha256, 60) },
        )) assertEquals(w, got)
        val ok = ThemeMarketGate.check(p, paid, bought) as ThemeMarketGate.Decision.Allow
        // The approval records the entitlement's 60, not the price of 50, with the catalog hash.
        assertEquals(PaidApproval("mk-paid", 60, p.sha256), ok.approval)
        // The gate's approval opens the catalog's paid gate for these bytes.
        assertNull(ThemeCatalog.installPack(paid, approval = ok.approval))

        // blockedReason needs no pack bytes. An unlisted publisher is reported even with a
        // purchase. A paid row without an entitlement is closed, and a free row or a covered
        // purchase is open.
        assertEquals(listOf(NOT_LISTED, PURCHASES_CLOSED, null, null),
            listOf(blockedReason(p.copy(publisher = "x"), bought), blockedReason(p), blockedReason(p, bought), blockedReason(e)))
    }

    @Test fun modelStatusAndApplyLayers() {
        // Installed wins over price, a paid row without purchases reads closed, an unlisted
        // publisher gets its note, free reads Free, and a covered purchase shows price and bought.
        assertEquals(listOf("Installed", "Purchases aren't open yet", "This publisher isn't on the allow-list", "Free", "50 CSP · bought"),
            with(ThemeMarketModel) { listOf(status(p, true), status(p, false), status(e.copy(publisher = "x"), false), status(e, false), status(p, false, bought)) })
        val l = ThemeListing("mk", "Mk", "Jin Dynasty", "", 0, setOf(COLORS, SCENERY), true)
        val c = ThemeChoice("jin", mapOf(ThemeLayer.TYPE to "plain"))
        // Only the requested layers the listing offers are set to mk: ICONS is dropped since the
        // listing lacks it, and the existing TYPE entry stays.
        assertEquals(c.copy(layers = c.layers + mapOf(COLORS to "mk", SCENERY to "mk")),
            ThemeMarketModel.applyLayers(c, "mk", setOf(COLORS, SCENERY, ThemeLayer.ICONS), listOf(l)))
        // An uninstalled listing, or an id no listing has, leaves the choice as it was.
        assertEquals(c, ThemeMarketModel.applyLayers(c, "mk", setOf(COLORS), listOf(l.copy(installed = false))))
        assertEquals(c, ThemeMarketModel.applyLayers(c, "nope", setOf(COLORS), listOf(l)))
    }
}
