package expo.modules.bisnesyengine

import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * Runs the bundled programs from the engine layout, with the data dir as working
 * directory and the Postgres environment set.
 */
class Programs(
  private val layout: EngineLayout,
  /** Null when no PGPASSWORD should be passed. */
  private val password: () -> String?,
) {
  /**
   * The password supplier is called on every build, so each process gets its current value.
   */
  fun builder(name: String, args: List<String>, extraEnv: Map<String, String> = emptyMap()): ProcessBuilder =
    ProcessBuilder(listOf(layout.program(name).absolutePath) + args).apply {
      directory(layout.data)
      environment().putAll(layout.pgEnv())
      password()?.let { environment()["PGPASSWORD"] = it }
      // Applied last, so the caller's entries override the Postgres variables and PGPASSWORD.
      environment().putAll(extraEnv)
    }

  /** stdout+stderr merged and drained live on a separate thread so the child never
   *  blocks on a full pipe. */
  fun run(
    name: String,
    args: List<String>,
    timeoutSec: Long = 600,
    extraEnv: Map<String, String> = emptyMap(),
  ): RunResult {
    val process = builder(name, args, extraEnv).redirectErrorStream(true).start()
    val output = StringBuilder()
    val drain = Thread {
      process.inputStream.bufferedReader().useLines { lines ->
        lines.forEach { line -> synchronized(output) { output.appendLine(line) } }
      }
    }.also { it.start() }

    return if (process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
      // After exit, wait a bounded time for the reader to collect the output still in the pipe.
      drain.join(5_000)
      RunResult(process.exitValue(), synchronized(output) { output.toString() })
    } else {
      process.destroyForcibly()
      drain.join(2_000)
      // 124 marks a timeout; it is nonzero, so must() treats it as failure.
      RunResult(124, "$name timed out after ${timeoutSec}s\n${synchronized(output) { output.toString() }}")
    }
  }

  /** Logs the tail of the output and throws when the step didn't succeed. */
  fun must(result: RunResult, what: String): RunResult {
    if (!result.ok) {
      // Only the last 4,000 characters are logged, keeping long outputs bounded.
      Log.e("BrinovexEngine", "$what failed (${result.code}):\n${result.output.takeLast(4_000)}")
      throw EngineException("program_failed", "$what failed: ${result.reason()}")
    }
    return result
  }
}
