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
        // The file name is fixed, so each fetch overwrites the previous copy.
        val tmp = File(ctx.cacheDir, "jinos-index.json")
        val url = "https://releases.example".trimEnd('/') + OsIndex.INDEX_PATH
        // A null result means the download failed and is turned into a failure.
        JinNative.download(ctx, url, OsIndex.INDEX_PATH, tmp)
            ?: error("release index download failed")
        // getOrThrow makes a parse failure this call's failure too.
        OsIndex.parse(tmp.readText()).getOrThrow()
    }
}
