/*
 * Checks rules in the engine's helpers without starting the engine: tar round trips with long
 * names, refusal of entries that leave the target folder, program timeouts and their reason text,
 * the identifier check before SQL, and ELF header reading. Each test works in its own temporary
 * folder.
 */
package expo.modules.bisnesyengine

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val dir = Files.createTempDirectory("rules").toFile()

  private fun code(block: () -> Unit) = try { block(); null } catch (e: EngineException) { e.code }

  @Test
  fun tarKeepsLongNamesAndRefusesEntriesOutsideTheFolder() {
    // 6 + 60 + 1 + 70 + 4 = 141 characters, longer than the 100-byte name field of a classic tar
    // header.
    val long = "media/" + "a".repeat(60) + "/" + "b".repeat(70) + ".jpg"
    File(dir, "in/$long").apply { parentFile!!.mkdirs() }.writeText("photo")
    Tar.create(File(dir, "ok.tar"), File(dir, "in"), listOf("media"))
    Tar.extract(File(dir, "ok.tar"), File(dir, "out"))
    assertEquals("photo", File(dir, "out/$long").readText())

    File(dir, "evil.txt").writeText("x")
    // This archive holds an entry named ../evil.txt. Extracting it is refused with bad_backup.
    Tar.create(File(dir, "bad.tar"), File(dir, "in"), listOf("../evil.txt"))
    assertEquals("bad_backup", code { Tar.extract(File(dir, "bad.tar"), File(dir, "out2")) })
  }

  @Test
  fun programsTimeOutWith124AndReportTheirLastLine() {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.nativeLibraryDir = dir.path
    // A shell script stands in as a bundled program: it prints one line, then sleeps 30 s. With
    // timeoutSec = 1 the run ends with code 124, and the reason is that last printed line.
    File(dir, "libslow.so").apply { writeText("#!/bin/sh\necho started\nexec sleep 30\n") }.setExecutable(true)
    val layout = EngineLayout(app).apply { ensureDirs() }
    val result = Programs(layout) { null }.run("slow", emptyList(), timeoutSec = 1)
    assertEquals(124, result.code)
    assertEquals("started", result.reason())
    // With only blank output, the reason falls back to the exit code.
    assertEquals("exit code 3", RunResult(3, " \n").reason())
  }

  @Test
  fun onlyPlainIdentifiersReachSql() {
    val layout = EngineLayout(RuntimeEnvironment.getApplication())
    val postgres = Postgres(layout, Programs(layout) { null }) { "" }
    postgres.assertIdentifier("brinovex_prev_20250101_120000")
    // The rejected names are, in order: an uppercase letter, a hyphen, SQL text, a leading digit,
    // and 64 characters, one over Postgres' 63-character identifier limit.
    listOf("Shop", "a-b", "x; DROP DATABASE brinovex", "1st", "a".repeat(64))
      .forEach { assertEquals(it, "unsafe_name", code { postgres.assertIdentifier(it) }) }
  }

  @Test
  fun elfHeadersAreRead() {
    // Maps the JVM's os.arch to the name the report uses. canonicalFile follows /bin/sh to the
    // real binary, so the header read is an ELF one.
    val machine = mapOf("amd64" to "x86_64", "aarch64" to "arm64")[System.getProperty("os.arch")]
    assertTrue(Diagnostics.elf(File("/bin/sh").canonicalFile).startsWith("$machine, 64-bit, aligned to "))
    assertEquals("not an ELF file", Diagnostics.elf(File(dir, "t").apply { writeText("x".repeat(64)) }))
  }
}
