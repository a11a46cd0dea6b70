/*
 * Groups the database password, JWT key and admin password into one immutable value.
 */
package expo.modules.bisnesyengine

internal data class Secrets(
  val dbPassword: String,
  val jwtKey: String,
  val adminPassword: String,
)
