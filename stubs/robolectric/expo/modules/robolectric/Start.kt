// The README's start: the app on Robolectric as a phone starts it, then BrinovexEngine.start as the
// app's JS calls it at launch, its status events printed until Ready or Failed, then stop, and the
// host is torn down.
package expo.modules.robolectric

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val (activity, host) = AndroidHost.launch()
    println("${activity.javaClass.name} is on screen; modules: ${host.moduleNames}")
    val statuses = LinkedBlockingQueue<Map<String, Any?>>()
    host.addListener { module, event, body ->
      if (event == "onStatus") {
        println("$module.$event $body")
        statuses += body
      }
    }
    host.call("BrinovexEngine", "start")
    do {
      val phase = statuses.poll(10, TimeUnit.MINUTES)?.get("phase") ?: error("no status for 10 minutes")
    } while (phase != "ready" && phase != "failed")
    host.call("BrinovexEngine", "stop")
    host.destroy()
  }
}
