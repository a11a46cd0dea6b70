// Stand-in for Expo's Promise (React Native and Expo can't run on the JVM): the handle that settles
// an AsyncFunction call, with only the members that the project's modules call.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
