// STAND-IN for Jin Browser's theme export provider (authority ThemeClient.AUTHORITY): answers the
// `choice` and `packs` queries from this process's ThemeStore (as the Browser keeps them) and writes
// an update of `choice` there. Runs and tests serve it with Robolectric.setupContentProvider.
package holdings.metanet.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import holdings.metanet.jincore.ThemeChoice
import holdings.metanet.jincore.ThemeClient
import holdings.metanet.jincore.ThemeStore
import org.json.JSONArray

class BrowserThemes : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri.lastPathSegment == ThemeClient.COLUMN_PACKS)
            MatrixCursor(arrayOf(ThemeClient.COLUMN_PACKS)).apply { addRow(arrayOf(JSONArray(ThemeStore.installedPacks(context!!)).toString())) }
        else MatrixCursor(arrayOf(ThemeClient.COLUMN)).apply { addRow(arrayOf(ThemeStore.choice(context!!).toJson())) }

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int {
        ThemeStore.set(context!!, ThemeChoice.parse(v?.getAsString(ThemeClient.COLUMN)))
        return 1
    }

    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
