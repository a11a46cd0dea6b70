/*
 * Drives the BrinovexEngine module's backup functions against a running engine: create, list,
 * delete, import, restore, the daily auto backup, logs, diagnostics, the clipboard and storage.
 * Each test starts the engine to ready and stops it afterwards. Rows are set up and checked
 * directly through psql on the brinovex database. Failures are compared by the CodedException code
 * that reaches JS.
 */
package expo.modules.bisnesyengine

import android.content.ClipboardManager
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupsTest {
  private val engine = EngineHarness()

  @Before
  fun start() {
    engine.startReady()
  }

  @After
  fun stop() {
    engine.call("stop")
  }

  /**
   * Runs the query with psql on the engine's current Postgres port. The result is compared as
   * plain text, such as "0" or "Before".
   */
  private fun sql(query: String) = Engine.postgres.psql(Engine.pgPort(), query, "brinovex")

  private fun names() = (engine.call("listBackups") as List<*>).map { (it as Map<*, *>)["fileName"] }

  /**
   * Gives null when the block succeeds and the exception's code otherwise. So asserting "MISSING"
   * fails both on success and on any other code.
   */
  private fun code(block: () -> Unit) = try { block(); null } catch (e: CodedException) { e.code }

  @Test
  fun createListAndDelete() {
    sql("INSERT INTO businesses (\"Name\") VALUES ('Corner shop'), ('Kiosk')")
    val made = engine.call("createBackup", "manual") as Map<*, *>
    val listed = (engine.call("listBackups") as List<*>).single() as Map<*, *>
    assertEquals(made["fileName"], listed["fileName"])
    assertEquals("manual", listed["kind"])
    // Two rows were inserted above, so the listed backup counts 2 businesses.
    assertEquals(2, listed["businesses"])

    engine.call("deleteBackup", made["fileName"])
    assertEquals(emptyList<Any>(), names())
    // A second delete of the same name is refused with MISSING, as is a restore of a name that was
    // never made.
    assertEquals("MISSING", code { engine.call("deleteBackup", made["fileName"]) })
    assertEquals("MISSING", code { engine.call("restoreBackup", "Brinovex-none.brinovex-backup") })
  }

  @Test
  fun importTakesOnlyBackups() {
    val junk = File.createTempFile("junk", ".brinovex-backup").apply { writeText("not a backup") }
    // The file has the backup extension but other content. It is still refused, so the extension
    // alone does not pass.
    assertEquals("NOT_BACKUP", code { engine.call("importBackup", junk.path) })

    val made = engine.call("createBackup", "manual") as Map<*, *>
    val copy = File(junk.parentFile, "copy.brinovex-backup")
    File(made["path"] as String).copyTo(copy, overwrite = true)
    // Deleting the original leaves the imported copy as the only backup, so the list below holds
    // exactly that one name.
    engine.call("deleteBackup", made["fileName"])
    val imported = engine.call("importBackup", copy.path) as Map<*, *>
    assertTrue((imported["fileName"] as String).endsWith("-imported.brinovex-backup"))
    assertEquals(listOf(imported["fileName"]), names())
  }

  @Test
  fun restoreBringsBackTheBackedUpRows() {
    sql("INSERT INTO businesses (\"Name\") VALUES ('Before')")
    val made = engine.call("createBackup", "manual") as Map<*, *>
    sql("DELETE FROM businesses; INSERT INTO businesses (\"Name\") VALUES ('After')")

    // Clearing the queue drops the ready status left over from start. Without it, awaitPhase would
    // return at once instead of waiting for the ready that follows the restore.
    engine.statuses.clear()
    engine.call("restoreBackup", made["fileName"])
    engine.awaitPhase("ready")
    assertEquals("Before", sql("SELECT \"Name\" FROM businesses"))
    // The restore also keeps a pre-restore backup of the data it replaced.
    assertTrue((engine.call("listBackups") as List<*>).any { (it as Map<*, *>)["kind"] == "pre-restore" })
  }

  @Test
  fun restoreThatCannotSwapStartsTheApiAgain() {
    sql("INSERT INTO businesses (\"Name\") VALUES ('Kept')")
    val made = engine.call("createBackup", "manual") as Map<*, *>
    // An open session on brinovex makes Postgres refuse to rename it.
    val session = thread { runCatching { sql("SELECT pg_sleep(120)") } }
    // Polls every 50 ms until the sleeping session shows in pg_stat_activity, so the restore is
    // only tried while a connection is open.
    while (sql("SELECT count(*) FROM pg_stat_activity WHERE wait_event = 'PgSleep'") == "0") Thread.sleep(50)
    // Ending the sleeping backend afterwards lets the session thread finish, so join returns.
    assertEquals("PROGRAM_FAILED", code { engine.call("restoreBackup", made["fileName"]) })
    sql("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE wait_event = 'PgSleep'")
    session.join()
    // The API answers health again after the failed restore, and the rows from before it are
    // untouched.
    assertEquals(200, engine.health(Engine.apiPort()))
    assertEquals("Kept", sql("SELECT \"Name\" FROM businesses"))
  }

  @Test
  fun autoBackupIsMadeOncePerDay() {
    val first = engine.call("autoBackupIfDue") as Map<*, *>
    assertEquals(true, first["created"])
    assertEquals("auto", (first["backup"] as Map<*, *>)["kind"])
    // A second call on the same day makes nothing and gives the reason not-due.
    assertEquals(mapOf("created" to false, "reason" to "not-due"), engine.call("autoBackupIfDue"))
    assertTrue((engine.call("getSettings") as Map<*, *>)["lastAutoBackupAt"] as Long > 0)
  }

  @Test
  fun logsReportClipboardAndStorage() {
    File(Engine.layout().logs, "api.log").appendText("line one\nline two\n")
    // The name with ".." does not reach secrets.json. The call returns the last two lines of
    // api.log, without the trailing newline.
    assertEquals("line one\nline two", engine.call("readLog", "../secrets.json", 2))

    val report = engine.call("diagnostics") as String
    listOf("--- phone ---", "--- engine files ---", "--- api.log (last 150 lines) ---")
      .forEach { assertTrue(it, it in report) }

    assertEquals(true, engine.call("copyText", "support report"))
    val clipboard = engine.host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals("support report", clipboard.primaryClip!!.getItemAt(0).text)

    // After start, storage reports a database size above zero.
    assertTrue(((engine.call("storage") as Map<*, *>)["databaseBytes"] as Long) > 0)
  }
}
