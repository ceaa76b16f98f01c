// Stand-in for the part of Expo's modules API (expo-modules-core) that FitbookCryptoModule calls.
// The real one comes with the React Native app's Expo runtime, which cannot run here. It keeps
// what a module defines and lets a host call each function by name, as the app's JavaScript would.
package expo.modules.kotlin.modules

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val onDestroy: () -> Unit,
) {
  /** Calls [name] with [args]; an AsyncFunction is awaited, and its error is thrown here. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("${this.name} has no function $name")).call(args.toList())
}

class ModuleFunction(private val body: (List<Any?>) -> Any?) {
  private var queue: CoroutineScope? = null

  /** Runs the body on [scope] instead of the caller's thread. */
  fun runOnQueue(scope: CoroutineScope): ModuleFunction = apply { queue = scope }

  /** A body that returns Unit resolves to null, as the app's JavaScript sees it. */
  fun call(args: List<Any?>): Any? {
    val scope = queue
    val result = if (scope == null) body(args) else runBlocking { scope.async { body(args) }.await() }
    return result.takeUnless { it == Unit }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private var onDestroy: () -> Unit = {}
  private val functions = LinkedHashMap<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?): ModuleFunction = add(name) { body() }

  fun AsyncFunction(name: String, body: () -> Any?): ModuleFunction = add(name) { body() }

  // Arguments arrive as the JavaScript values that the host passes, cast to the declared types.
  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A) -> Any?): ModuleFunction = add(name) { body(it[0] as A) }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C, D> AsyncFunction(name: String, body: (A, B, C, D) -> Any?): ModuleFunction =
    add(name) { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D) }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C, D, E, F, G> AsyncFunction(name: String, body: (A, B, C, D, E, F, G) -> Any?): ModuleFunction =
    add(name) { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D, it[4] as E, it[5] as F, it[6] as G) }

  private fun add(name: String, body: (List<Any?>) -> Any?): ModuleFunction =
    ModuleFunction(body).also { functions[name] = it }

  internal fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
