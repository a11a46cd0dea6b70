/*
 * Sets up the process for React Native under Expo. The React host is built on first access from
 * the autolinked package list. onCreate sets the release level, loads React Native, then notifies
 * Expo's lifecycle dispatcher, which also receives configuration changes.
 */
package com.brinovex.lifetime

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
      ExpoReactHostFactory.getDefaultReactHost(
          context = applicationContext,
          packageList = PackageList(this).packages,
      )
  }

  override fun onCreate() {
    super.onCreate()
    // An unknown name makes valueOf throw IllegalArgumentException, which falls back to STABLE;
    // "stable" uppercases to "STABLE", so both paths give the same level.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
