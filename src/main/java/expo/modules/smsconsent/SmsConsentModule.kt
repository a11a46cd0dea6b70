/*
 * Listens for an SMS through the SMS Retriever user-consent flow and reports the message text to
 * JavaScript as events. "start" registers a broadcast receiver and starts the retriever. On
 * success the receiver opens the consent dialog, and the dialog's activity result is turned into
 * an "onMessage" event. A timeout status becomes "onTimeout". The receiver field is shared by
 * start, stop and destroy, and each of them touches it only while holding the lock.
 */
package expo.modules.smsconsent

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SmsConsentModule : Module() {
  /**
   * The registered receiver, or null when not listening. Each start replaces it.
   */
  private var receiver: BroadcastReceiver? = null
  private val lock = Any()

  companion object {
    // Links the consent launch to the activity-result handler, which ignores results carrying any
    // other request code.
    private const val REQUEST_CODE = 4317
  }

  override fun definition() = ModuleDefinition {
    Name("SmsConsent")

    Events("onMessage", "onTimeout")

    // Start listening – starts SMS Retriever + registers receiver
    AsyncFunction("start") {
      // Without a React context nothing is registered and start resolves to false.
      val context = appContext.reactContext ?: return@AsyncFunction false
      synchronized(lock) {
        // Repeated start calls drop the earlier receiver first, so at most one is registered.
        stopListening(context)
        val newReceiver = object : BroadcastReceiver() {
          override fun onReceive(ctx: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return

            val extras = intent.extras ?: return
            val status = BundleCompat.getParcelable(extras, SmsRetriever.EXTRA_STATUS, Status::class.java) ?: return

            when (status.statusCode) {
              CommonStatusCodes.SUCCESS -> {
                // Only launch consent intents that resolve to Google Play services
                val consentIntent = BundleCompat.getParcelable(extras, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                // With no current activity the dialog is not shown, and this retrieval yields no
                // event.
                val activity = appContext.currentActivity ?: return
                if (consentIntent != null && isTrustedConsent(activity, consentIntent)) {
                  try {
                    activity.startActivityForResult(consentIntent, REQUEST_CODE)
                  } catch (e: Exception) {
                  }
                }
              }
              CommonStatusCodes.TIMEOUT -> {
                sendEvent("onTimeout", emptyMap<String, Any>())
              }
            }
          }
        }

        // The permission argument limits delivery to senders holding it. The receiver is exported
        // because the broadcast comes from another app.
        ContextCompat.registerReceiver(
          context,
          newReceiver,
          IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
          "com.google.android.gms.auth.api.phone.permission.SEND",
          null,
          ContextCompat.RECEIVER_EXPORTED
        )
        receiver = newReceiver
      }

      // A null sender lets a message from any number trigger the dialog.
      SmsRetriever.getClient(context).startSmsUserConsent(null)
      return@AsyncFunction true
    }

    // Stop listening and unregister receiver
    AsyncFunction("stop") {
      val context = appContext.reactContext ?: return@AsyncFunction true
      synchronized(lock) { stopListening(context) }
      return@AsyncFunction true
    }

    // Forward activity result from the consent dialog
    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_CODE) return@OnActivityResult
      // If the user declines the dialog, the result is not OK and no event is sent.
      if (payload.resultCode == Activity.RESULT_OK) {
        val message = payload.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        if (message != null) {
          sendEvent("onMessage", mapOf("message" to message))
        }
      }
    }

    OnDestroy {
      appContext.reactContext?.let { ctx ->
        synchronized(lock) { stopListening(ctx) }
      }
    }
  }

  // Verify the consent intent resolves to GMS and carries no URI permission grant flags
  internal fun isTrustedConsent(activity: Activity, consentIntent: Intent): Boolean {
    val resolved = consentIntent.resolveActivity(activity.packageManager) ?: return false
    // A consent intent resolving to com.google.android.gms with no flags returns true. The same
    // intent with FLAG_GRANT_READ_URI_PERMISSION set returns false.
    return resolved.packageName == "com.google.android.gms" &&
      (consentIntent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) == 0
  }

  private fun stopListening(context: Context) {
    receiver?.let {
      // Unregistering an unknown receiver throws IllegalArgumentException, which is ignored so
      // that stop is idempotent.
      try { context.unregisterReceiver(it) } catch (e: IllegalArgumentException) {}
    }
    receiver = null
  }
}
