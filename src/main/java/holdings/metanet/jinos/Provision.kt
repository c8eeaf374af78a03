package holdings.metanet.jinos

// Initial provisioning policy: which index entries to install on a fresh device.
object Provision {
  data class Fleet(
    val installed: Map<String, Int>,  // packageName -> versionCode; ABSENT key = missing
    val wifiConnected: Boolean,
    val prefetchOnWifi: Boolean,
  )

  // The ordered install list. Live core apps that are missing or outdated always come first;
  // non-core apps are added only when wifi prefetch is on and wifi is connected.
  // Withdrawn entries never install.
  fun plan(index: List<OsIndex.App>, fleet: Fleet): List<OsIndex.App> {
    /**
     * An absent key means missing, so it needs work; otherwise only a strictly newer build does.
     * Installed 3, entry 5: true; installed 5: false.
     */
    fun needsWork(e: OsIndex.App) = fleet.installed[e.packageName]?.let { e.versionCode > it } ?: true
    val live = OsIndex.live(index)
    val core = live.filter { it.core && needsWork(it) }
    /**
     * Both flags are required; either off gives the core-only list.
     */
    if (!fleet.prefetchOnWifi || !fleet.wifiConnected) return core
    // Prefetch is additive and wifi-only: everything live not already current.
    val prefetch = live.filter { !it.core && needsWork(it) }
    return core + prefetch
  }

  // Install-on-demand: look the entry up by id, then by package name. Null = unknown or withdrawn.
  fun onDemand(index: List<OsIndex.App>, idOrPackage: String): OsIndex.App? {
    // An id match takes precedence over a package-name match.
    val entry = OsIndex.byId(index, idOrPackage) ?: OsIndex.byPackage(index, idOrPackage)
    return entry?.takeUnless { it.withdrawn }
  }
}
