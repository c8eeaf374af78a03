/*
 * Puts this file's top-level declarations under the JVM class OsProvisionerKt.
 */
@file:JvmName("OsProvisionerKt")

package holdings.metanet.jinos

/**
 * Java code reads this as the static field OsProvisionerKt.TAG.
 */
const val TAG = "JinOs"
