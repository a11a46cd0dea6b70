/*
 * Drives the SmsConsent module in a Robolectric activity. Each test calls start or stop by name
 * and sends SMS-retrieved broadcasts carrying a status code and, on success, a consent intent. It
 * then checks which intent the module starts for a result and which SmsConsent events reach the
 * listener, kept in order as name and body pairs.
 */
package expo.modules.smsconsent

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.robolectric.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsConsentModuleTest {
  private val launched = AndroidHost.launch()
  private val activity = launched.first
  private val host = launched.second
  private val app = activity.application
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val gms = ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity")
  private val other = ComponentName("com.evil.app", "com.evil.app.Prompt")

  @Before
  fun setUp() {
    // The test's broadcasts come from the app itself, so holding this permission lets them reach a
    // receiver that requires it of its senders.
    shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
    // Both components resolve in the package manager, so a refused consent intent is refused for
    // what it names or carries, not for lacking a handler.
    shadowOf(app.packageManager).addActivityIfNotPresent(gms)
    shadowOf(app.packageManager).addActivityIfNotPresent(other)
    host.addListener { module, event, body -> if (module == "SmsConsent") events += event to body }
  }

  private fun broadcast(code: Int, consent: Intent? = null) {
    val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(code))
    if (consent != null) intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
    app.sendBroadcast(intent)
    // Idling the main looper runs the registered receiver before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Pops the next activity started for a result, or gives null when none is left, so a second call
   * shows whether anything else was started.
   */
  private fun started() = shadowOf(activity).nextStartedActivityForResult

  private fun receiverCount() = shadowOf(app).registeredReceivers
    .count { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

  @Test
  fun startsOnlyTrustedConsentIntentsForResult() {
    assertEquals(true, host.call("SmsConsent", "start"))
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(other))
    // The intent naming the gms prompt is still refused while it carries a URI read or write grant
    // flag; only the same intent without a flag is started below.
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(gms).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(gms).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    assertNull(started())
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(gms))
    val result = started()
    assertEquals(gms, result.intent.component)
    assertEquals(4317, result.requestCode)
    assertNull(started())
  }

  @Test
  fun consentResultGivesMessageOnlyWhenOkForItsRequest() {
    host.call("SmsConsent", "start")
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(gms))
    val consent = started().intent
    val data = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456")
    // receiveResult looks up the request code the consent intent was started with, so this
    // cancelled result is the module's own and still gives no event.
    shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, data)
    val unrelated = Intent().setComponent(other)
    // Started with request code 99 so that receiveResult can deliver an OK result for a request
    // that is not the module's.
    activity.startActivityForResult(unrelated, 99)
    shadowOf(activity).receiveResult(unrelated, Activity.RESULT_OK, data)
    assertEquals(emptyList<Any>(), events)
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, data)
    assertEquals(listOf("onMessage" to mapOf("message" to "Your code is 123456")), events)
  }

  @Test
  fun timeoutStatusGivesTimeoutEvent() {
    host.call("SmsConsent", "start")
    broadcast(CommonStatusCodes.TIMEOUT)
    assertEquals(listOf("onTimeout"), events.map { it.first })
  }

  @Test
  fun stopUnregistersAndRestartKeepsOneReceiver() {
    host.call("SmsConsent", "start")
    // A second start leaves one receiver, and one timeout broadcast then gives exactly one event.
    host.call("SmsConsent", "start")
    assertEquals(1, receiverCount())
    broadcast(CommonStatusCodes.TIMEOUT)
    assertEquals(1, events.size)
    assertEquals(true, host.call("SmsConsent", "stop"))
    assertEquals(0, receiverCount())
    // After stop, neither a timeout nor a valid consent intent gives an event or starts an
    // activity.
    broadcast(CommonStatusCodes.TIMEOUT)
    broadcast(CommonStatusCodes.SUCCESS, Intent().setComponent(gms))
    assertEquals(1, events.size)
    assertNull(started())
  }
}
