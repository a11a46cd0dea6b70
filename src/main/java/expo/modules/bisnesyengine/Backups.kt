package expo.modules.bisnesyengine

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * .brinovex-backup files: a tar holding a pg_dump plus an integrity manifest. Backup is
 * dump -> restore into a scratch database (verification by doing it) -> bundle. Restore restores
 * into a scratch DB and only swaps it in on full success, so failure never silently destroys data.
 */
object Backups {

    private const val TAG = "BrinovexEngine"
    const val EXT = ".brinovex-backup"
    private const val MANIFEST = "manifest.json"
    private const val DUMP = "database.dump"

    private val layout get() = Engine.layout()
    private val pg get() = Engine.postgres
    private fun port() = Engine.pgPort()

    // ---- helpers ------------------------------------------------------------------------

    private fun stamp(d: Date = Date()): String {
        // Uses the device time zone, unlike iso() which is UTC.
        val f = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        return f.format(d)
    }

    private fun iso(d: Date = Date()): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(d)
    }

    private fun workDir(): File = File(layout.tmp, "bk-${UUID.randomUUID()}").also { it.mkdirs() }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Most recent EF migration that database `name` has applied. */
    private fun lastMigration(name: String): String? {
        val out = pg.psql(port(), "SELECT max(\"MigrationId\") FROM public.\"__EFMigrationsHistory\"", name)
        return out.ifBlank { null }
    }

    /** Restore `dump` into a brand-new database `name`; returns (lastMigration, businessCount). */
    private fun restoreInto(name: String, dump: File): Pair<String?, Int> {
        pg.assertIdentifier(name)
        pg.psql(port(), "DROP DATABASE IF EXISTS $name WITH (FORCE)")
        pg.psql(port(), "CREATE DATABASE $name")
        val restore = runPg(
            "pg_restore",
            listOf(
                "-h", "127.0.0.1", "-p", "${port()}", "-U", "brinovex",
                "-d", name, "--no-owner", "--exit-on-error", dump.absolutePath,
            ),
        )
        // --exit-on-error makes any single error fail the whole restore instead of leaving a
        // partial database.
        if (!restore.ok) throw EngineException("restore_failed", "The backup could not be restored: ${restore.reason()}")
        // Falls back to 0 when the count output is not a number.
        val count = pg.psql(port(), "SELECT count(*) FROM public.businesses", name).toIntOrNull() ?: 0
        return lastMigration(name) to count
    }

    private fun runPg(name: String, args: List<String>): RunResult =
        Engine.programs.run(name, args, 1800L)

    // ---- create -------------------------------------------------------------------------

    @Synchronized
    fun create(kind: String): Info {
        val work = workDir()
        // The name has 8 random hex characters. restoreInto drops any existing database of that
        // name first.
        val verifyDb = "brinovex_verify_" + ByteArray(4).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        try {
            val dump = File(work, DUMP)
            val dumped = runPg(
                "pg_dump",
                listOf("-h", "127.0.0.1", "-p", "${port()}", "-U", "brinovex", "-d", "brinovex",
                       "-Fc", "-Z", "6", "-f", dump.absolutePath),
            )
            if (!dumped.ok) throw EngineException("backup_failed", "Backup failed: ${dumped.reason()}")

            // Verify by restoring into a scratch database -- if this restores, the backup is real.
            val (migAtDump, businesses) = restoreInto(verifyDb, dump)

            val manifest = JSONObject()
                .put("format", "brinovex-desktop-backup")
                .put("version", 1)
                .put("id", UUID.randomUUID().toString())
                .put("kind", kind)
                .put("createdAt", iso())
                .put("appVersion", appVersion())
                .put("lastMigration", migAtDump ?: JSONObject.NULL)
                .put("businesses", businesses)
                .put("dumpSha256", sha256(dump))
                .put("platform", "android")
            File(work, MANIFEST).writeText(manifest.toString(2))

            layout.backups.mkdirs()
            val out = File(layout.backups, "Brinovex-${stamp()}-$kind$EXT")
            // The tar is written under a .partial name and renamed at the end. list() matches only
            // EXT, so a half-written file is never listed.
            val partial = File(out.path + ".partial")
            val entries = mutableListOf(MANIFEST, DUMP)
            if (layout.media.exists() && layout.media.list()?.isNotEmpty() == true) {
                layout.media.copyRecursively(File(work, "media"), overwrite = true)
                entries += "media"
            }
            Tar.create(partial, work, entries)
            if (!partial.renameTo(out)) throw EngineException("backup_failed", "The backup could not be saved.")
            Log.i(TAG, "Backup created ($kind) and verified: ${out.name}")
            return info(out, manifest)
        } finally {
            // Drop errors are swallowed so a cleanup failure cannot replace the exception from the
            // try block.
            try { pg.psql(port(), "DROP DATABASE IF EXISTS $verifyDb WITH (FORCE)") } catch (_: Exception) {}
            work.deleteRecursively()
        }
    }

    private fun appVersion(): String = Engine.config().optString("appVersion", "0.0.0")

    // ---- inspect / list -----------------------------------------------------------------

    data class Info(
        val id: String,
        val fileName: String,
        val kind: String,
        val createdAt: String,
        val sizeBytes: Long,
        val appVersion: String,
        val businesses: Int,
        val path: String,
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id, "fileName" to fileName, "kind" to kind, "createdAt" to createdAt,
            "sizeBytes" to sizeBytes, "appVersion" to appVersion, "businesses" to businesses,
            "verified" to true, "path" to path,
        )
    }

    /** Describe a backup file from its manifest; the file name doubles as the id. */
    private fun info(file: File, m: JSONObject): Info = Info(
        id = file.name,
        fileName = file.name,
        kind = m.optString("kind", "manual"),
        createdAt = m.optString("createdAt"),
        sizeBytes = file.length(),
        appVersion = m.optString("appVersion"),
        businesses = m.optInt("businesses"),
        path = file.absolutePath,
    )

    /** Read a backup's manifest; throws if it is not a valid desktop backup. */
    fun readManifest(file: File): JSONObject {
        val work = workDir()
        try {
            Tar.extract(file, work, setOf(MANIFEST))
            val m = JSONObject(File(work, MANIFEST).readText())
            if (m.optString("format") != "brinovex-desktop-backup") throw EngineException("not_backup", "not a backup")
            return m
        } catch (e: Exception) {
            // Every failure, including a format mismatch, surfaces as not_backup with a
            // user-facing message.
            throw EngineException("not_backup", "This file is not a Brinovex backup, or it is damaged.")
        } finally {
            work.deleteRecursively()
        }
    }

    fun list(): List<Info> {
        val files = layout.backups.listFiles { f -> f.name.endsWith(EXT) } ?: return emptyList()
        // Files whose manifest cannot be read are skipped. createdAt is fixed-width UTC, so
        // sorting the strings sorts by time, newest first.
        return files.mapNotNull { f ->
            try { info(f, readManifest(f)) } catch (e: Exception) { null }
        }.sortedByDescending { it.createdAt }
    }

    /** Resolve a backup id (file basename) to a file in the backup directory. */
    fun resolve(id: String): File {
        // Only the last path segment of id is kept, so the result always lies directly in the
        // backups directory.
        val f = File(layout.backups, File(id).name)
        if (!f.name.endsWith(EXT) || !f.exists()) throw EngineException("missing", "That backup no longer exists.")
        return f
    }

    fun import_(source: File): Info {
        val m = readManifest(source)
        layout.backups.mkdirs()
        // The first 14 digits of createdAt become yyyyMMdd-HHmmss in UTC. Otherwise the local-time
        // stamp() is used. An import with the same stamp overwrites the earlier one.
        val stampPart = m.optString("createdAt").replace(Regex("[^0-9]"), "").take(14)
            .let { if (it.length == 14) "${it.substring(0,8)}-${it.substring(8)}" else stamp() }
        val target = File(layout.backups, "Brinovex-$stampPart-imported$EXT")
        source.copyTo(target, overwrite = true)
        return info(target, m)
    }

    fun delete(id: String) {
        resolve(id).delete()
    }

    /** Thin rotating windows: keep `keep` automatic backups, at most 5 safety snapshots. */
    fun prune(keep: Int) {
        val all = list()
        // list() is newest first, so drop() removes the oldest. keep must not be negative, or drop
        // throws.
        val drop = all.filter { it.kind == "auto" }.drop(keep) +
            all.filter { it.kind == "pre-update" || it.kind == "pre-restore" }.drop(5)
        drop.forEach { File(it.path).delete() }
    }

    /** Daily automatic backup, at most once per 24h; returns the backup it made, if any. */
    fun autoIfDue(): Info? {
        val cfg = Engine.config()
        if (!cfg.optBoolean("autoDaily", true)) return null
        val last = cfg.optLong("lastAutoBackupAt", 0L)
        val day = 24L * 60 * 60 * 1000
        // A missing timestamp (0) makes the backup due at once. The time is saved only after
        // success, so a failure retries on the next call.
        if (System.currentTimeMillis() - last >= day) {
            try {
                val made = create("auto")
                cfg.put("lastAutoBackupAt", System.currentTimeMillis())
                Engine.saveConfig()
                prune(cfg.optInt("keepAuto", 7))
                return made
            } catch (e: Exception) {
                Log.e(TAG, "Automatic backup failed", e)
            }
        }
        return null
    }

    // ---- restore ------------------------------------------------------------------------

    @Synchronized
    fun restore(file: File) {
        val manifest = readManifest(file)
        val head = try { lastMigration("brinovex") } catch (e: Exception) { null }
        // org.json's optString turns a stored JSONObject.NULL into the text "null", which must be
        // treated as absent like a blank value.
        val bundleMig = manifest.optString("lastMigration").takeIf { it.isNotBlank() && it != "null" }
        // EF migration ids begin with a timestamp, so plain string comparison orders them by age.
        // The check is skipped when either side is unknown, such as when the current database has
        // no history table.
        if (bundleMig != null && head != null && bundleMig > head)
            throw EngineException(
                "newer_backup",
                "This backup was made by a newer version of Brinovex. Update the app first, then restore it.",
            )

        val work = workDir()
        // Dashes become underscores so the name stays a plain identifier:
        // brinovex_prev_yyyyMMdd_HHmmss.
        val prevDb = "brinovex_prev_${stamp().replace("-", "_")}"
        try {
            Tar.extract(file, work)
            val dump = File(work, DUMP)
            // The checksum is verified before any database is created or changed.
            if (sha256(dump) != manifest.optString("dumpSha256"))
                throw EngineException("damaged", "This backup is damaged (checksum mismatch).")

            // Restoring into a scratch database first means a broken dump fails here, before the
            // snapshot, the API stop or any rename touches live data.
            restoreInto("brinovex_restore", dump)
            // The snapshot is taken while the API still runs. create is also @Synchronized on this
            // object, and the lock is reentrant, so this nested call does not deadlock.
            create("pre-restore")   // safety snapshot of current data before swapping
            Engine.stopApi()

            var renamed = false
            try {
                // Older brinovex_prev_ databases are dropped, so only the copy made by this restore
                // survives as the previous data.
                val stale = pg.psql(port(), "SELECT datname FROM pg_database WHERE datname LIKE 'brinovex_prev_%'")
                    .lines().filter { it.isNotBlank() }
                for (d in stale) { pg.assertIdentifier(d); pg.psql(port(), "DROP DATABASE IF EXISTS $d WITH (FORCE)") }

                // brinovex must give up its name before brinovex_restore can take it. The API is stopped
                // first because Postgres refuses to rename a database with open sessions.
                pg.psql(port(), "ALTER DATABASE brinovex RENAME TO $prevDb")
                renamed = true
                pg.psql(port(), "ALTER DATABASE brinovex_restore RENAME TO brinovex")
            } catch (e: Exception) {
                // The swap failed with the API stopped: the live data takes its name back and the API
                // is started on it again before the failure is passed on.
                if (renamed) pg.psql(port(), "ALTER DATABASE $prevDb RENAME TO brinovex")
                Engine.startApiAgain()
                throw e
            }

            val prevMedia = File(layout.media.path + ".prev")
            prevMedia.deleteRecursively()
            // Media is moved aside rather than deleted so the rollback below can put it back.
            if (layout.media.exists()) layout.media.renameTo(prevMedia)
            layout.media.mkdirs()
            File(work, "media").takeIf { it.exists() }?.copyRecursively(layout.media, overwrite = true)

            try {
                Engine.startApiAgain()
            } catch (e: Exception) {
                // The restored data did not start -- put the previous data back.
                Log.e(TAG, "Restored data did not start; putting the previous data back.", e)
                Engine.stopApi()
                // Renaming the restored data back to brinovex_restore lets the finally block drop
                // it.
                pg.psql(port(), "ALTER DATABASE brinovex RENAME TO brinovex_restore")
                pg.psql(port(), "ALTER DATABASE $prevDb RENAME TO brinovex")
                layout.media.deleteRecursively()
                if (prevMedia.exists()) prevMedia.renameTo(layout.media)
                Engine.startApiAgain()
                throw EngineException("restore_rolled_back", "The backup could not be started, so your previous data was kept.")
            }
            Log.i(TAG, "Restored ${file.name}; previous data kept as $prevDb.")
        } finally {
            // After a successful swap this name no longer exists. On any failure it drops the
            // scratch restore. Drop errors are swallowed so they don't hide the original
            // exception.
            try { pg.psql(port(), "DROP DATABASE IF EXISTS brinovex_restore WITH (FORCE)") } catch (_: Exception) {}
            work.deleteRecursively()
        }
    }
}
