package com.brinovex.lifetime

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate, so the splash screen is attached before the React content
    // is created.
    SplashScreenManager.registerOnActivity(this)
    // Saved state is deliberately not restored.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The Expo wrapper surrounds the default delegate, which selects Fabric according to
    // DefaultNewArchitectureEntryPoint.fabricEnabled.
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){}
        )
  }

  /**
   * Up to Android 11 (API 30), back on the root activity moves the task to the background
   * instead of finishing it; later versions keep the default behaviour.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) only succeeds for the task's root activity; when it returns false,
      // the default handling applies.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Returning here keeps the default handling from also finishing the activity.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
