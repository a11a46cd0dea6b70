/*
 * Launches the app under Robolectric and checks two things: that the React host holds exactly the
 * four named native modules with this activity as current, and that the back button finishes the
 * activity on current Android but not on Android 11.
 */
package com.brinovex.lifetime

import android.os.Build
import com.facebook.react.ReactApplication
import expo.modules.robolectric.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a freshly launched activity.
   */
  private val activity = AndroidHost.launch().first

  @Test
  fun launchCreatesTheFourDeclaredModules() {
    assertTrue(activity is MainActivity)
    val host = (activity.application as MainApplication as ReactApplication).reactHost
    assertEquals(setOf("BrinovexEngine", "BtPrinter", "TextReader", "SmsConsent"), host.moduleNames)
    assertEquals(activity, host.currentActivity)
  }

  @Test
  fun backFinishesOnCurrentAndroid() {
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskBackUpToAndroid11() {
    val sdk = Build.VERSION.SDK_INT
    // ReflectionHelpers overwrites SDK_INT so onBackPressed takes its Android 11 branch; the
    // finally block puts the real level back even if the call throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Only "not finishing" is checked here.
    assertFalse(activity.isFinishing)
  }
}
