package expo.modules.bisnesyengine

import expo.modules.robolectric.AndroidHost
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app launched as a new process finds it, with the BrinovexEngine module's status events. */
class EngineHarness {
  init {
    // Robolectric keeps the Engine object from test to test; a new process starts without one.
    Engine::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
  }

  val launched = AndroidHost.launch()
  val host = launched.second
  val statuses = LinkedBlockingQueue<Map<String, Any?>>()
  val phases = CopyOnWriteArrayList<Any?>()

  init {
    host.addListener { _, event, body ->
      if (event == "onStatus") { phases += body["phase"]; statuses += body }
    }
  }

  fun call(function: String, vararg args: Any?) = host.call("BrinovexEngine", function, *args)

  /** The next status in [phase]; a failure on the way is thrown with its message. */
  fun awaitPhase(phase: String): Map<String, Any?> {
    while (true) {
      val status = statuses.poll(3, TimeUnit.MINUTES) ?: throw AssertionError("no $phase status")
      if (status["phase"] == phase) return status
      if (status["phase"] == "failed") throw AssertionError("failed: ${status["error"]}")
    }
  }

  fun startReady(): Map<String, Any?> {
    call("start")
    return awaitPhase("ready")
  }

  /** Our postgres and API processes still running. */
  fun ours() = Proc.running("libpg_postgres") + Proc.running("libbrinovex_host")

  fun health(port: Any?): Int =
    (URL("http://127.0.0.1:$port/health").openConnection() as HttpURLConnection).responseCode
}
