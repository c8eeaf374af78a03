/*
 * Backs the KeyValue interface with SharedPreferences and stores every value as a string.
 */
package holdings.metanet.jincore

import android.content.SharedPreferences

/** [KeyValue] over SharedPreferences. `all.keys` for enumeration. */
internal class PrefsKeyValue(private val prefs: SharedPreferences) : KeyValue {
    override fun get(key: String): String? = prefs.getString(key, null)
    /**
     * apply() commits in memory at once and writes to disk in the background.
     */
    override fun put(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    override fun remove(key: String) { prefs.edit().remove(key).apply() }
    override fun keys(): Set<String> = prefs.all.keys.toSet()
}
