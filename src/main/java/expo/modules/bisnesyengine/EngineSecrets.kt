package expo.modules.bisnesyengine

import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

/** The engine's three secrets, made once on this phone and kept in one file. */
internal object EngineSecrets {
  fun loadOrCreate(file: File): Secrets {
    if (file.exists()) {
      val json = JSONObject(file.readText())
      return Secrets(json.getString("dbPassword"), json.getString("jwtKey"), json.getString("adminPassword"))
    }
    val secrets = Secrets(random(24), random(48), random(18))
    AtomicFile.writeText(file, JSONObject()
      .put("dbPassword", secrets.dbPassword)
      .put("jwtKey", secrets.jwtKey)
      .put("adminPassword", secrets.adminPassword)
      .toString())
    file.setReadable(false, false)
    file.setReadable(true, true)
    return secrets
  }

  /** [bytes] random bytes as lowercase hex. */
  private fun random(bytes: Int): String =
    ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
