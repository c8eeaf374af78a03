package holdings.metanet.jinos

/**
 * The pure update decision for one package, along with its device-state
 * inputs. No Android types: the caller reads the device state and hands it in,
 * so every branch is a plain JVM function.
 */
object UpdatePlan {

    /**
     * What the device reports about one package. A negative [installedVersion]
     * means the package is not installed.
     */
    data class DeviceState(
        val installedVersion: Int,
        /** This package is crash-looping on this device. */
        val crashLooping: Boolean,
        /** A reinstall of the installed version is requested. */
        val repairWanted: Boolean,
    )

    sealed interface Decision {
        data class Update(val app: OsIndex.App) : Decision
        data class Reinstall(val app: OsIndex.App) : Decision
        data class Install(val app: OsIndex.App) : Decision
        /** The bundle entry is withdrawn; nothing is installed or updated. */
        data object HoldWithdrawn : Decision
        /** Crash-looping and no newer, non-withdrawn build is available. */
        data object HoldForFix : Decision
        /** Not in the OS bundle index; left alone. */
        data object UnknownApp : Decision
        /**
         * Also returned when the installed version is above the entry's, e.g. installed 12 and
         * entry 10, even with repairWanted.
         */
        data object UpToDate : Decision
    }

    /**
     * Branch order decides the result. A crash-looping install of a withdrawn entry yields
     * HoldForFix, not HoldWithdrawn.
     */
    fun decide(entry: OsIndex.App?, s: DeviceState): Decision = when {
        entry == null -> Decision.UnknownApp
        // An uninstalled package ignores crashLooping and repairWanted.
        s.installedVersion < 0 -> {
            // not installed
            if (entry.withdrawn) Decision.HoldWithdrawn else Decision.Install(entry)
        }
        // Crash-loop state is checked before the withdrawn check.
        s.crashLooping -> {
            // Move off a crash-looping build only to a strictly newer,
            // non-withdrawn version; anything else is held.
            if (!entry.withdrawn && entry.versionCode > s.installedVersion) {
                Decision.Update(entry)
            } else {
                // Crash-looping overrides repairWanted. With installed 7 and entry 7, this holds
                // rather than reinstalling the same build.
                Decision.HoldForFix
            }
        }
        // A healthy install of a withdrawn entry is held.
        entry.withdrawn -> Decision.HoldWithdrawn
        // Reached only for a healthy install of a non-withdrawn entry.
        entry.versionCode > s.installedVersion -> Decision.Update(entry)
        // Same build with a repair requested: reinstall it.
        s.repairWanted && entry.versionCode == s.installedVersion -> Decision.Reinstall(entry)
        else -> Decision.UpToDate
    }
}
