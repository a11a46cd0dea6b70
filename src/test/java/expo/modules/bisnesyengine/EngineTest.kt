/*
 * Runs the BrinovexEngine module through a first and a second start, a start that fails, recovery
 * from a killed API, settings checks and its foreground service. The module is watched through the
 * harness's status events and the list of running postgres and API processes. Every test stops the
 * engine afterwards, so no process carries over to the next one.
 */
package expo.modules.bisnesyengine

import android.app.Notification
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineTest {
  private val engine = EngineHarness()

  @After
  fun stop() {
    engine.call("stop")
  }

  @Test
  fun firstStartGoesThroughEachPhaseAndStopLeavesNothingRunning() {
    assertEquals(true, engine.call("isBundled"))
    assertEquals("idle", (engine.call("status") as Map<*, *>)["phase"])
    val ready = engine.startReady()
    // distinct is used because a phase can be reported more than once. A first start passes
    // through unpacking, database, engine and ready in that order.
    assertEquals(listOf("unpacking", "database", "engine", "ready"), engine.phases.distinct())
    assertEquals(true, ready["firstRun"])
    assertEquals(200, engine.health(ready["apiPort"]))
    assertEquals("ready", (engine.call("status") as Map<*, *>)["phase"])

    engine.call("stop")
    assertEquals(emptyList<Int>(), engine.ours())
    engine.phases.clear()
    // The second start finds the payload and cluster in place: firstRun is false and no unpacking
    // phase is sent.
    assertEquals(false, engine.startReady()["firstRun"])
    assertTrue("unpacking" !in engine.phases)
  }

  @Test
  fun aClusterWithoutItsKeyFailsWithSecretsMissing() {
    engine.call("status")
    // A PG_VERSION file makes the data folder look like an existing cluster while no secrets file
    // exists. The start then ends in the failed phase with secrets_missing.
    File(Engine.layout().db, "PG_VERSION").apply { parentFile!!.mkdirs() }.writeText("15")
    engine.call("start")
    assertEquals("secrets_missing", engine.awaitPhase("failed")["errorCode"])
  }

  @Test
  fun anApiThatExitsWhileReadyIsRestartedOnTheSamePort() {
    val port = engine.startReady()["apiPort"]
    val api = Proc.running("libbrinovex_host").single()
    // The API is killed outright; the engine must return to ready on the same port with a new
    // process answering health.
    Proc.signal(api, Proc.SIGKILL)
    assertEquals(port, engine.awaitPhase("ready")["apiPort"])
    assertNotEquals(api, Proc.running("libbrinovex_host").single())
    assertEquals(200, engine.health(port))
  }

  @Test
  fun settingsAreCheckedAndKept() {
    // The device name is trimmed, the unknown updateMode becomes notify, and keepAuto 500 is
    // capped to 60.
    engine.call("setSettings", mapOf("deviceName" to "  Till 1  ", "updateMode" to "sometimes", "keepAuto" to 500))
    val settings = engine.call("getSettings") as Map<*, *>
    assertEquals("Till 1", settings["deviceName"])
    assertEquals("notify", settings["updateMode"])
    assertEquals(60, settings["keepAuto"])
  }

  @Test
  fun theServiceShowsItsNotificationAndSwipeAwayStopsTheEngine() {
    engine.startReady()
    val app = engine.launched.first.application
    // Robolectric records the started service without running it, so the test builds EngineService
    // itself from that intent.
    val intent = shadowOf(app).nextStartedService
    assertEquals(EngineService::class.java.name, intent.component!!.className)
    val service = Robolectric.buildService(EngineService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

    // Removing the task stops the engine: it goes to idle and leaves no process running.
    service.onTaskRemoved(null)
    engine.awaitPhase("idle")
    assertEquals(emptyList<Int>(), engine.ours())
  }
}
