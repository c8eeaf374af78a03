package holdings.metanet.jinos

import android.app.Application
import androidx.work.Configuration

/**
 * The Jin OS application. WorkManager initialises on demand from this provider, so the launcher's
 * provisioning and update work is scheduled without a startup content provider.
 */
class JinOsApp : Application(), Configuration.Provider {
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
