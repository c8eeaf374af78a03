package holdings.metanet.jincore

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import org.json.JSONArray

/**
 * Same-device theme sync for the other in-family browsers.
 *
 * Theme sync is a soft feature; a missing provider should never crash the caller.
 * Every ContentResolver call is wrapped in try/catch that returns null on failure,
 * and callers fall back to the local KV cache.
 *
 * Storage:
 *   * In Browser itself: ThemeStore holds the choice.
 *   * In clients: a KeyValue over the `jin-theme` shared prefs caches the choice and
 *     the pack list, overwritten on every successful sync that saw a change.
 */
object ThemeClient {
    const val AUTHORITY = "holdings.metanet.jinbrowser.themes"
    const val URI = "content://$AUTHORITY/choice"
    const val COLUMN = "choice"
    const val URI_PACKS = "content://$AUTHORITY/packs"
    const val COLUMN_PACKS = "packs"

    private const val K = "theme.choice"
    private const val KP = "theme.packs"

    /** Local theme cache backed by the `jin-theme` shared prefs file. */
    fun kv(ctx: Context): KeyValue =
        StoreKey.prefs(ctx.getSharedPreferences("jin-theme", Context.MODE_PRIVATE))

    fun cached(kv: KeyValue): ThemeChoice {
        // Install the cached packs BEFORE parsing the choice, so a pack first seen here
        // resolves on first paint. Any failure is ignored.
        runCatching {
            // A missing cache reads as an empty list. Malformed JSON is swallowed by runCatching,
            // and the choice below is still parsed.
            val arr = JSONArray(kv.get(KP) ?: "[]")
            for (i in 0 until arr.length()) ThemeCatalog.installPack(arr.getString(i), restored = true)
        }
        return ThemeChoice.parse(kv.get(K))
    }

    /** Synchronous, exception-safe. Queries the provider; run off the main thread. */
    fun fetchFromBrowser(ctx: Context): ThemeChoice? = try {
        // If the provider isn't installed, query returns a null cursor and the result is null.
        // `use` closes the cursor on every path.
        val cursor = ctx.contentResolver.query(Uri.parse(URI), arrayOf(COLUMN), null, null, null)
        cursor?.use { c ->
            if (c.moveToFirst()) ThemeChoice.parse(c.getString(0)) else null
        }
    } catch (e: Exception) {
        // Any provider failure is treated as "no answer"; the caller keeps the cached theme.
        null
    }

    /** Pull the installed pack list from Browser's export provider.
     *  Null on ANY failure = leave the cache untouched. */
    fun fetchPacksFromBrowser(ctx: Context): List<String>? = try {
        val cursor = ctx.contentResolver.query(Uri.parse(URI_PACKS), arrayOf(COLUMN_PACKS), null, null, null)
        cursor?.use { c ->
            if (c.moveToFirst()) {
                // The column holds a JSON array of pack id strings. Any other shape throws, and
                // the catch turns that into null.
                val arr = JSONArray(c.getString(0))
                (0 until arr.length()).map { arr.getString(it) }
            } else null
        }
    } catch (e: Exception) {
        null
    }

    /** Pull pack + choice in one go, cache them, and call [onChange] ONLY when something
     *  actually changed. A failed pack fetch never wipes the cache (see fetchPacksFromBrowser). */
    fun sync(ctx: Context, kv: KeyValue, onChange: (ThemeChoice) -> Unit) {
        Thread {
            // 1) Installed packs from the middleware (null = leave cache untouched).
            var packsChanged = false
            fetchPacksFromBrowser(ctx)?.let { ids ->
                val packsJson = JSONArray(ids).toString()
                // The serialized lists are compared, so the same ids in a new order also count as
                // a change.
                if (packsJson != kv.get(KP)) {
                    kv.put(KP, packsJson)
                    // Register each pack with the catalog so it can be resolved.
                    ids.forEach { ThemeCatalog.installPack(it, restored = true) }
                    // This forces onChange below even when the choice itself is unchanged, so a
                    // choice naming a newly installed pack repaints.
                    packsChanged = true
                }
            }
            // 2) Applied choice.
            val fresh = fetchFromBrowser(ctx) ?: return@Thread
            if (fresh != ThemeChoice.parse(kv.get(K)) || packsChanged) {
                kv.put(K, fresh.toJson())
                // This runs on the worker thread, not the main thread.
                onChange(fresh)
            }
        }.start()
    }

    /** Update the choice. In middleware: write ThemeStore. In clients: write
     *  the local cache (optimistic), then push to Browser best-effort. */
    fun save(ctx: Context, c: ThemeChoice) {
        // Browser itself owns the choice, so it writes its store directly without a provider round
        // trip.
        if (ctx.packageName == "holdings.metanet.jinbrowser") {
            ThemeStore.set(ctx, c)
        } else {
            // The cache is written before the push, so current() shows the new choice at once even
            // if the update fails.
            kv(ctx).put(K, c.toJson())
            Thread {
                try {
                    // A failed push is not retried. The next sync() overwrites the cache with
                    // Browser's choice.
                    ctx.contentResolver.update(Uri.parse(URI), ContentValues().apply {
                        put(COLUMN, c.toJson())
                    }, null, null)
                } catch (_: Exception) { /* absent provider — local cache still updated. */ }
            }.start()
        }
    }

    /** Snapshot for sync paths that can't suspend. */
    fun current(ctx: Context): ThemeChoice =
        if (ctx.packageName == "holdings.metanet.jinbrowser") ThemeStore.choice(ctx)
        else cached(kv(ctx))
}
