/*
 * Builds a text report from independent probes: report joins a header line and titled sections,
 * and wraps each probe in safe so that an exception becomes a one-line note. engineFiles uses elf
 * to read native-library headers, tail cuts log files, and systemLog filters a logcat dump down to
 * the given process ids and crash markers. storage reads sizes through Engine's layout and
 * postgres, so Engine.init must have run first. copy puts text on the clipboard and returns false
 * on any throwable.
 */
package expo.modules.bisnesyengine

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/**
 * Plain-text support report: device, what is unpacked, the engine files themselves, recent logs
 * from disk and relevant system-log lines. Probes are independent — a failing one reports
 * `(unavailable)` instead of sinking the report.
 */
internal object Diagnostics {

    /**
     * systemLog arrives already rendered, so it is not wrapped in safe; the attempts section
     * appears only when at least one attempt was recorded.
     */
    fun report(
        context: Context,
        layout: EngineLayout,
        summary: String?,
        attempts: List<String>,
        systemLog: String,
    ): String = buildString {
        appendLine("Brinovex engine report")
        appendLine(safe("what happened") { summary ?: "(no failure recorded)" })
        if (attempts.isNotEmpty())
            section("start attempts", attempts.joinToString("\n"))
        section("phone", safe("phone") { phone(context, layout) })
        section("engine files", safe("engine files") { engineFiles(layout) })
        section("api.log (last 150 lines)", safe("api.log") { tail(File(layout.logs, "api.log"), 150) })
        section("postgres-server.log (last 20 lines)", safe("postgres-server.log") {
            tail(File(layout.logs, "postgres-server.log"), 20) })
        section("system log (our processes)", systemLog)
    }

    /**
     * A blank body prints "(empty)"; trailing whitespace is trimmed so each section ends in
     * exactly one newline.
     */
    private fun StringBuilder.section(title: String, body: String) {
        append("\n--- ").append(title).append(" ---\n")
        appendLine(body.ifBlank { "(empty)" }.trimEnd())
    }

    /**
     * Catches Throwable, so Errors such as a missing class also become a note instead of ending
     * the report.
     */
    private fun safe(what: String, block: () -> String): String =
        try { block() } catch (t: Throwable) {
            "($what unavailable: ${t.javaClass.simpleName} ${t.message.orEmpty()})"
        }

    private fun phone(context: Context, layout: EngineLayout): String {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices widen the deprecated int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        val mem = ActivityManager.MemoryInfo().also {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        // If sysconf throws, the page size is reported as -1.
        val page = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(-1L)
        // Sizes use integer division by 1048576, so 3,221,225,472 bytes prints as 3072 MB. An
        // unreadable engineVersionFile prints "not unpacked".
        return listOf(
            "app: ${context.packageName} ${info.versionName} ($code)",
            "engine payload: ${EnginePayload.bundledVersion(context) ?: "none"}; " +
                "unpacked: ${runCatching { layout.engineVersionFile.readText().trim() }.getOrElse { "not unpacked" }}",
            "device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})",
            "android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), security patch ${Build.VERSION.SECURITY_PATCH}",
            "kernel: ${System.getProperty("os.version")}; 64-bit process: ${android.os.Process.is64Bit()}",
            "cpu abis: ${Build.SUPPORTED_ABIS.joinToString(", ")}",
            "memory page size: $page bytes",
            "memory: ${mem.availMem / 1048576} MB free of ${mem.totalMem / 1048576} MB; low-memory: ${mem.lowMemory}",
            "storage free: ${layout.data.usableSpace / 1048576} MB",
        ).joinToString("\n")
    }

    /**
     * Checks a fixed list of engine programs, runtime libraries and config files, one output line
     * each.
     */
    private fun engineFiles(layout: EngineLayout): String {
        val files = listOf(
            layout.program("brinovex_host"),
            layout.program("pg_postgres"),
            File(layout.api, "libhostfxr.so"),
            File(layout.api, "libhostpolicy.so"),
            File(layout.api, "libcoreclr.so"),
            File(layout.api, "libSystem.Native.so"),
            File(layout.api, "libSystem.Globalization.Native.so"),
            File(layout.api, "System.Private.CoreLib.dll"),
            File(layout.api, "BusinessPlatform.Api.dll"),
            File(layout.api, "BusinessPlatform.Api.runtimeconfig.json"),
            File(layout.api, "appsettings.Desktop.json"),
            File(layout.ossl, "libssl.so"),
            File(layout.ossl, "libcrypto.so"),
        )
        return files.joinToString("\n") { file ->
            // Native libraries show as lib/<name>, everything else relative to the engine dir.
            val rel = when {
                // A path outside both nativeLibs and engine keeps its full path, because
                // removePrefix leaves it unchanged.
                file.path.startsWith(layout.nativeLibs.path) -> "lib/${file.name}"
                else -> file.path.removePrefix(layout.engine.path + "/")
            }
            when {
                // Only names ending in ".so" get the ELF summary; a missing file never reaches
                // elf.
                !file.exists() -> "$rel: MISSING"
                else -> "$rel: ${file.length()} bytes" + if (file.name.endsWith(".so")) ", ${elf(file)}" else ""
            }
        }
    }

    /** Machine class, bitness and (for 64-bit files) page-size alignment of an ELF file, read from its header. */
    fun elf(file: File): String {
        // Any Exception gives "unreadable (...)", including EOFException from a file shorter than
        // the 64-byte header.
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val head = ByteArray(64)
                raf.readFully(head)
                // Only the first two magic bytes are compared.
                if (head[0] != 0x7f.toByte() || head[1] != 'E'.code.toByte()) return "not an ELF file"
                val le = ByteOrder.LITTLE_ENDIAN
                // EI_CLASS at byte 4: the value 2 means ELFCLASS64, and any other value takes the
                // 32-bit path.
                val is64Bit = head[4] == 2.toByte() // ELFCLASS64
                val rawMachine = ByteBuffer.wrap(head).order(le).getShort(18)
                // e_machine is an unsigned 16-bit field, so it is masked; an unknown code prints
                // the raw signed short.
                val machine = (rawMachine.toInt() and 0xffff)
                    .let { when (it) { 3 -> "x86"; 40 -> "arm32"; 62 -> "x86_64"; 183 -> "arm64"; else -> "machine $rawMachine" } }
                // Program headers are read only with the 64-bit field offsets used below.
                if (!is64Bit) return "$machine, 32-bit"
                // In the ELF64 header, e_phoff is at offset 32, e_phentsize at 54 and e_phnum at
                // 56.
                val phoff = ByteBuffer.wrap(head).order(le).getLong(32)
                val phentsize = ByteBuffer.wrap(head).order(le).getShort(54).toInt() and 0xffff
                val phnum = ByteBuffer.wrap(head).order(le).getShort(56).toInt() and 0xffff
                // A sorted set drops duplicates: PT_LOAD aligns 4096, 16384 and 4096 print as
                // "4096/16384".
                val aligns = sortedSetOf<Long>()
                for (i in 0 until phnum) {
                    val ph = ByteArray(phentsize)
                    // Entry i starts at phoff + i * phentsize, computed in Long to avoid Int
                    // overflow.
                    raf.seek(phoff + i.toLong() * phentsize)
                    raf.readFully(ph)
                    val b = ByteBuffer.wrap(ph).order(le)
                    // p_type is at offset 0 and p_align at offset 48 of a 64-bit program header.
                    if (b.getInt(0) == 1) aligns.add(b.getLong(48)) // PT_LOAD
                }
                "$machine, 64-bit, aligned to ${aligns.joinToString("/")}"
            }
        } catch (e: Exception) { "unreadable (${e.message})" }
    }

    /**
     * Reads the whole file into memory before keeping the last lines.
     */
    fun tail(file: File, lines: Int): String =
        if (!file.exists()) "(no file)" else file.readLines().takeLast(lines).joinToString("\n")

    /** Device-log lines from the given processes or mentioning known crash and engine markers. */
    fun systemLog(pids: Set<Int>): String = try {
        // -d dumps the buffer and exits, -t 1500 limits it to the last 1500 lines, and threadtime
        // puts the pid between spaces.
        val proc = ProcessBuilder("/system/bin/logcat", "-d", "-t", "1500", "-v", "threadtime")
            .redirectErrorStream(true).start()
        val lines = mutableListOf<String>()
        // A separate thread drains the output, so logcat cannot block on a full pipe while waitFor
        // runs; the list is locked because both threads touch it.
        val reader = Thread { proc.inputStream.bufferedReader().useLines { seq -> seq.forEach { synchronized(lines) { lines.add(it) } } } }
        reader.start()
        // logcat gets 8 seconds before it is killed, then the reader gets up to 2 seconds to
        // finish.
        if (!proc.waitFor(8, TimeUnit.SECONDS)) proc.destroyForcibly()
        reader.join(2000)
        val interesting = synchronized(lines) {
            // A pid matches only with a space on each side, so pid 123 does not match 1234.
            // Markers match case-insensitively, so "DEBUG" also catches "debug".
            lines.filter { line ->
                pids.any { " $it " in line } ||
                    listOf("brinovex", "Fatal signal", "SIGSYS", "SIGSEGV", "SIGILL", "SIGBUS", "SIGABRT",
                        "seccomp", "avc:", "libcoreclr", "hostfxr", "linker", "tombstone", "DEBUG")
                        .any { line.contains(it, ignoreCase = true) }
            }
        }
        // Only the last 60 matching lines are kept.
        if (interesting.isEmpty()) "(nothing about the engine in the system log)"
        else interesting.takeLast(60).joinToString("\n")
    } catch (t: Throwable) { "(system log unavailable: ${t.javaClass.simpleName} ${t.message.orEmpty()})" }

    /** The space that the engine's data takes, and the space left on the data's filesystem. */
    fun storage(): Map<String, Any?> {
        // Engine.layout() reads a lateinit field, which throws
        // UninitializedPropertyAccessException before Engine.init.
        val layout = Engine.layout()
        return mapOf(
            "databaseBytes" to Engine.postgres.databaseSize(Engine.pgPort()),
            "backupsBytes" to bytesUnder(layout.backups),
            "mediaBytes" to bytesUnder(layout.media),
            "freeBytes" to layout.data.usableSpace,
        )
    }

    /**
     * Walks the directory recursively and adds up the lengths of regular files only.
     */
    private fun bytesUnder(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    /**
     * Returns false instead of throwing when the clipboard service is unavailable or rejects the
     * clip.
     */
    fun copy(context: Context, text: String): Boolean = try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Brinovex support report", text))
        true
    } catch (t: Throwable) { false }
}
