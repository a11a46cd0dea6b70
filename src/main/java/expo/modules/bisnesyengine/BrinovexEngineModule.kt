/*
 * Exposes the on-device engine to JavaScript as an Expo module: synchronous Functions read or
 * patch state directly, and AsyncFunctions settle a Promise from another thread. Most entry points
 * first call ensureInit, so Engine is initialised with the React context before use. Engine and
 * backup jobs go through one daemon executor and run one after another. Engine start, downloads
 * and diagnostics get their own threads. Status changes reach JS as onStatus events, from OnCreate
 * until OnDestroy unregisters the listener.
 */
package expo.modules.bisnesyengine

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.Executors

/**
 * Expo bridge for the on-device Brinovex engine.
 *
 * This is a thin dispatcher onto `Engine`, `EngineService`, `Backups`,
 * `Updater` and `Diagnostics`.
 */
class BrinovexEngineModule : Module() {

    /** Single-threaded, so engine jobs never run in parallel. */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "brinovex-engine").apply { isDaemon = true }
    }

    /**
     * Every caller fails with the NO_CONTEXT code while reactContext is null, rather than with a
     * null dereference.
     */
    private val context: Context
        get() = appContext.reactContext
            ?: throw CodedException("NO_CONTEXT", "The app is not ready.", null)

    private fun ensureInit(): Context {
        val ctx = context
        Engine.init(ctx); return ctx
    }

    /**
     * Whatever the block returns resolves the promise. An EngineException keeps its code in upper
     * case, so "not_bundled" becomes "NOT_BUNDLED". Any other exception uses the code ENGINE, and
     * the message falls back to the exception's class name.
     */
    private fun background(promise: Promise, block: () -> Any?) {
        worker.execute {
            try {
                promise.resolve(block())
            } catch (error: EngineException) {
                promise.reject(CodedException(error.code.uppercase(), error.message ?: error.code, error))
            } catch (error: Exception) {
                promise.reject(CodedException("ENGINE", error.message ?: error.javaClass.simpleName, error))
            }
        }
    }

    internal fun statusMap(state: Engine.Status = Engine.status()): Map<String, Any?> =
        mapOf(
            "phase" to state.phase.name.lowercase(),
            "progress" to state.progress,
            "error" to state.error,
            "errorCode" to state.errorCode,
            "apiPort" to state.apiPort,
            "apiOrigin" to state.apiPort?.let { "http://127.0.0.1:$it" },
            "firstRun" to state.firstRun,
        )

    override fun definition() = ModuleDefinition {
        Name("BrinovexEngine")
        // These names must match the strings passed to sendEvent below.
        Events("onStatus", "onUpdateProgress")

        OnCreate {
            Engine.onStatus { status -> sendEvent("onStatus", statusMap(status)) }
        }

        OnDestroy {
            Engine.offStatus()
            // Queued jobs still run; the idle worker thread then ends with this module.
            worker.shutdown()
        }

        // ---- Engine ----

        Function("isBundled") {
            try {
                // Any failure, including a missing context, reports false rather than throwing to
                // JS.
                ensureInit(); Engine.isBundled()
            } catch (_: Exception) { false }
        }
        Function("status") { ensureInit(); statusMap() }

        AsyncFunction("start") { promise: Promise ->
            val ctx = ensureInit()
            // The service is started on the calling thread before the job is queued.
            EngineService.start(ctx)
            background(promise) {
                if (!Engine.isBundled()) {
                    throw EngineException("not_bundled", "This build has no on-device engine.")
                }
                // Engine.start runs on its own thread, so the promise resolves as soon as the
                // bundle check passes. The worker stays free, and a failure during start does not
                // reject this promise.
                Thread { Engine.start() }.start()
            }
        }

        AsyncFunction("stop") { promise: Promise ->
            val ctx = ensureInit()
            background(promise) {
                // The engine is stopped before its service, inside the same queued job.
                Engine.stop()
                EngineService.stop(ctx)
            }
        }

        Function("getSettings") {
            ensureInit()
            val cfg = Engine.config()
            // A missing or zero timestamp is reported to JS as null.
            val lastRaw = cfg.optLong("lastAutoBackupAt", 0L)
            mapOf(
                "deviceName" to cfg.optString("deviceName"),
                "autoDaily" to cfg.optBoolean("autoDaily", true),
                "keepAuto" to cfg.optInt("keepAuto", 7),
                "updateMode" to cfg.optString("updateMode", "notify"),
                "lastAutoBackupAt" to if (lastRaw > 0) lastRaw else null,
            )
        }
        // Only keys with the expected type are applied, and the rest are ignored. keepAuto is
        // clamped, so 0 becomes 1 and 100 becomes 60. A blank cloudApiUrl is skipped, so this call
        // cannot clear it. Engine.saveConfig runs once, after all edits to the object returned by
        // Engine.config.
        Function("setSettings") { patch: Map<String, Any?> ->
            ensureInit()
            val cfg = Engine.config()
            (patch["deviceName"] as? String)?.let { cfg.put("deviceName", it.trim().take(120)) }
            (patch["autoDaily"] as? Boolean)?.let { cfg.put("autoDaily", it) }
            (patch["keepAuto"] as? Number)?.let { cfg.put("keepAuto", it.toInt().coerceIn(1, 60)) }
            (patch["updateMode"] as? String)?.let {
                // An updateMode outside the three allowed values leaves the stored mode unchanged.
                if (it in setOf("auto", "notify", "manual")) cfg.put("updateMode", it)
            }
            (patch["cloudApiUrl"] as? String)?.takeIf { it.isNotBlank() }?.let {
                cfg.put("cloudApiUrl", it.trim().take(200))
            }
            Engine.saveConfig()
        }

        // ---- Backups ----

        AsyncFunction("listBackups") { promise: Promise ->
            ensureInit()
            background(promise) {
                Backups.list().map { it.toMap() }
            }
        }

        AsyncFunction("createBackup") { type: String, promise: Promise ->
            ensureInit()
            // Unknown backup types fall back to "manual".
            val kind = if (type in setOf("manual", "auto", "pre-update", "pre-restore")) type else "manual"
            background(promise) {
                val entry = Backups.create(kind)
                // Pruning follows only auto backups, keeping the count from keepAuto, which
                // defaults to 7.
                if (kind == "auto") Backups.prune(Engine.config().optInt("keepAuto", 7))
                entry.toMap()
            }
        }

        AsyncFunction("autoBackupIfDue") { promise: Promise ->
            ensureInit()
            background(promise) {
                // The engine must be both bundled and in the Ready phase; otherwise nothing is
                // attempted.
                if (Engine.status().phase != Engine.Phase.Ready || !Engine.isBundled()) {
                    return@background mapOf("created" to false, "reason" to "engine-not-running")
                }
                // A null result from autoIfDue is reported as not due.
                val entry = Backups.autoIfDue()
                    ?: return@background mapOf("created" to false, "reason" to "not-due")
                mapOf("created" to true, "backup" to entry.toMap())
            }
        }

        AsyncFunction("restoreBackup") { name: String, promise: Promise ->
            ensureInit()
            background(promise) {
                // The name goes through Backups.resolve before restoring. The engine is then
                // restarted on its own thread, so the promise does not wait for startup.
                Backups.restore(Backups.resolve(name))
                Thread { Engine.start() }.start()
            }
        }

        AsyncFunction("importBackup") { path: String, promise: Promise ->
            ensureInit()
            background(promise) {
                Backups.import_(File(path)).toMap()
            }
        }

        AsyncFunction("deleteBackup") { name: String, promise: Promise ->
            ensureInit()
            background(promise) { Backups.delete(name) }
        }

        // ---- Updater ----

        Function("canInstallUpdates") { Updater.canInstall(context) }
        Function("openInstallPermission") { Updater.openInstallPermission(context) }

        AsyncFunction("downloadUpdate") { url: String, version: String, expectedSha256: String, promise: Promise ->
            val ctx = context
            // Downloads bypass the worker, so engine jobs are not blocked. Progress is a whole
            // percentage: 512 of 2048 bytes gives 25, and an unknown total of 0 gives 0.
            Thread {
                try {
                    val dest = Updater.download(ctx, url, version, expectedSha256.lowercase()) { done, total ->
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        sendEvent("onUpdateProgress", mapOf("phase" to "downloading", "progress" to pct))
                    }
                    promise.resolve(dest.absolutePath)
                } catch (error: Exception) {
                    promise.reject(
                        CodedException(
                            "DOWNLOAD",
                            error.message ?: "The update could not be downloaded.",
                            error,
                        ),
                    )
                }
            }.start()
        }

        AsyncFunction("installUpdate") { path: String, promise: Promise ->
            val ctx = context
            try {
                // The promise resolves through the installer's callback. Only exceptions thrown
                // synchronously by Updater.install reject it.
                Updater.install(ctx, File(path)) { result ->
                    promise.resolve(result)
                }
            } catch (error: Exception) {
                promise.reject(
                    CodedException("INSTALL", error.message ?: "The update could not be installed.", error),
                )
            }
        }

        // ---- Diagnostics & settings ----

        Function("readLog") { log: String, lines: Int ->
            ensureInit()
            // Taking only the file name drops any directory part, so "../logs/api.log" reads
            // "api.log". Names other than the two known logs fall back to api.log.
            val which = File(log).name.takeIf { it == "api.log" || it == "postgres-server.log" }
            // The line count is clamped to 1–500.
            Engine.readLog(which ?: "api.log", lines.coerceIn(1, 500))
        }

        AsyncFunction("diagnostics") { promise: Promise ->
            ensureInit()
            // Diagnostics use a separate daemon thread instead of the worker, so they can run
            // while an engine job is queued.
            Thread {
                try {
                    promise.resolve(Engine.diagnostics())
                } catch (error: Exception) {
                    promise.reject(
                        CodedException(
                            "DIAGNOSTICS",
                            error.message ?: "Could not collect the diagnostics.",
                            error,
                        ),
                    )
                }
            }.apply { isDaemon = true; name = "brinovex-diagnostics" }.start()
        }

        Function("copyText") { text: String ->
            Diagnostics.copy(ensureInit(), text)
        }

        AsyncFunction("storage") { promise: Promise ->
            ensureInit()
            // Storage figures are gathered on the worker, after any queued engine jobs.
            background(promise) { Diagnostics.storage() }
        }
    }
}
