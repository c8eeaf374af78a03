package holdings.metanet.jincore

import android.content.SharedPreferences

/** A small string key-value store. */
interface KeyValue {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
    fun keys(): Set<String>
}

/** Where a [KeyValue] comes from. */
object StoreKey {
    fun prefs(prefs: SharedPreferences): KeyValue = PrefsKeyValue(prefs)
}
