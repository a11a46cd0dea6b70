// Stand-in for Expo's AppContext: what a module sees of the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(internal val host: ReactHost) {
  /** The application's context; the host holds no other. */
  val reactContext: Context? get() = host.context
  /** The activity on screen, if any. */
  val currentActivity: Activity? get() = host.currentActivity
}
