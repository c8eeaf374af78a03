package holdings.metanet.jinos

import android.content.Context
import holdings.metanet.jincore.JinNative
import java.io.File

object OsIndexFetch {

    /**
     * Fetch + parse the live release index.
     *
     * Returns a parsed+validated list or the first failure.
     */
    fun fetch(ctx: Context): Result<List<OsIndex.App>> = runCatching {
        // Each fetch downloads into a file of its own, deleted once read, so concurrent fetches
        // never read each other's half-written copy.
        val tmp = File.createTempFile("jinos-index", ".json", ctx.cacheDir)
        val url = "https://releases.example" + OsIndex.INDEX_PATH
        // A null result means the download failed and is turned into a failure.
        JinNative.download(ctx, url, OsIndex.INDEX_PATH, tmp)
            ?: run { tmp.delete(); error("release index download failed") }
        // getOrThrow makes a parse failure this call's failure too.
        OsIndex.parse(tmp.readText().also { tmp.delete() }).getOrThrow()
    }
}
