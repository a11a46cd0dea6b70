// Stand-in for Expo's module definition DSL: records what a module offers JS, for the host to call.
// An AsyncFunction whose last parameter is a Promise settles through it; otherwise its return value
// resolves the call and a throw rejects it.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload

class FunctionData(
  val async: Boolean,
  val types: List<Class<*>>,
  val body: (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionData>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, FunctionData>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  @PublishedApi
  internal fun add(name: String, async: Boolean, vararg types: Class<*>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionData(async, types.toList(), body)
  }

  /**
   * In this stub, Function stops at two parameters and AsyncFunction at four, whereas Expo's DSL
   * has overloads for more. Here each argument is only cast to its parameter type.
   */
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, false) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, P0::class.java) { a -> body(a[0] as P0) }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, P0::class.java, P1::class.java) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, true) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, P0::class.java) { a -> body(a[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, P0::class.java, P1::class.java) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, P0::class.java, P1::class.java, P2::class.java) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2)
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, P0::class.java, P1::class.java, P2::class.java, P3::class.java) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onActivityResult)
}
