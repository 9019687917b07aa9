// Stand-in for expo-modules-core's Promise: how an async function's result reaches the host.
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
