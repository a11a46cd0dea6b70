// Stand-in for React Native's ReactHost (React Native and Expo can't run on the JVM). It does the
// host's part only: it creates the modules that the app declares, runs their definitions and
// OnCreate (and OnDestroy when it is destroyed), tracks the activity on screen, hands activity
// results to OnActivityResult, and lets a caller (the README's start, tests) call a module's
// function by name as JS does, with JS-like arguments, and receive the modules' events.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ReactHost(val context: Context, moduleClasses: List<String>) {
  @Volatile
  var currentActivity: Activity? = null
    private set

  /** Runs while a caller waits for a call to settle; a Robolectric host idles the main looper. */
  @Volatile
  var whileWaiting: (() -> Unit)? = null

  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>) -> Unit>()
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo-modules-queue").apply { isDaemon = true } }
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  init {
    val appContext = AppContext(this)
    for (className in moduleClasses) {
      val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
  }

  val moduleNames: Set<String> get() = modules.keys

  fun addListener(listener: (module: String, event: String, body: Map<String, Any?>) -> Unit) {
    listeners += listener
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>) {
    val name = modules.entries.first { it.value.first === module }.key
    listeners.forEach { it(name, event, body) }
  }

  /** Tears the host down, as React Native does on reload or exit: each module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
  }

  fun onHostResume(activity: Activity) { currentActivity = activity }

  fun onHostDestroy(activity: Activity) { if (currentActivity === activity) currentActivity = null }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { (_, definition) -> definition.onActivityResult.forEach { it(activity, payload) } }
  }

  /**
   * Calls [function] of [module] as JS does and waits for its result; a rejection is thrown as the
   * module's CodedException.
   */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 120_000): Any? {
    val definition = modules[module]?.second
      ?: throw CodedException("ERR_MODULE_NOT_FOUND", "There is no module $module.", null)
    val f = definition.functions[function]
      ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module has no function $function.", null)
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(if (value == Unit) null else value) }
      override fun reject(exception: CodedException) { result.completeExceptionally(exception) }
    }
    val values = f.types.mapIndexed { i, type ->
      if (type == Promise::class.java) promise else convert(args.getOrNull(i), type)
    }.toTypedArray()
    val run = Runnable {
      try {
        val value = f.body(values)
        if (Promise::class.java !in f.types) promise.resolve(value)
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject(CodedException("ERR_UNEXPECTED", e.message, e))
      }
    }
    if (f.async) queue.execute(run) else run.run()
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      whileWaiting?.invoke()
      try {
        return result.get(5, TimeUnit.MILLISECONDS)
      } catch (e: ExecutionException) {
        throw e.cause ?: e
      } catch (e: TimeoutException) {
        check(System.currentTimeMillis() < deadline) { "$module.$function did not settle in $timeoutMs ms" }
      }
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> {
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }) {
        if (!(value as Map<*, *>).containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, convert(value[field.name], field.type))
      }
      record
    }
    else -> value
  }
}
