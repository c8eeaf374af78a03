/*
 * Tests ThemeClient and ThemeStore with the BrowserThemes content provider registered under
 * ThemeClient.AUTHORITY. Packs are written straight into the ui shared preferences under
 * themePacks, as a restore would leave them. sync installs those packs and calls its callback with
 * the current choice only when something changed. save makes the new choice current at once, and
 * ThemeStore catches up later. ThemeStore.resolve also accepts the legacy bare theme id and a
 * priced pack that has no approval.
 */
package holdings.metanet.jincore

import holdings.metanet.stubs.BrowserThemes
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeClientTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Replacement pair for tk that prices a pack at 40 CSP.
     */
    private val csp40 = "\"csp\":0" to "\"csp\":40"

    /** What a restore (or Jin Browser's own installs) leaves in ThemeStore's file: packs bought elsewhere. */
    private fun storedPacks(vararg json: String) =
        ctx.getSharedPreferences("ui", 0).edit().putString("themePacks", JSONArray(json.toList()).toString()).commit()

    @Test fun syncInstallsBrowserPacksRepaintsOnChangeAndSaveReachesBrowser() {
        Robolectric.setupContentProvider(BrowserThemes::class.java, ThemeClient.AUTHORITY)
        storedPacks(tk("sync-paid", csp40))
        ThemeStore.set(ctx, ThemeChoice("sync-paid"))
        val kv = ThemeClient.kv(ctx)
        val seen = LinkedBlockingQueue<ThemeChoice>()
        ThemeClient.sync(ctx, kv) { seen.add(it) }
        assertEquals(ThemeChoice("sync-paid"), seen.poll(3000, MILLISECONDS))
        assertEquals("sync-paid", ThemeCatalog.pack("sync-paid")?.id)
        ThemeClient.sync(ctx, kv) { seen.add(it) }
        // A second sync with nothing changed must report nothing within 300 ms.
        assertNull(seen.poll(300, MILLISECONDS))
        // A new pack alone repaints.
        storedPacks(tk("sync-paid", csp40), tk("sync-two"))
        ThemeClient.sync(ctx, kv) { seen.add(it) }
        assertEquals(ThemeChoice("sync-paid"), seen.poll(3000, MILLISECONDS))
        assertEquals("sync-two", ThemeCatalog.theme("sync-two").id)

        val c = ThemeChoice("sync-paid", mapOf(ThemeLayer.COLORS to "plain"))
        ThemeClient.save(ctx, c)
        assertEquals(c, ThemeClient.current(ctx))
        // ThemeStore does not hold the saved choice yet, so the main looper is run until it does.
        waitFor { ThemeStore.choice(ctx) == c }
        assertEquals(c, ThemeStore.choice(ctx))
    }

    @Test fun themeStoreKeepsChoiceAndPacksAcrossARestore() {
        // Restored: the legacy bare theme id and a bought pack, with no purchase approval on this device.
        storedPacks("not a pack", tk("restored-paid", csp40))
        ctx.getSharedPreferences("ui", 0).edit().putString("theme", "restored-paid").commit()
        // The pack is not in the catalog yet, so resolve must pick it up from the stored packs.
        assertNull(ThemeCatalog.pack("restored-paid"))
        val r = ThemeStore.resolve(ctx)
        assertEquals("restored-paid", r.colors.id)
        assertEquals("restored-paid", r.scene?.scene)
        assertEquals(ThemeChoice("restored-paid"), ThemeStore.choice(ctx))
    }
}
