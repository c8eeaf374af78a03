package holdings.metanet.jincore

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import kotlin.concurrent.thread

/**
 * The shared base screen of the Jin apps: full-bleed scenery behind a scrolling column with the title, an
 * optional note and the app's cards, then either a Home button or the Theme/Jin Browser footer. The back
 * button walks back through [stack].
 */
abstract class JinScreenActivity : ComponentActivity() {
  protected abstract val app: JinApp
  protected abstract val appTitle: String
  protected open fun isSecure() = true

  protected val ui = Handler(Looper.getMainLooper())
  protected var th = Themes.JIN
  protected var spec = Scenes.JIN
  protected var token = 0

  // ---- routing -------------------------------------------------------------------------------
  protected val stack = ArrayDeque<String>()
  protected var route = "home"

  /** Turns an incoming link into a route, or null to keep the current one. */
  protected open fun parseLink(data: String?): String? = AppLinks.parse(app, data)

  /** Hook run once in [onCreate], just before the first [render]. */
  protected open fun onReady() {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE blocks screenshots and hides the screen in the recent-apps preview.
    if (isSecure()) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    CrashLog.install(this)
    applyChoice(ThemeClient.current(this))
    parseLink(intent?.dataString)?.let { l -> route = l }
    root = FrameLayout(this)
    setContentView(root)

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Back pops one route per press and finishes only when the stack is empty. The note
        // belongs to the screen being left, so it is cleared.
        if (stack.isEmpty()) finish() else { route = stack.removeLast(); note = null; render() }
      }
    })

    // A scheduling failure is logged but does not stop the screen from opening.
    runCatching { UpdateWorker.schedule(this) }.onFailure { CrashLog.record("schedule update", it) }
    onReady()
    render()
  }

  // The choice the screen was last painted with; resume repaints when the saved choice differs.
  private var painted: ThemeChoice? = null
  protected fun applyChoice(c: ThemeChoice) { painted = c; ThemeCatalog.resolve(c).let { th = it.colors; spec = it.scene ?: Scenes.JIN } }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // A link starts a fresh history, so back cannot return to screens from before it.
    parseLink(intent.dataString)?.let { stack.clear(); route = it }
    render()
  }

  override fun onResume() {
    super.onResume()
    JinForeground.setActive(true)
    Notices.clearOnOpen(this)
    // A choice saved here meanwhile (the chooser writes the cache at once) is painted on return.
    ThemeClient.current(this).takeIf { it != painted }?.let { applyChoice(it); render() }
    // Pick up a theme change made elsewhere on the device without restarting; the browser itself is skipped.
    if (packageName != "holdings.metanet.jinbrowser")
      ThemeClient.sync(this, ThemeClient.kv(this)) { c -> ui.post { applyChoice(c); render() } }
  }

  /**
   * Marked inactive before super.onPause so the flag drops as the screen leaves the foreground.
   */
  override fun onPause() {
    JinForeground.setActive(false)
    super.onPause()
  }

  /**
   * The current route is pushed so back returns to it.
   */
  protected fun open(r: String) { stack.addLast(route); route = r; note = null; render() }
  protected fun home() { stack.clear(); route = "home"; note = null; render() }

  // ---- layout --------------------------------------------------------------------------------
  protected lateinit var root: FrameLayout
  protected lateinit var content: LinearLayout

  /** Whether the home screen shows the Theme / Jin Browser footer. */
  protected open fun showFooter() = true
  protected var note: String? = null

  /**
   * At density 2.75, dp(16) = 44 pixels, truncated toward zero.
   */
  protected fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
  protected fun tv(s: String, size: Float, color: Int = th.text, bold: Boolean = false, center: Boolean = false) = TextView(this).apply {
    text = s; textSize = size; setTextColor(color)
    typeface = if (bold) th.titleFont else th.bodyFont
    if (center) gravity = Gravity.CENTER
  }

  protected fun button(label: String, primary: Boolean = true, on: () -> Unit) = TextView(this).apply {
    text = label; textSize = 16f; setTextColor(if (primary) th.onAccent else th.text)
    typeface = Typeface.create(th.titleFont, Typeface.BOLD)
    gravity = Gravity.CENTER; minHeight = dp(52); setPadding(dp(14), 0, dp(14), 0)
    background = GradientDrawable().apply { cornerRadius = dp(th.radiusDp).toFloat(); setColor(if (primary) th.accent else th.surfaceHi) }
    contentDescription = label; isClickable = true; isFocusable = true
    setOnClickListener { on() }
  }

  protected fun chip(label: String, selected: Boolean, on: () -> Unit) = tv(label, 14f,
      if (selected) th.onAccent else th.text, bold = true, center = true).apply {
    setPadding(dp(12), dp(9), dp(12), dp(9))
    contentDescription = label; isClickable = true
    background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(if (selected) th.accent else th.surfaceHi) }
    setOnClickListener { on() }
  }

  /** A translucent panel so text is readable over the live scenery. opaque enough to read, see-through enough to share the room with the art. */
  protected fun card(parent: LinearLayout = content, build: LinearLayout.() -> Unit): LinearLayout {
    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
      // The theme's alpha is replaced by 0xE6 (230 of 255, about 90% opaque) while its RGB is
      // kept.
      background = GradientDrawable().apply { cornerRadius = dp(th.radiusDp).toFloat(); setColor((th.surface and 0x00FFFFFF) or 0xE6000000.toInt()) }
    }
    box.build()
    parent.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    return box
  }

  protected fun gap(h: Int) = View(this).apply { minimumHeight = dp(h) }

  /** A simple row of stacked text inside [p], tappable when [tap] is given. */
  protected fun row(p: LinearLayout, title: String, sub: String?, right: String? = null, tap: (() -> Unit)? = null) {
    p.addView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, dp(10))
      if (tap != null) { isClickable = true; setOnClickListener { tap() } }
      addView(tv(title + (if (right == null) "" else "   " + right), 16f, th.text, bold = true))
      // Blank text and the literal string "null" are both left out.
      sub?.takeIf { it.isNotBlank() && it != "null" }?.let { addView(tv(it, 13f, th.muted)) }
    })
  }

  protected fun primary(b: View) = content.addView(b, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })

  // ---- async ---------------------------------------------------------------------------------
  protected fun <T> load(my: Int, get: () -> T, show: (T) -> Unit) {
    val spinner = ProgressBar(this).apply { setPadding(0, dp(24), 0, dp(24)) }
    content.addView(spinner)
    thread {
      val result = runCatching(get).getOrNull()
      // A thrown exception and a null result are handled alike: "Could not load." is set and shown
      // in the spinner's place. The screen is not rebuilt, so the failure starts no new load.
      ui.post { if (my == token) { val at = content.indexOfChild(spinner); content.removeView(spinner)
        result?.let(show) ?: run { note = "Could not load."; content.addView(tv(note!!, 13f, th.accent), at) } } }
    }
  }

  // ---- render --------------------------------------------------------------------------------
  protected abstract fun build(route: String, my: Int)

  protected fun render() {
    // Every render bumps the token, and a load only shows its result if its captured token still
    // matches. If render sets 3 and the user moves on so token becomes 4, the late result is
    // dropped.
    token += 1; val my = token
    // The whole tree is rebuilt each time. Views from the last build, including any spinners, are
    // discarded.
    root.removeAllViews()

    // Layer 1: scenery filling the screen, fixed while the content scrolls.
    root.addView(SceneryView(this, spec), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    // Layer 2 (top): the UI, inside a scrollview.
    content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(48), dp(20), dp(28)) }
    // The title is drawn in the theme's seal colour over a dark shadow so it stays readable over the scenery.
    content.addView(tv(appTitle, 24f, spec.seal, bold = true, center = true).apply {
      setShadowLayer(8f, 0f, 2f, 0x66000000)
    })
    note?.let { n ->
      content.addView(tv(n, 13f, th.accent).apply { setPadding(0, dp(8), 0, 0) })
    }
    build(route, my)

    if (route != "home") content.addView(button("Home", false) { home() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
    else if (showFooter()) content.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, dp(20), 0, 0)
      addView(tv("Theme", 13f, spec.seal).apply { setPadding(dp(14), dp(8), dp(14), dp(8)); setOnClickListener { startActivity(Intent(this@JinScreenActivity, ThemeChooserActivity::class.java)) } })
      addView(tv("Jin Browser", 13f, spec.seal).apply { setPadding(dp(14), dp(8), dp(14), dp(8)); setOnClickListener { AppLinks.openOrGetIt(this@JinScreenActivity, JinApp.BROWSER) } })
    })

    // Added after the scenery, so it sits on top and scrolls while the scenery stays put.
    root.addView(ScrollView(this).apply { addView(content) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
  }

  // ---- auth ----------------------------------------------------------------------------------
  internal var afterAuth: (() -> Unit)? = null
  internal val confirmLock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // The pending action is cleared before it runs, so it runs once and a later result never
    // reuses it.
    val d = afterAuth; afterAuth = null
    if (it.resultCode == RESULT_OK && d != null) d() else { note = "Not confirmed."; render() }
  }

  protected fun withKey(prompt: String, work: () -> Unit) {
    val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // Without a secure lock there is nothing to confirm, so the key is never created.
    if (!km.isDeviceSecure) { note = "Set a screen lock (PIN, pattern or fingerprint) first. It protects your account."; render(); return }
    thread {
      runCatching { JinAccount.ensureKey(this) }.onFailure { ui.post { note = "Could not create a key: ${it.message ?: "unknown error"}"; render() }; return@thread }
      // The confirm screen needs the main thread. The work itself runs on a new background thread
      // once the lock is confirmed.
      ui.post { afterAuth = { thread(block = work) }; confirmLock.launch(km.createConfirmDeviceCredentialIntent(app.name, prompt)) }
    }
  }

  // ---- account linking -----------------------------------------------------------------------
  // The pending action runs once Jin Browser has approved the link.
  private var afterLink: (() -> Unit)? = null
  private val linkResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // Success needs both RESULT_OK and a true "linked" extra. A missing extra counts as not
    // linked.
    val ok = it.resultCode == RESULT_OK && it.data?.getBooleanExtra("linked", false) == true
    // A non-empty note sent back by Jin Browser replaces the default message.
    note = it.data?.getStringExtra("note")?.takeIf { n -> n.isNotEmpty() } ?: if (ok) "Linked." else "Not linked."
    val d = afterLink; afterLink = null
    if (ok && d != null) d() else render()
  }

  /**
   * Confirms the screen lock, then launches Jin Browser to approve linking this app's account. [then] runs
   * once the link has succeeded.
   */
  protected fun linkAccount(prompt: String, then: () -> Unit) {
    afterLink = then
    withKey(prompt) {
      val i = JinAccount.linkIntent()
      ui.post {
        try {
          linkResult.launch(i)
        } catch (e: Exception) {
          note = "Install Jin Browser and sign in there first. It approves the link."; render()
        }
      }
    }
  }
}
