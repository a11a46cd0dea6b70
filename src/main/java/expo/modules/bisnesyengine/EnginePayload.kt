package expo.modules.bisnesyengine

import android.content.Context
import java.io.File
import java.io.IOException

/** The engine's files, shipped in the app's assets as a tar with its version beside it. */
object EnginePayload {
  private const val TAR = "engine/payload.tar"
  private const val VERSION = "engine/version.txt"

  /** The version that this build carries, or null when it has no payload. */
  fun bundledVersion(context: Context): String? = try {
    context.assets.open(VERSION).bufferedReader().use { it.readText().trim() }.ifBlank { null }
  } catch (_: IOException) { null }

  fun isCurrent(context: Context, layout: EngineLayout): Boolean {
    val bundled = bundledVersion(context) ?: return false
    return layout.engineVersionFile.exists() && layout.engineVersionFile.readText().trim() == bundled
  }

  /** Unpacks the payload into layout.engine; the version is written last, so a cut-off unpack is redone. */
  fun install(context: Context, layout: EngineLayout, progress: (Float) -> Unit) {
    val version = bundledVersion(context)
      ?: throw EngineException("not_bundled", "This app does not include the offline engine.")
    progress(0f)
    layout.tmp.mkdirs()
    val tar = File(layout.tmp, "payload.tar")
    try {
      context.assets.open(TAR).use { input -> tar.outputStream().use { input.copyTo(it) } }
      progress(0.5f)
      layout.engine.deleteRecursively()
      Tar.extract(tar, layout.engine)
    } finally {
      tar.delete()
    }
    AtomicFile.writeText(layout.engineVersionFile, version)
    progress(1f)
  }
}
