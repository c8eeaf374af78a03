/*
 * Plain JVM tests of the OS's decision rules, which need no Android runtime: index parsing and
 * refusal, UpdatePlan's choice per device state, Provision's install order and on-demand lookup,
 * CrashLoop's time window and ApkGate's refusals. Each test starts from one accepted case built by
 * app or a raw entry and changes a single input, so each refusal message is tied to one rule.
 */
package holdings.metanet.jinos

import holdings.metanet.jinos.UpdatePlan.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** An index entry with checksum "ab"×32 and versionName "$v.0". */
internal fun app(id: String = "jin-a", pkg: String = "jin.a", v: Int = 5, core: Boolean = true,
    withdrawn: Boolean = false) =
    OsIndex.App(id, pkg, v, "$v.0", "ab".repeat(32), "https://releases.example/a.apk", 9, "t", 0, core, withdrawn, "")

class OsRulesTest {
    @Test fun indexParseRefusesAnyBadEntryOrIndex() {
        val entry = """"id":"jin-a","package":"jin.a","versionCode":2,"versionName":"2.0",""" +
            """"sha256":"${"AB".repeat(32)}","url":"https://releases.example/a.apk","bytes":9,"builtAt":"t""""
        fun index(vararg apps: String, schema: String = OsIndex.SCHEMA) =
            """{"schema":"$schema","apps":[${apps.joinToString(",") { "{$it}" }}]}"""
        // The entry's upper-case sha256 equals app's lower-case one, and absent core, withdrawn
        // and minSdk come out as false, false and 0.
        assertEquals(app(v = 2, core = false), OsIndex.parse(index(entry)).getOrThrow().single())
        // Passes only if parsing fails with a message containing why; a successful parse has no
        // exception and fails the assertion.
        fun refused(raw: String, why: String) =
            assertTrue(why, OsIndex.parse(raw).exceptionOrNull()?.message?.contains(why) == true)
        refused(index(entry, schema = "jin-os-index/2"), "unknown index schema")
        refused("""{"schema":"${OsIndex.SCHEMA}"}""", "no 'apps' array")
        // A non-object element fails with org.json's message naming JSONObject.
        refused("""{"schema":"${OsIndex.SCHEMA}","apps":[7]}""", "JSONObject")
        refused(index(entry, entry.replace("jin.a", "jin.b")), "duplicate app id")
        refused(index(entry, entry.replace("jin-a", "jin-b")), "duplicate package")
        // Each swap is made in the second entry, so the message carries the index apps[1]; replace
        // changes every match, so "AB" to "zz" spoils the whole checksum.
        for ((from, to, why) in listOf(
            Triple("jin-a", "j", "bad id"), Triple("jin.a", "jina", "bad package"),
            Triple(":2,", ":0,", "bad versionCode"), Triple("\"2.0\"", "\" \"", "missing versionName"),
            Triple("AB", "zz", "bad sha256"), Triple("https:", "http:", "url must be absolute https"),
            Triple(":9,", ":0,", "bad bytes"), Triple("\"t\"", "\"\"", "missing builtAt"),
            Triple("\"t\"", "\"t\",\"minSdk\":-1", "bad minSdk"),
        )) refused(index(entry, entry.replace(from, to)), "apps[1]: $why")
    }

    @Test fun updatePlanDecidesEachBranch() {
        val e = app(); val w = app(withdrawn = true)
        // v is the installed versionCode, with -1 meaning not installed.
        fun d(entry: OsIndex.App?, v: Int, loop: Boolean = false, repair: Boolean = false) =
            UpdatePlan.decide(entry, UpdatePlan.DeviceState(v, loop, repair))
        assertEquals(Decision.UnknownApp, d(null, 1))
        // Not installed means Install, whatever the loop and repair flags.
        assertEquals(Decision.Install(e), d(e, -1, loop = true, repair = true))
        assertEquals(Decision.HoldWithdrawn, d(w, -1))
        assertEquals(Decision.Update(e), d(e, 4, loop = true))
        // At the indexed version, a crash loop holds even when repair is wanted.
        assertEquals(Decision.HoldForFix, d(e, 5, loop = true, repair = true))
        // A crash loop outranks withdrawal while a build is installed.
        assertEquals(Decision.HoldForFix, d(w, 4, loop = true))
        assertEquals(Decision.HoldWithdrawn, d(w, 4))
        assertEquals(Decision.Update(e), d(e, 4, repair = true))
        // Repair at the indexed version reinstalls it; above that version (6) nothing is done.
        assertEquals(Decision.Reinstall(e), d(e, 5, repair = true))
        assertEquals(Decision.UpToDate, d(e, 5))
        assertEquals(Decision.UpToDate, d(e, 6, repair = true))
    }

    @Test fun provisionPlansCoreFirstAndPrefetchesOnlyOnWifi() {
        val school = app("jin-school", "jin.school", core = false)
        // Browser and mail are core, school is not, and ledger is withdrawn.
        val index = listOf(school, app("jin-browser", "jin.browser"),
            app("jin-ledger", "jin.ledger", withdrawn = true), app("jin-mail", "jin.mail"))
        // Apps absent from the map, like jin-browser, are not installed; school defaults to -1.
        fun plan(mail: Int, wifi: Boolean, prefetch: Boolean, school: Int = -1) = Provision.plan(index,
            Provision.Fleet(mapOf("jin.mail" to mail, "jin.school" to school), wifi, prefetch)).map { it.id }
        // Mail 5 is current and school waits for prefetch.
        assertEquals(listOf("jin-browser"), plan(5, wifi = true, prefetch = false))
        // Without Wi-Fi, prefetch alone does not fetch school.
        assertEquals(listOf("jin-browser"), plan(5, wifi = false, prefetch = true))
        // Core apps come first in index order, then school.
        assertEquals(listOf("jin-browser", "jin-mail", "jin-school"), plan(4, wifi = true, prefetch = true))
        assertEquals(listOf("jin-browser"), plan(5, wifi = true, prefetch = true, school = 5))
        // On demand by id or package; withdrawn and unknown ids are refused.
        assertEquals(school, Provision.onDemand(index, "jin-school"))
        // On-demand lookup matches a package as well as an id.
        assertEquals(school, Provision.onDemand(index, "jin.school"))
        assertNull(Provision.onDemand(index, "jin-ledger"))
        assertNull(Provision.onDemand(index, "jin-nope"))
    }

    @Test fun crashLoopCountsHitsInsideTheWindow() {
        // With hits at 0, 500 and 1000 and maxCrashes 3, isLooping(1000) sees all three, but at
        // 1001 the hit at 0 has left the 1000 ms window.
        val c = CrashLoop(maxCrashes = 3, windowMs = 1000)
        c.record(0); c.record(500)
        assertFalse(c.isLooping(900))
        c.record(1000)
        assertTrue(c.isLooping(1000))   // a hit exactly at the window's edge still counts
        assertFalse(c.isLooping(1001))
        // Count at 2000 is 2, from 1500 and 1200: 900 is outside the window, and the earlier hit
        // at 1000 would have made 3, so restore replaces the past hits and takes them in any
        // order.
        c.restore(listOf(1500, 900, 1200))
        assertEquals(2, c.count(2000))
    }

    @Test fun apkGateRefusesAndHandsOff() {
        val pin = "cd".repeat(32)
        // Its sha256 is upper case against the entry's lower case, and its signers hold the pin in
        // upper case, and the gate still passes.
        val ok = ApkGate.Candidate("jin.a", 5, "AB".repeat(32), setOf("ef".repeat(32), pin.uppercase()))
        fun gate(e: OsIndex.App = app(), c: ApkGate.Candidate = ok, p: String = pin, installed: Int = -1,
            re: Boolean = false) = ApkGate.check(e, c, p, installed, re)
        assertNull(gate())
        assertNull(gate(installed = 4))
        // Reinstall allows the installed version itself.
        assertNull(gate(installed = 5, re = true))
        // Messages are matched by contains, so a refusal may say more than the quoted words.
        for ((why, refusal) in listOf(
            "withdrawn" to gate(app(withdrawn = true)),
            "no signed checksum" to gate(app().copy(sha256 = "")),
            "checksum does not match" to gate(c = ok.copy(sha256 = "00".repeat(32))),
            "unreadable" to gate(c = ok.copy(packageName = null)),
            "different app" to gate(c = ok.copy(packageName = "jin.b")),
            "pinned certificate is malformed" to gate(p = "cd"),
            "cannot read APK signers" to gate(c = ok.copy(signerSha256s = emptySet())),
            "not signed by the Jin release key" to gate(c = ok.copy(signerSha256s = setOf("ef".repeat(32)))),
            "not the indexed build" to gate(c = ok.copy(versionCode = 4)),
            "not the indexed build" to gate(c = ok.copy(versionCode = 6), installed = 4),
            "not newer than installed 5" to gate(installed = 5),
            "not newer than installed 6" to gate(installed = 6, re = true),
            "not newer than installed 5" to gate(c = ok.copy(versionCode = 6), installed = 5, re = true),
        )) assertTrue("$why: $refusal", refusal?.contains(why) == true)
    }
}
