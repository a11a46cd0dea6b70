package expo.modules.bisnesyengine

import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit

// The database: initdb on first launch, postgres for the whole session, psql for
// everything addressed to it. It only answers "is there a cluster", "is it up",
// and "run this".
class Postgres(
  private val layout: EngineLayout,
  private val programs: Programs,
  private val password: () -> String,
) {
  companion object {
    private const val TAG = "BrinovexEngine"
    const val DB_NAME = "brinovex"
    const val DB_USER = "brinovex"
  }

  private var process: Process? = null

  /**
   * initdb writes PG_VERSION, so this file marks a finished cluster.
   */
  fun clusterExists(): Boolean = File(layout.db, "PG_VERSION").exists()

  // initdb via --pwfile: the password never appears in an argv.
  fun initCluster() {
    // A random name avoids clashing with a pwfile left over from a crash. The finally block
    // deletes it whether initdb succeeds or fails.
    val pwfile = File(layout.tmp, "pw-" + UUID.randomUUID())
    pwfile.writeText(password())
    // Read access is first removed for everyone, then given back to the owner only.
    pwfile.setReadable(false, false)
    pwfile.setReadable(true, true) // owner-only
    try {
      // A half-made cluster from a crash means nothing: start from nothing.
      layout.db.deleteRecursively()
      // builtin C.UTF-8 locale provider: no ICU needed.
      val result = programs.run(
        "pg_initdb", listOf(
          "-D", layout.db.absolutePath, "-U", DB_USER,
          "--pwfile=${pwfile.absolutePath}",
          "-A", "scram-sha-256", "-E", "UTF8",
          "--locale-provider=builtin", "--builtin-locale=C.UTF-8",
          "--no-instructions",
          // Share directory passed explicitly to initdb.
          "-L", layout.pgShare.absolutePath,
        ),
      )
      programs.must(result, "Creating the database")
    } finally {
      pwfile.delete()
    }
    // Postgres applies the last entry for each setting, so these lines override initdb's defaults.
    // The server listens on loopback only, with no Unix socket.
    File(layout.db, "postgresql.conf").appendText(
      listOf(
        "", "# Brinovex lifetime phone app",
        "listen_addresses = '127.0.0.1'",
        "unix_socket_directories = ''",
        "dynamic_shared_memory_type = mmap",
        "max_connections = 30",
        "shared_buffers = 32MB",
        "work_mem = 4MB",
        "maintenance_work_mem = 32MB",
        "wal_compression = on",
        "max_wal_size = 256MB",
        "min_wal_size = 64MB",
        "jit = off",
        "huge_pages = off",
        "logging_collector = off",
        ""
      ).joinToString("\n")
    )
  }

  // After a crash there may be a postmaster.pid naming our own previous postgres.
  // If that process is still alive it is stopped first; if the pid now belongs to
  // an unrelated process it must not be signalled. isOurs is the gate.
  private fun clearStaleState() {
    val pidfile = File(layout.db, "postmaster.pid")
    if (pidfile.exists()) {
      // A missing or unreadable pid becomes -1, which isOurs rejects.
      val pid = pidfile.readLines().firstOrNull()?.trim()?.toIntOrNull() ?: -1
      if (Proc.isOurs(pid, "libpg_postgres")) {
        Log.w(TAG, "Database still running from a previous session; stopping it.")
        stopPid(pid)
      }
      // The pid file is deleted in both cases, so a stale lock file cannot block the next start.
      pidfile.delete()
    }
    // Remove leftover ashv_key_ files from the temp directory.
    layout.tmp.listFiles()?.forEach { if (it.name.startsWith("ashv_key_")) it.delete() }
  }

  // Start, and keep the handle; the server's output goes to a log file.
  fun start(port: Int) {
    clearStaleState()
    val log = File(layout.logs, "postgres-server.log")
    // Rotation happens before the server opens the log for appending.
    rotate(log)
    process = programs.builder(
      "pg_postgres", listOf("-D", layout.db.absolutePath, "-p", port.toString())
    ).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
      .start()
    // Ready means the port accepts a connection and a query succeeds.
    val deadline = System.currentTimeMillis() + 120_000
    // This polls every 250 ms for up to 120 s. Liveness is checked first, so a server that died
    // reports its last log line instead of waiting out the deadline.
    while (System.currentTimeMillis() < deadline) {
      if (!isRunning()) {
        val last = log.readLines().lastOrNull { it.isNotBlank() }
        throw EngineException("db_start", "The database did not start: " + (last ?: "no log"))
      }
      // An open port alone is not enough. The SELECT 1 confirms the server actually answers
      // queries.
      if (accepts(port) && programs.run("pg_psql", psqlArgs(port, "SELECT 1"), 15).ok) return
      Thread.sleep(250)
    }
    throw EngineException("db_start", "The database did not start in time.")
  }

  fun isRunning(): Boolean = process?.isAlive == true

  // Signal the postmaster by its pid file when possible, otherwise destroy the
  // process; force it after 30 seconds.
  fun stop() {
    val p = process ?: return
    // In Postgres, SIGINT to the postmaster is a fast shutdown and SIGQUIT is an immediate one.
    val pid = File(layout.db, "postmaster.pid").takeIf { it.exists() }
      ?.readLines()?.firstOrNull()?.trim()?.toIntOrNull()
    if (pid != null) stopPid(pid) else p.destroy()
    // stopPid already waits up to 30 s, so stop can take about 60 s in total.
    if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly()
    process = null
  }

  private fun stopPid(pid: Int) {
    Proc.signal(pid, Proc.SIGINT)
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline && Proc.isOurs(pid, "libpg_postgres"))
      Thread.sleep(200)
    if (Proc.isOurs(pid, "libpg_postgres")) Proc.signal(pid, Proc.SIGQUIT)
  }

  /**
   * -X skips any psqlrc. ON_ERROR_STOP=1 makes a failing statement end psql with an error.
   */
  private fun psqlArgs(port: Int, sql: String, database: String = "postgres") = listOf(
    "-h", "127.0.0.1", "-p", port.toString(), "-U", DB_USER, "-d", database,
    "-v", "ON_ERROR_STOP=1", "-X", "-q", "-A", "-t", "-c", sql,
  )

  // -A unaligned, -t tuples only: machine-parseable, no headers, no padding.
  fun psql(port: Int, sql: String, database: String = "postgres"): String =
    programs.must(programs.run("pg_psql", psqlArgs(port, sql, database)), "Database command")
      .output.trim()

  fun databaseExists(port: Int, name: String): Boolean {
    assertIdentifier(name)
    // The output is "1" when the database exists and empty otherwise.
    return psql(port, "SELECT 1 FROM pg_database WHERE datname = '$name'") == "1"
  }

  fun ensureDatabase(port: Int) {
    if (!databaseExists(port, DB_NAME)) psql(port, "CREATE DATABASE $DB_NAME")
  }

  // The size of the business's own database, null when it cannot be read.
  fun databaseSize(port: Int): Long? =
    try { psql(port, "SELECT pg_database_size('$DB_NAME')").toLong() } catch (_: Exception) { null }

  // The name is interpolated into SQL, so it must be a plain identifier.
  fun assertIdentifier(name: String) {
    // This allows 1 to 63 characters, matching the Postgres identifier limit. For example,
    // "shop_1" passes, while "Shop" and "a-b" are rejected.
    if (!name.matches(Regex("^[a-z_][a-z0-9_]{0,62}$")))
      throw EngineException("unsafe_name", "Unsafe database name: $name")
  }

  // True when something accepts a TCP connection on the port.
  private fun accepts(port: Int): Boolean = try {
    // The 500 ms connect timeout bounds each readiness probe.
    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }
    true
  } catch (_: Exception) { false }

  // One generation of history, rotated before the server is started.
  private fun rotate(log: File) {
    // The size limit is 2,000,000 bytes. Any older ".1" file is replaced, so only one previous log
    // is kept.
    if (log.exists() && log.length() > 2_000_000) {
      File(log.path + ".1").delete()
      log.renameTo(File(log.path + ".1"))
    }
  }
}
