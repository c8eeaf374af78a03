package holdings.metanet.example

import holdings.metanet.jincore.Api
import holdings.metanet.jincore.JinApp
import holdings.metanet.jincore.JinScreenActivity

/**
 * A caller app on the Jin base screen: Jin School's subjects and lessons. Its links
 * (jinschool://subject/math) come in through AppLinks.parse; a lesson's title is loaded off the main
 * thread; the account is linked through Jin Browser.
 */
class SchoolScreen : JinScreenActivity() {
    override val app = JinApp.SCHOOL
    override val appTitle = "Jin School"
    private var linked = false
    private val subjects = mapOf("math" to listOf("fractions", "long-division"), "history" to listOf("three-kingdoms"))

    override fun build(route: String, my: Int) {
        val (kind, id) = route.split('/').let { it[0] to it.getOrNull(1).orEmpty() }
        when (kind) {
            "home" -> {
                card { for (s in subjects.keys) row(this, Api.seatName(s), "${subjects[s]!!.size} lessons") { open("subject/$s") } }
                if (linked) card { row(this, "Account", "Linked through Jin Browser") }
                else primary(button("Link account") { linkAccount("Link Jin School to your Jin account") { linked = true; render() } })
            }
            "subject" -> card {
                row(this, Api.seatName(id), null)
                for (l in subjects[id].orEmpty()) row(this, Api.seatName(l), "Lesson") { open("lesson/$l") }
            }
            // The lesson's title comes from the roster-name rule; a late answer for a screen left is dropped.
            "lesson" -> load(my, { Api.seatName(id) }) { t -> card { row(this, t, "Lesson $id, ready to read") } }
        }
    }
}
