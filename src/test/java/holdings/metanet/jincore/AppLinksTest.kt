/*
 * Tests AppLinks, which builds and reads per-app deep links and decides whether a sibling app may
 * be opened. The first test covers the scheme per app and the shell's default home route. It also
 * covers trimming of spaces and slashes, parse dropping query and fragment, and which routes each
 * app accepts. The second test installs a package on Robolectric's package manager. It checks that
 * no app counts as Jin-signed, installed or openable, and that nothing gets started.
 */
package holdings.metanet.jincore

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLinksTest {
    @Test fun linksPerAppAndRoute() {
        assertEquals("jinbrowser://", AppLinks.uri(JinApp.BROWSER, null))
        assertEquals("jinos://home", AppLinks.uri(JinApp.SHELL, null))
        // Digits, dashes and dots are accepted inside a lesson id.
        assertEquals("jinschool://lesson/intro-1.b", AppLinks.uri(JinApp.SCHOOL, "lesson/intro-1.b"))
        assertEquals("subject/math", AppLinks.clean(JinApp.SCHOOL, " /subject/math/ "))
        assertEquals("subject/math", AppLinks.parse(JinApp.SCHOOL, "jinschool://subject/math?x=1#top"))
        assertEquals("", AppLinks.parse(JinApp.BROWSER, "jinbrowser://"))
        // Unknown routes, a second part on a bare route, bad or extra segments, another scheme.
        for (r in listOf("home/x", "subject/Math", "subject/.x", "subject/a/b", "lesson/" + "a".repeat(42), "settings"))
            assertNull(r, AppLinks.clean(JinApp.SCHOOL, r))
        // A route exists only for the app that owns it: the shell has no subject route and the
        // browser takes no route at all.
        assertNull(AppLinks.uri(JinApp.SHELL, "subject/math"))
        assertNull(AppLinks.uri(JinApp.BROWSER, "home"))
        assertNull(AppLinks.parse(JinApp.SCHOOL, "jinos://home"))
    }

    @Test fun notJinSignedIsNeverOpened() {
        val app = RuntimeEnvironment.getApplication()
        // The browser is installed with a foreign signer, the shell (this app) with none, the school not at all.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = JinApp.BROWSER.pkg; longVersionCode = 3
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        })
        for (a in JinApp.entries) {
            assertFalse(AppLinks.isJinSigned(app, a))
            assertEquals(-1, AppLinks.installedVersion(app, a))
            assertFalse(AppLinks.open(app, a))
            assertFalse(AppLinks.openOrGetIt(app, a))
        }
        // Besides every open call returning false, no activity was launched at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
