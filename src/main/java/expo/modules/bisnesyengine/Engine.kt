package expo.modules.bisnesyengine

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Existing directories are joined with ':', the APEX one first. If none exist, the system path is
 * still returned.
 */
fun systemCaDirs(): String = listOf("/apex/com.android.conscrypt/cacerts", "/system/etc/security/cacerts")
    .filter { File(it).isDirectory }.joinToString(":").ifEmpty { "/system/etc/security/cacerts" }

/**
 * Orchestrates the offline engine: payload → secrets → PostgreSQL → API, and
 * presents everything as one start/stop/status pair.
 */
object Engine {

  enum class Phase { Idle, Unpacking, Database, Engine, Ready, Stopping, Failed }

  /** Contains no secret material. */
  data class Status(
    val phase: Phase,
    val progress: Double,
    val error: String?,
    val errorCode: String?,
    val apiPort: Int?,
    val firstRun: Boolean,
  )

  private const val TAG = "BrinovexEngine"

  lateinit var programs: Programs
    private set
  lateinit var postgres: Postgres
    private set
  private lateinit var layout: EngineLayout
  private var api: Process? = null
  private var secrets: Secrets? = null
  private var config = JSONObject()
  private var appContext: Context? = null
  private var listener: ((Status) -> Unit)? = null
  /**
   * Volatile because watch threads and callers read these without holding the Engine lock.
   */
  @Volatile private var stopping = false
  @Volatile private var status = Status(Phase.Idle, 0.0, null, null, null, false)
  @Volatile private var failureReport: String? = null
  /**
   * Guarded by its own lock, since each watch thread updates it.
   */
  private val restarts = ArrayDeque<Long>()
  /** What the supervisor tried this session, for the report and the logs. */
  private val attempts = mutableListOf<String>()
  /** Every process this session started itself, handed to the report's system log. */
  private val childPids = mutableSetOf<Int>()

  private const val PREFERRED_PG = 47810
  private const val PREFERRED_API = 47811

  /** Names for the signals an exit status above 128 can stand for. */
  private val SIGNALS = mapOf(
    1 to "SIGHUP", 2 to "SIGINT", 3 to "SIGQUIT", 4 to "SIGILL",
    5 to "SIGTRAP", 6 to "SIGABRT", 7 to "SIGBUS", 8 to "SIGFPE",
    9 to "SIGKILL", 11 to "SIGSEGV", 13 to "SIGPIPE", 15 to "SIGTERM",
    31 to "SIGSYS",
  )

  fun status(): Status = status

  fun layout(): EngineLayout = layout

  fun config(): JSONObject = config

  fun onStatus(l: (Status) -> Unit) { listener = l }

  fun offStatus() { listener = null }

  /**
   * The listener runs on the calling thread, which may be a watch thread.
   */
  private fun set(s: Status) { status = s; listener?.invoke(s) }

  private fun phase(p: Phase, progress: Double = 0.0) =
    set(status.copy(phase = p, progress = progress, error = null, errorCode = null))

  fun init(context: Context) {
    // Only the first call has any effect, and later contexts are ignored.
    if (appContext != null) return
    appContext = context.applicationContext
    layout = EngineLayout(context.applicationContext)
    programs = Programs(layout) { secrets?.dbPassword }
    postgres = Postgres(layout, programs) {
      // The engine only starts the database with secrets loaded.
      secrets!!.dbPassword
    }
    // Config is read once here. Later changes live in memory until saveConfig writes the whole
    // object.
    config = if (layout.config.exists()) JSONObject(layout.config.readText()) else JSONObject()
  }

  fun isBundled(): Boolean = layout.isBundled()

  /**
   * Start the engine, unpacking the payload when it is not current. Blocks —
   * call from a background thread. The outcome is published through [status];
   * a failure is also thrown.
   */
  @Synchronized
  fun start() {
    // An early return needs both Ready and a live API process. A Ready status with a dead process
    // starts again.
    if (status.phase == Phase.Ready && api?.isAlive == true) return
    val context = appContext ?: throw IllegalStateException("Engine.init was not called")
    if (!layout.isBundled()) {
      throw EngineException("not_bundled", "This app does not include the offline engine.")
    }
    stopping = false
    // A previous process may still be running the engine; stop it first.
    try { Proc.killAll("libbrinovex_host") } catch (_: Exception) {}
    attempts.clear()
    childPids.clear()
    failureReport = null

    // Any failure from here is recorded in the status and a failure report.
    try {
      if (!EnginePayload.isCurrent(context, layout)) {
        phase(Phase.Unpacking)
        EnginePayload.install(context, layout) { p ->
          set(status.copy(phase = Phase.Unpacking, progress = p.toDouble()))
        }
      }
      layout.ensureDirs()

      // A cluster without its key is not a first run: a newly made key would
      // not open the existing data.
      if (postgres.clusterExists() && !layout.secrets.exists()) throw EngineException(
        "secrets_missing",
        "This phone has shop data but not the key that opens it " +
        "(an automatic restore after reinstalling does this). " +
        "Restore a Brinovex backup file, or contact support before reinstalling again."
      )
      // A key file that cannot be read is reported as its own failure rather
      // than as a bare exception.
      val loaded = try {
        EngineSecrets.loadOrCreate(layout.secrets)
      } catch (e: EngineException) {
        throw e
      } catch (e: Exception) {
        throw EngineException(
          "secrets_unreadable",
          "The key that opens this phone's shop data cannot be read " +
              "(${e.javaClass.simpleName}). Restore a Brinovex backup file, or contact support."
        )
      }
      // secrets must be set before any postgres call. The password supplier passed to Postgres in
      // init dereferences it with !!.
      secrets = loaded

      phase(Phase.Database)
      val firstRun = !postgres.clusterExists()
      if (firstRun) postgres.initCluster()
      val ports = settlePorts()
      postgres.start(ports.first)
      postgres.ensureDatabase(ports.first)

      phase(Phase.Engine)
      // A first run gets 5 minutes to answer, and later runs get 3.
      startApi(ports.first, ports.second, if (firstRun) 5 * 60_000L else 3 * 60_000L)

      // lastRunEngine is written only after the API has answered.
      config.put("lastRunEngine", EnginePayload.bundledVersion(context))
      saveConfig()
      set(Status(Phase.Ready, 1.0, null, null, ports.second, firstRun))
    } catch (e: Exception) {
      Log.e(TAG, "Engine start failed", e)
      val message = e.message?.takeIf { it.isNotBlank() }
        ?: "The Brinovex engine could not start (${e.javaClass.simpleName}, no further detail)."
      captureFailure(message)
      stopQuietly()
      val failure = e as? EngineException
      set(Status(Phase.Failed, 0.0, message, failure?.code ?: "start_failed", null, false))
      throw e
    }
  }

  fun pgPort(): Int = config.optInt("pgPort", PREFERRED_PG)
  fun apiPort(): Int = config.optInt("apiPort", PREFERRED_API)

  private fun settlePorts(): Pair<Int, Int> {
    var pg = pgPort()
    var api = apiPort()
    if (!portFree(pg)) pg = anyFreePort()
    // The API port also moves when it equals the database port, so the two never share a port.
    if (!portFree(api) || api == pg) api = anyFreePort()
    // Settled ports are saved, so the next start prefers the same pair and apiPort/apiOrigin
    // report what is running.
    config.put("pgPort", pg).put("apiPort", api)
    saveConfig()
    return pg to api
  }

  private fun portFree(port: Int): Boolean = try {
    // reuseAddress lets a port still in TIME_WAIT count as free.
    ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("127.0.0.1", port)) }
    true
  } catch (_: Exception) { false }

  /**
   * Port 0 lets the system pick a port. The socket is closed before returning, so the port is free
   * only at that moment.
   */
  private fun anyFreePort(): Int =
    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

  fun saveConfig() {
    AtomicFile.writeText(layout.config, config.toString(2))
  }

  /** Collects what the supervisor tried; all of it lands in the saved report. */
  private fun record(text: String) {
    attempts += text
    note(File(layout.logs, "api.log"), text)
    Log.i(TAG, text)
  }

  // -------------------------------------------------------------------------
  // Engine API
  // -------------------------------------------------------------------------

  /**
   * How the .NET runtime is run for one launch.
   *
   *  - Normal: nothing extra.
   *  - Safe: invariant globalization and the IL interpreter.
   *  - Trace: verbose runtime logging, so the log says more about a crash.
   */
  private enum class ApiMode(val label: String, val env: Map<String, String>) {
    Normal("normal", emptyMap()),
    Safe("safe mode", mapOf(
      "DOTNET_SYSTEM_GLOBALIZATION_INVARIANT" to "1",
      "MONO_ENV_OPTIONS" to "--interpreter",
    )),
    Trace("trace", mapOf(
      "MONO_LOG_LEVEL" to "debug",
      "MONO_LOG_MASK" to "all",
    )),
  }

  /**
   * Launches the API, trying each mode of the ladder in turn until one
   * answers its health check.
   */
  private fun startApi(pgPort: Int, apiPort: Int, timeoutMs: Long) {
    val context = appContext
    val bundled = context?.let { EnginePayload.bundledVersion(it) }
    // Once only safe mode has worked on this phone it is used straight away,
    // until the bundled version changes.
    val sticky = bundled != null && config.optString("safeModeFor") == bundled
    // On a sticky phone the ladder has two safe-mode attempts and skips normal and trace.
    val ladder = if (sticky) listOf(ApiMode.Safe, ApiMode.Safe)
                 else listOf(ApiMode.Normal, ApiMode.Safe, ApiMode.Trace)
    var lastCrash = ""
    for ((i, mode) in ladder.withIndex()) {
      if (stopping) throw EngineException("api_start", "The Brinovex engine start was cancelled.")
      if (i > 0) {
        // Attempts back off linearly: attempt 2 waits 1.5 s and attempt 3 waits 3 s.
        Thread.sleep(i * 1500L)
        if (!postgres.isRunning()) postgres.start(pgPort)
      }
      // A previous instance must be gone before this one starts: a leftover
      // API would hold the port.
      val reaped = Proc.killAll("libbrinovex_host")
      val reapNote = if (reaped > 0) "; stopped $reaped leftover engine process(es)" else ""
      record("attempt ${i + 1} of ${ladder.size} (${mode.label})$reapNote")
      when (val outcome = launchApi(mode, pgPort, apiPort, timeoutMs)) {
        is Launch.Up -> {
          // Remember that only safe mode worked, for this bundled version.
          if (mode == ApiMode.Safe && !sticky) {
            // When bundled is null this stores "". The sticky check needs a non-null bundled
            // version, so "" never matches.
            config.put("safeModeFor", bundled ?: ""); saveConfig()
            record("the engine runs only in safe mode on this phone")
          }
          return
        }
        is Launch.TimedOut ->
          throw EngineException("api_start",
              "The Brinovex engine did not answer within ${timeoutMs / 1000} seconds.")
        is Launch.CouldNotLaunch ->
          // No process ever existed, so no amount of mode-switching helps.
          throw EngineException("api_start", "The Brinovex engine could not be launched: ${outcome.why}")
        is Launch.Died -> {
          lastCrash = "it exited ${outcome.how}, ${outcome.livedMs} ms after it was launched" +
            if (outcome.said.isNotBlank()) "; it said: ${outcome.said}" else "; it printed nothing"
          // A process that stayed up for a while did not fail to start;
          // another launch would not help.
          if (outcome.livedMs > 60_000) break
        }
      }
    }
    // attempts is cleared only by start. After a restart from watch or startApiAgain, this count
    // also includes the attempts made before it.
    val tries = attempts.count { it.startsWith("attempt") }
    throw EngineException("api_start",
        "The Brinovex engine stopped while starting ($tries tries): $lastCrash")
  }

  /** The outcome of one launch attempt. */
  private sealed class Launch {
    class CouldNotLaunch(val why: String) : Launch()
    class Died(val how: String, val livedMs: Long, val said: String) : Launch()
    object TimedOut : Launch()
    object Up : Launch()
  }

  /** One attempt, fully logged; attempts differ only in their mode. */
  private fun launchApi(mode: ApiMode, pgPort: Int, apiPort: Int, timeoutMs: Long): Launch {
    val context = appContext!!
    val secrets = secrets!!
    val url = "Host=127.0.0.1;Port=$pgPort;Database=brinovex;" +
        "Username=brinovex;Password=${secrets.dbPassword};Timeout=30"
    val version = try {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
    } catch (_: Exception) { "0.0.0" }
    @SuppressLint("HardwareIds")
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      ?: ""
    config.put("appVersion", version)
    // A non-blank deviceName in config wins. Otherwise it is "MANUFACTURER MODEL".
    val deviceName = config.optString("deviceName").ifBlank {
      "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    // Keep one older log beside the current one, so the file cannot grow
    // without bound.
    layout.logs.mkdirs()
    val log = File(layout.logs, "api.log")
    // The log is rotated past 4,000,000 bytes. Any older .1 is deleted first so the rename has a
    // free target.
    if (log.exists() && log.length() > 4_000_000) {
      File(log.path + ".1").delete()
      log.renameTo(File(log.path + ".1"))
    }
    // api.log is only appended to, so this offset marks where this launch's output begins.
    // outputSince reads from here.
    val logMark = if (log.exists()) log.length() else 0L

    val env = mutableMapOf(
      "BRINOVEX_APP_DIR" to layout.api.absolutePath,
      "HOME" to layout.data.absolutePath,
      "TMPDIR" to layout.tmp.absolutePath,
      "BRINOVEX_OPENSSL_DIR" to layout.ossl.absolutePath,
      "DOTNET_CLI_TELEMETRY_OPTOUT" to "1",
      "DOTNET_gcServer" to "0",
      "DOTNET_GCHeapHardLimit" to "0x18000000",
      "DOTNET_TieredPGO" to "0",
      "SSL_CERT_DIR" to systemCaDirs(),
      "ASPNETCORE_ENVIRONMENT" to "Desktop",
      "Urls" to "http://127.0.0.1:$apiPort",
      "ConnectionStrings__Default" to url,
      "ConnectionStrings__AegisDb" to url,
      "ConnectionStrings__Redis" to "",
      "Aegis__Jwt__SymmetricKey" to secrets.jwtKey,
      "Aegis__DefaultSuperAdmin__Password" to secrets.adminPassword,
      "Desktop__Enabled" to "true",
      "Desktop__DataDirectory" to layout.data.absolutePath,
      "Desktop__AppVersion" to version,
      "Desktop__DeviceName" to deviceName,
      "Desktop__Flavor" to "lifetime",
      "Desktop__Platform" to "android",
      "Desktop__DeviceKey" to deviceId,
      "Desktop__MediaPublicUrl" to "http://127.0.0.1:$apiPort/media",
    )
    // Mode settings go in after the base map, so a mode overrides any key it shares with it.
    env.putAll(mode.env)
    // Optional override of the cloud API address, from config's cloudApiUrl.
    config.optString("cloudApiUrl").takeIf { it.isNotBlank() }?.let {
      env["Desktop__CloudApiUrl"] = it
    }

    val builder = ProcessBuilder(layout.program("brinovex_host").absolutePath)
      .directory(layout.api)
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
      .apply { environment().putAll(env) }
    val since = System.currentTimeMillis()
    val process = try {
      builder.start()
    } catch (e: Exception) {
      record("could not launch the engine: ${e.message}")
      return Launch.CouldNotLaunch(e.message ?: e.javaClass.simpleName)
    }
    api = process
    Proc.pidOf(process)?.let { childPids += it }

    val died = { code: Int, age: Long, said: String ->
      val how = exitText(code)
      record("the engine exited $how, $age ms after launch, while starting")
      Log.e(TAG, "Engine exited $how while starting. Last output: $said")
      api = null
      Launch.Died(how, age, said)
    }

    val deadline = since + timeoutMs
    // Polls every 400 ms. One health check can itself take up to 4 s (1 s connect plus 3 s read),
    // so the deadline can be overshot by that much.
    while (System.currentTimeMillis() < deadline) {
      if (!process.isAlive) {
        return died(process.exitValue(), System.currentTimeMillis() - since,
            outputSince(log, logMark))
      }
      if (healthy(apiPort)) {
        // Supervision begins only once the API has answered, so an exit during startup is reported
        // as Died rather than restarted.
        watch(process, pgPort, apiPort)
        return Launch.Up
      }
      Thread.sleep(400)
    }
    api = null
    // Stop it, so the next attempt does not find it holding the port.
    process.destroyForcibly()
    record("the engine did not answer within ${timeoutMs / 1000} s and was stopped")
    return Launch.TimedOut
  }

  /** Daemon-thread supervisor loop: restart the API on unexpected exit. */
  private fun watch(p: Process, pgPort: Int, apiPort: Int) {
    Thread {
      // An interrupted wait ends the thread without a restart.
      val code = try { p.waitFor() } catch (_: InterruptedException) { return@Thread }
      // stopApi clears api before it destroys the process, and a restart replaces api with a new
      // process. Either way this identity check ends the thread without restarting.
      if (stopping || api !== p) return@Thread
      Log.w(TAG, "Engine exited ${exitText(code)}; restarting.")
      note(File(layout.logs, "api.log"), "engine exited ${exitText(code)} while running; restarting")

      val now = System.currentTimeMillis()
      synchronized(restarts) {
        // This is a sliding ten-minute window. Exits older than that are dropped, and the fourth
        // exit inside the window publishes Failed instead of restarting.
        while (restarts.isNotEmpty() && now - restarts.first() > 10 * 60_000) restarts.removeFirst()
        restarts.addLast(now)
        if (restarts.size > 3) {
          captureFailure("The Brinovex engine keeps stopping: it exited ${exitText(code)} " +
            "more than three times in ten minutes.")
          set(Status(Phase.Failed, 0.0,
            "The Brinovex engine keeps stopping. Restart the app; if it continues, restore a backup.",
            "api_crash", null, false))
          return@Thread
        }
      }
      try {
        // This takes the same lock as start, stop and stopApi. stopping and api are checked again
        // because either may have changed while this thread waited for the lock.
        synchronized(this) {
          if (stopping || api !== p) return@Thread
          api = null
          phase(Phase.Engine)
          // The database may have stopped too; the API cannot start without it.
          if (!postgres.isRunning()) postgres.start(pgPort)
          startApi(pgPort, apiPort, 3 * 60_000L)
          set(Status(Phase.Ready, 1.0, null, null, apiPort, false))
        }
      } catch (e: Exception) {
        val detail = e.message?.takeIf { it.isNotBlank() }
          ?: "The Brinovex engine could not be restarted (${e.javaClass.simpleName})."
        captureFailure(detail)
        set(Status(Phase.Failed, 0.0, detail, "api_crash", null, false))
      }
    }.apply {
      isDaemon = true
      name = "brinovex-engine-watch"
      start()
    }
  }

  private fun healthy(port: Int): Boolean = try {
    val connection = URL("http://127.0.0.1:$port/health").openConnection() as HttpURLConnection
    connection.connectTimeout = 1000
    connection.readTimeout = 3000
    // Only a 200 counts as healthy. Any other code, refused connection or timeout counts as not up
    // yet.
    val ok = connection.responseCode == 200
    connection.disconnect()
    ok
  } catch (_: Exception) { false }

  private fun exitText(code: Int): String =
    // A process killed by a signal exits with 128 plus the signal number.
    if (code in 129..192) "with status $code (a crash on signal ${code - 128}" +
      (SIGNALS[code - 128]?.let { " $it" } ?: "") +
      ", unless the program returned $code itself)"
    else "with exit status $code"

  /** Append a supervisor line so reports say when the engine restarted itself. */
  private fun note(log: File, text: String) {
    try { log.appendText("[supervisor ${Date()}] $text\n") } catch (_: Exception) {}
  }

  /**
   * What the engine printed since [offset], reduced to its last few
   * meaningful lines and joined into one.
   */
  private fun outputSince(log: File, offset: Long): String = try {
    val text = if (!log.exists()) ""
    else FileInputStream(log).use {
      // The skip is capped at the current length, so a file shorter than the mark yields empty
      // text rather than an error.
      it.skip(minOf(offset, log.length()))
      it.readBytes().toString(Charsets.UTF_8)
    }
    val lines = text.lines()
      .filter { it.isNotBlank() && !it.startsWith("[supervisor ") }
    lines
      // Stack frames follow their message; keep the message.
      .filterNot { it.trimStart().startsWith("at ") }
      .ifEmpty { lines }
      .takeLast(3)
      .joinToString(" | ") { it.trim().take(180) }
  } catch (_: Exception) { "" }

  /**
   * Build the failure report and save it beside the logs, so it outlives
   * this process.
   */
  private fun captureFailure(summary: String) {
    // Catch Throwable: a failure here must not hide the failure being reported.
    try {
      val context = appContext ?: return
      val report = Diagnostics.report(context, layout, summary,
          attempts.toList(), Diagnostics.systemLog(childPids.toSet()))
      failureReport = report
      File(layout.logs, "failure-report.txt").writeText(report)
    } catch (t: Throwable) {
      Log.w(TAG, "could not build the failure report", t)
    }
  }

  /**
   * Everything needed to understand a failed start, in one paste-able block.
   * Prefers the report captured when the failure happened, and degrades
   * gracefully if even the live build fails.
   */
  fun diagnostics(): String {
    // A report saved at failure time wins over a freshly built one. start clears it.
    failureReport?.let { return it }
    val context = appContext ?: return "The engine has not been initialised."
    return try {
      Diagnostics.report(context, layout,
          status.error ?: "No failure recorded (the engine is ${status.phase.name.lowercase()}).",
          attempts.toList(), Diagnostics.systemLog(childPids.toSet()))
    } catch (t: Throwable) {
      "The report could not be built: ${t.message}"
    }
  }

  /** Stop only the API, keeping Postgres running. */
  @Synchronized
  fun stopApi() {
    val process = api ?: return
    api = null // deliberate, so the supervisor does not "repair" it
    process.destroy()
    // The API is given 20 seconds to exit, then it is killed.
    if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
  }

  /** Start the API again after [stopApi]. */
  @Synchronized
  fun startApiAgain() {
    phase(Phase.Engine)
    // This reuses the ports saved by the last settlePorts instead of settling them again.
    startApi(pgPort(), apiPort(), 3 * 60_000L)
    set(Status(Phase.Ready, 1.0, null, null, apiPort(), false))
  }

  /** Stop the API, then Postgres. Safe to call more than once. */
  @Synchronized
  fun stop() {
    // This is set first so a running startApi loop and every watch thread stop acting.
    stopping = true
    phase(Phase.Stopping)
    stopQuietly()
    set(Status(Phase.Idle, 0.0, null, null, null, false))
  }

  private fun stopQuietly() {
    try { stopApi() } catch (e: Exception) { Log.w(TAG, "API stop", e) }
    try { postgres.stop() } catch (e: Exception) { Log.w(TAG, "DB stop", e) }
  }

  fun apiOrigin(): String = "http://127.0.0.1:${apiPort()}"

  /** The last [lines] lines of the named log, or empty if it does not exist. */
  fun readLog(name: String, lines: Int): String {
    val file = File(layout.logs, name)
    // The whole file is read before the tail is taken. A negative lines value throws.
    return if (file.exists()) file.readLines().takeLast(lines).joinToString("\n") else ""
  }
}
