package holdings.metanet.jincore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The one notice: installs from this app need the user's permission. */
object Notices {
    private const val CHANNEL = "jin-installs"
    private const val ID = 1

    /** Asks the user to allow installs from this app; tapping opens that setting. */
    fun needsPermission(ctx: Context, name: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Installs", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 0,
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")),
            PendingIntent.FLAG_IMMUTABLE)
        nm.notify(ID, Notification.Builder(ctx, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Allow installs")
            .setContentText("Allow installs from this app to install $name.")
            .setContentIntent(open).setAutoCancel(true).build())
    }

    /** Drops the notice once the app is open. */
    fun clearOnOpen(ctx: Context) =
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID)
}
