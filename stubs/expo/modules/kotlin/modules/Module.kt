// Stand-in for expo-modules-core's Module and its definition DSL: records each property and
// function by name, so that a host can read and call them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
  val properties = mutableMapOf<String, () -> Any?>()
  /** Called with the arguments and a promise; a thrown exception reaches the caller. */
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Property(name: String) = PropertyBuilder { properties[name] = it }

  fun interface PropertyBuilder {
    fun get(body: () -> Any?)
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  /** A body that takes a [Promise] settles it itself; any other gets the first argument. */
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args, promise ->
      if (P0::class == Promise::class) body(promise as P0) else promise.resolve(body(args[0] as P0))
    }
  }

  fun <R> Function(name: String, body: () -> R) = AsyncFunction(name, body)
}
