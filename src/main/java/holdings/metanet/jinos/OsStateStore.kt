package holdings.metanet.jinos

import android.content.Context
import android.content.SharedPreferences

// Persistent OS state. `recordInstall` is the caller's job on every successful verified install:
// it clears the crash history and the repair flag.
class OsStateStore(ctx: Context) {
  private val prefs = ctx.getSharedPreferences("jinos-state", Context.MODE_PRIVATE)

  private fun loop(pkg: String): CrashLoop {
    val c = CrashLoop()
    val s = prefs.getString("crash.$pkg", null)
    // A missing or empty value yields a fresh CrashLoop; entries that don't parse as Long are
    // dropped, not fatal.
    if (!s.isNullOrEmpty()) c.restore(s.split(',').mapNotNull { it.toLongOrNull() })
    return c
  }

  /**
   * History is stored as comma-joined millisecond timestamps; apply() writes asynchronously.
   */
  private fun saveLoop(pkg: String, c: CrashLoop) = prefs.edit()
    .putString("crash.$pkg", c.snapshot().joinToString(",")).apply()

  /**
   * Read, append, write back: the whole history is rewritten on every crash.
   */
  fun recordCrash(pkg: String, nowMs: Long) { val c = loop(pkg); c.record(nowMs); saveLoop(pkg, c) }
  fun isLooping(pkg: String, nowMs: Long): Boolean = loop(pkg).isLooping(nowMs)
  fun clearCrashes(pkg: String) = prefs.edit().remove("crash.$pkg").apply()

  fun setRepairWanted(pkg: String, wanted: Boolean) = prefs.edit().putBoolean("repair.$pkg", wanted).apply()
  fun repairWanted(pkg: String): Boolean = prefs.getBoolean("repair.$pkg", false)

  // The single place a verified install is recorded: clear repair flag, forget loops.
  fun recordInstall(pkg: String) { clearCrashes(pkg); setRepairWanted(pkg, false) }

  // Idempotency marker: set once the initial fleet provisioning succeeds.
  fun provisioned(): Boolean = prefs.getBoolean("provisioned", false)
  fun setProvisioned() = prefs.edit().putBoolean("provisioned", true).apply()

  // Wifi prefetch toggle: off by default.
  fun prefetchOnWifi(): Boolean = prefs.getBoolean("prefetchOnWifi", false)
  fun setPrefetchOnWifi(on: Boolean) = prefs.edit().putBoolean("prefetchOnWifi", on).apply()

  // UI string for one index entry (pure function of local state + the index).
  fun statusLine(pkg: String, installedVersion: Int, entry: OsIndex.App?): String = when {
    entry == null -> "not in the Jin index"
    // Withdrawn wins over every other state, even when the app is not installed.
    entry.withdrawn -> "build ${entry.versionName} held by the court"
    installedVersion < 0 -> "tap to install ${entry.versionName}"
    // The loop check runs before the version comparison, so a looping app with a newer build shows
    // "fix ready", not "update pending".
    isLooping(pkg, System.currentTimeMillis()) ->
      if (entry.versionCode > installedVersion) "fix ${entry.versionName} ready" else "unstable build held — fix coming"
    entry.versionCode > installedVersion -> "update to ${entry.versionName} pending"
    else -> "current (${entry.versionName})"
  }
}
