package expo.modules.bisnesyengine

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** App updates outside a store: download an APK, check it, hand it to Android's package installer. */
object Updater {

  /** Whether this app may install packages. */
  fun canInstall(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  /** Opens the system screen where the user allows this app to install packages. */
  fun openInstallPermission(context: Context) {
    context.startActivity(
      Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }

  /**
   * Fetches the APK of [version] into the app's own storage, reporting bytes done and total, and
   * checks it against [expectedSha256] (lowercase hex). Nothing is kept when it doesn't match.
   */
  fun download(
    context: Context,
    url: String,
    version: String,
    expectedSha256: String,
    progress: (done: Long, total: Long) -> Unit,
  ): File {
    val dir = File(context.filesDir, "updates").apply { mkdirs() }
    val dest = File(dir, "brinovex-${File(version).name}.apk")
    val partial = File(dest.path + ".part")
    val digest = MessageDigest.getInstance("SHA-256")
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      if (connection.responseCode != 200) throw IOException("The server answered ${connection.responseCode}.")
      val total = connection.contentLengthLong
      var done = 0L
      connection.inputStream.use { input ->
        partial.outputStream().use { out ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            digest.update(buffer, 0, n)
            done += n
            progress(done, total)
          }
        }
      }
      val actual = digest.digest().joinToString("") { "%02x".format(it) }
      if (actual != expectedSha256) throw IOException("The update is damaged: its SHA-256 is $actual.")
      if (!partial.renameTo(dest)) throw IOException("The update could not be saved.")
      return dest
    } finally {
      partial.delete()
      connection.disconnect()
    }
  }

  /** Hands [file] to Android's package installer and calls back with the outcome. */
  fun install(context: Context, file: File, callback: (Map<String, Any?>) -> Unit) {
    val app = context.applicationContext
    val installer = app.packageManager.packageInstaller
    val sessionId = installer.createSession(
      PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    )
    val action = "${app.packageName}.UPDATE_INSTALL.$sessionId"
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // The user confirms in the installer's own screen; the final status follows.
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
          return
        }
        app.unregisterReceiver(this)
        callback(mapOf(
          "installed" to (status == PackageInstaller.STATUS_SUCCESS),
          "status" to status,
          "message" to intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
        ))
      }
    }
    ContextCompat.registerReceiver(app, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    installer.openSession(sessionId).use { session ->
      session.openWrite("base.apk", 0, file.length()).use { out ->
        file.inputStream().use { it.copyTo(out) }
        session.fsync(out)
      }
      val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      val status = PendingIntent.getBroadcast(
        app, sessionId, Intent(action).setPackage(app.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or mutable,
      )
      session.commit(status.intentSender)
    }
  }
}
