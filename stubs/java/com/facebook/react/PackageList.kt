// Stand-in for React Native's generated PackageList. Expo's autolinking reads each module's
// expo-module.config.json; this stand-in reads the app's from the class path and lists the module
// classes that it declares.
package com.facebook.react

import android.app.Application
import org.json.JSONObject

class PackageList(@Suppress("unused") private val application: Application) {
  val packages: List<String>
    get() {
      val text = PackageList::class.java.classLoader!!.getResourceAsStream("expo-module.config.json")
        ?.bufferedReader()?.use { it.readText() } ?: return emptyList()
      val modules = JSONObject(text).getJSONObject("android").getJSONArray("modules")
      return List(modules.length()) { modules.getString(it) }
    }
}
