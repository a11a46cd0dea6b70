package expo.modules.bisnesyengine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder

// The engine's foreground service: keeps the process in the foreground with an
// ongoing notification while the engine runs, and holds a Wi-Fi multicast lock
// for as long as the service lives.
// START_NOT_STICKY: a killed service is not re-created by the system.
class EngineService : Service() {
  companion object {
    private const val CHANNEL = "brinovex-engine"
    private const val ID = 4781

    fun start(context: Context) {
      val intent = Intent(context, EngineService::class.java)
      try {
        // From API 26 a service started with startForegroundService must call startForeground soon
        // after. onStartCommand does this on every start, so each start request is covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          context.startForegroundService(intent)
        else
          context.startService(intent)
      } catch (_: Exception) {
        // Starting the service is best effort; failures are ignored.
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, EngineService::class.java))
    }
  }

  // Lets the app receive multicast packets on Wi-Fi while the service runs.
  private var multicast: WifiManager.MulticastLock? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once. If it already exists, its settings are left as they are,
    // and the user may have changed them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      manager.getNotificationChannel(CHANNEL) == null
    ) {
      val channel = NotificationChannel(
        CHANNEL, "Brinovex offline engine", NotificationManager.IMPORTANCE_MIN
      )
      channel.description =
        "Shown while Brinovex keeps your shop's data ready on this phone."
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }

    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val tap = launch?.let {
      // Without a launch intent, tap stays null and the notification opens nothing when tapped.
      PendingIntent.getActivity(
        this, 0, it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }
    // applicationInfo.icon is 0 when the app declares no icon. A notification needs a small icon,
    // so the system sync icon is used instead.
    val icon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_sync
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    val notification = builder
      .setContentTitle("Brinovex is ready")
      .setContentText("Your shop runs on this phone — works without internet.")
      .setSmallIcon(icon)
      .setOngoing(true)
      .setContentIntent(tap)
      .build()

    // From API 34 the foreground service type is passed explicitly. Older versions use the untyped
    // call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(ID, notification)
    }

    // Each start command calls this again. The isHeld check stops repeated starts from creating
    // extra locks.
    holdMulticast()
    return START_NOT_STICKY
  }

  private fun holdMulticast() {
    if (multicast?.isHeld == true) return
    try {
      val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      wifi?.createMulticastLock("brinovex-hub")?.apply {
        // The lock is not reference counted, so a single release frees it however often it was
        // acquired.
        setReferenceCounted(false)
        acquire()
      }?.let { multicast = it }
    } catch (_: Exception) {
      // Without the lock the rest of the service is unaffected.
    }
  }

  override fun onDestroy() {
    // Release happens only when the lock is held. Errors are swallowed so that super.onDestroy
    // always runs.
    try { multicast?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
    multicast = null
    super.onDestroy()
  }

  // Swipe-away: stop the engine off the main thread, then the service itself.
  override fun onTaskRemoved(rootIntent: Intent?) {
    Thread {
      try { Engine.stop() } catch (_: Exception) {}
      // This runs even when Engine.stop throws.
      stopSelf()
    }.start()
    super.onTaskRemoved(rootIntent)
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
