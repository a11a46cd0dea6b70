/*
 * Tests the module's update functions against a loopback HTTP server that serves a random
 * 200,000-byte APK. A shadow installer session keeps the written bytes and the status receiver.
 * Download is checked for content, progress, and rejection on a wrong hash. The install
 * permission, its settings screen, and a full install are also covered; in the install test, the
 * test itself sends the status broadcast Android would send.
 */
package expo.modules.bisnesyengine

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.STATUS_SUCCESS
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.exception.CodedException
import expo.modules.robolectric.AndroidHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdaterTest.Session::class])
class UpdaterTest {
  /**
   * Robolectric's session drops the written bytes and reports success on commit without
   * EXTRA_STATUS; this one keeps the bytes and the status receiver, so the test reports as Android.
   */
  @Implements(PackageInstaller.Session::class)
  class Session : ShadowPackageInstaller.ShadowSession() {
    /**
     * Every write goes to the shared buffer, so the test can compare what Updater.install streamed
     * with the APK.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    /**
     * The receiver is kept instead of answered; the test fires it itself.
     */
    @Implementation
    override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }

    /**
     * Kept in a companion so the test can reach the state of whatever session instance Robolectric
     * creates. written must be reset by a test before use, and committed is volatile because the
     * waiting loop reads it.
     */
    companion object {
      val written = ByteArrayOutputStream()
      @Volatile var committed: IntentSender? = null
    }
  }

  private val host = AndroidHost.launch().second
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Fresh random bytes for each test instance, so a hash only matches this run's file.
   */
  private val apk = Random.nextBytes(200_000)
  /**
   * Port 0 takes a free loopback port. The handler sends the exact length, so the download knows
   * its total and progress can reach 100.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/app.apk") { exchange ->
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use { it.write(apk) }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/app.apk"

  @After
  fun stopServer() = server.stop(0)

  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  @Test
  fun downloadUpdateSavesTheServedApkReportingProgressTo100() {
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    host.addListener { _, event, body -> if (event == "onUpdateProgress") events += body }

    val path = host.call("BrinovexEngine", "downloadUpdate", url, "2.0.0", sha256(apk)) as String

    assertArrayEquals(apk, File(path).readBytes())
    // The last progress event is 100 percent in the downloading phase.
    assertEquals(mapOf("phase" to "downloading", "progress" to 100), events.last())
  }

  @Test
  fun downloadUpdateWithAWrongHashRejectsAndKeepsNothing() {
    val error = assertThrows(CodedException::class.java) {
      // The hash of a single byte cannot match the served file. The call fails with DOWNLOAD and
      // the updates folder is left empty.
      host.call("BrinovexEngine", "downloadUpdate", url, "2.0.0", sha256(byteArrayOf(1)))
    }

    assertEquals("DOWNLOAD", error.code)
    assertEquals(emptyList<String>(), File(app.filesDir, "updates").list().orEmpty().toList())
  }

  @Test
  fun canInstallUpdatesFollowsThePermission() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, host.call("BrinovexEngine", "canInstallUpdates"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, host.call("BrinovexEngine", "canInstallUpdates"))
  }

  @Test
  fun openInstallPermissionOpensThisAppsInstallSetting() {
    host.call("BrinovexEngine", "openInstallPermission")

    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:${app.packageName}", intent.dataString)
  }

  @Test
  fun installUpdateCommitsTheApkAndResolvesWithTheOutcome() {
    Session.written.reset()
    val file = File(app.cacheDir, "update.apk").apply { writeBytes(apk) }
    // whileWaiting runs while host.call waits for the result. Once the session is committed, it
    // sends a success status through the kept IntentSender and idles the main looper so the
    // receiver runs and the call resolves.
    host.whileWaiting = {
      Session.committed?.let {
        Session.committed = null
        // Only EXTRA_STATUS is set, so the outcome's message is null.
        it.sendIntent(app, 0, Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS), null, null)
      }
      shadowOf(Looper.getMainLooper()).idle()
    }

    val outcome = host.call("BrinovexEngine", "installUpdate", file.path) as Map<*, *>

    assertArrayEquals(apk, Session.written.toByteArray())
    assertEquals(true, outcome["installed"])
    assertEquals(STATUS_SUCCESS, outcome["status"])
  }
}
