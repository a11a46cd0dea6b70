// Stand-in for Expo's Module (React Native and Expo can't run on the JVM): the host sets appContext,
// reads definition() and delivers sendEvent's events to its listeners.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.host.emit(this, name, body)
  }
}
