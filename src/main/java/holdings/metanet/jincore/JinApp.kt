package holdings.metanet.jincore

/** The Jin apps: release id, package, link scheme and the routes each one accepts. */
enum class JinApp(val releaseId: String, val pkg: String, val scheme: String, val routes: Set<String>) {
    BROWSER("jin-browser", "holdings.metanet.jinbrowser", "jinbrowser", setOf("")),
    SHELL("jin-os", "holdings.metanet.jinos", "jinos", setOf("home")),
    SCHOOL("jin-school", "holdings.metanet.jinschool", "jinschool", setOf("home", "subject", "lesson")),
}
