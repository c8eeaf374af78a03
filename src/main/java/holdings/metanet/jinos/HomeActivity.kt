/*
 * Builds the launcher screen: it reads the prefetch setting from OsStateStore, makes sure
 * provisioning is scheduled and wires the update-check button to OsUpdateWorker.schedule. It then
 * fetches the release index on a background thread and hands the result to show on the main
 * thread. show turns a failed fetch into a status message. On success it lays out one tile per app
 * that OsIndex.live keeps, plus one status row for every app in the index. A tile launches its app
 * when installedVersion is zero or above, and otherwise asks OsProvisioner to install it.
 */
package holdings.metanet.jinos

import android.os.Bundle
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlin.concurrent.thread

/**
 * The Jin OS launcher: the live index apps as tiles, a status row per app and the control centre.
 */
class HomeActivity : ComponentActivity() {
  /**
   * Set in onCreate before any listener or show reads it.
   */
  private lateinit var store: OsStateStore

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)
    store = OsStateStore(this)
    OsProvisioner.ensureScheduled(this)
    findViewById<CompoundButton>(R.id.prefetch_toggle).apply {
      isChecked = store.prefetchOnWifi()
      setOnCheckedChangeListener { _, on -> store.setPrefetchOnWifi(on) }
    }
    findViewById<TextView>(R.id.check_updates).setOnClickListener { OsUpdateWorker.schedule(this) }
    // The index is fetched off the main thread, then shown on it.
    thread { val index = OsIndexFetch.fetch(this); runOnUiThread { show(index) } }
  }

  private fun show(index: Result<List<OsIndex.App>>) {
    val status = findViewById<TextView>(R.id.status_line)
    // On a failed fetch only the status line changes and the early return leaves grid and rows
    // untouched.
    val apps = index.getOrElse { status.text = "Release index unavailable: ${it.message}"; return }
    val live = OsIndex.live(apps)
    status.text = "${live.size} apps in the Jin index"
    val grid = findViewById<ViewGroup>(R.id.app_grid)
    val rows = findViewById<ViewGroup>(R.id.version_rows)
    // Cleared first so the views hold only this index's apps.
    grid.removeAllViews(); rows.removeAllViews()
    for (app in live) grid.addView(TextView(this).apply {
      text = app.id; setPadding(24, 24, 24, 24); setBackgroundResource(R.drawable.bg_card_jinos)
      setTextColor(getColor(R.color.jin_cream))
      // Installed Jin-signed apps open; anything else is installed on demand.
      setOnClickListener {
        // installedVersion below zero is read as not installed.
        if (OsPackages.installedVersion(this@HomeActivity, app.packageName) >= 0) OsPackages.launch(this@HomeActivity, app.packageName)
        else OsProvisioner.installOnDemand(this@HomeActivity, app.id)
      }
    })
    // Rows cover every app in the index, not only those OsIndex.live keeps, so the two lists can
    // differ in length.
    for (app in apps) rows.addView(TextView(this).apply {
      val installed = OsPackages.installedVersion(this@HomeActivity, app.packageName)
      text = "${app.id}  ${store.statusLine(app.packageName, installed, app)}"
      setTextColor(getColor(R.color.jin_cream))
    })
  }
}
