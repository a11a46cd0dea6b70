// Stand-in for Expo's splash screen: a renderer's part, so nothing is drawn.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) {}
}
