// Stand-in for React Native's entry point: on a phone it loads React Native's native libraries; on
// the JVM there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
