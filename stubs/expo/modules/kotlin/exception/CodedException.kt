// Stand-in for expo-modules-core's CodedException: an error with a code that JavaScript reads.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : RuntimeException(message, cause)
