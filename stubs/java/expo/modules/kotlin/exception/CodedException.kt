// Stand-in for Expo's CodedException: an error whose code reaches JS with the rejection.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
  Exception(message, cause)
