package expo.modules.bisnesyengine

import android.content.Context
import java.io.File

/**
 * Where the engine's files live. The bundled programs are lib<name>.so files in the app's
 * native-library folder, where Android puts them and lets them be executed. The secrets file lives
 * outside Android's automatic backup, so a restored phone can have the data without its key.
 */
class EngineLayout(private val context: Context) {
  val nativeLibs = File(context.applicationInfo.nativeLibraryDir ?: "")

  /** The unpacked payload. */
  val engine = File(context.filesDir, "engine")
  val api = File(engine, "api")
  val ossl = File(engine, "ossl")
  val pgShare = File(engine, "pgshare")
  val engineVersionFile = File(engine, "VERSION")

  val data = File(context.filesDir, "brinovex")
  val db = File(data, "pgdata")
  val tmp = File(data, "tmp")
  val logs = File(data, "logs")
  val backups = File(data, "backups")
  val media = File(data, "media")
  val config = File(data, "config.json")
  val secrets = File(context.noBackupFilesDir, "secrets.json")

  fun program(name: String) = File(nativeLibs, "lib$name.so")

  /** The environment of the PostgreSQL programs: their libraries beside them, temp files in tmp. */
  fun pgEnv(): Map<String, String> = mapOf(
    "LD_LIBRARY_PATH" to nativeLibs.absolutePath,
    "TMPDIR" to tmp.absolutePath,
    "HOME" to data.absolutePath,
    "PGSYSCONFDIR" to data.absolutePath,
  )

  /** True when this build carries the payload and the programs that run it. */
  fun isBundled(): Boolean = EnginePayload.bundledVersion(context) != null &&
    listOf("brinovex_host", "pg_initdb", "pg_postgres", "pg_psql").all { program(it).canExecute() }

  fun ensureDirs() {
    listOf(data, tmp, logs, backups, media, secrets.parentFile!!).forEach { it.mkdirs() }
  }
}
