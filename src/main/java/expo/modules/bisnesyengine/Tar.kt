/*
 * Packs files and directories into an uncompressed ustar archive and unpacks one back into a
 * directory. `create` walks each member depth-first through `addRecursive`, which writes a
 * 512-byte header via `writeHeader` and `octal`, then the file bytes padded to a block boundary.
 * `extract` reads headers in a loop and parses their fields with `cString` and `parseOctal`. A GNU
 * 'L' or PAX 'x' record sets a pending name that replaces the name in the next header. Entry
 * bodies are copied, or skipped with padding, so that the stream stays aligned to 512-byte blocks.
 */
package expo.modules.bisnesyengine

import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Minimal POSIX ustar reader/writer.
 *
 * Scope is regular files + directories with relative paths. Extraction is zip-slip
 * guarded, and PAX/GNU path records are honoured so names beyond 100 chars still
 * round-trip.
 */
internal object Tar {
    private const val BLOCK = 512

    /** Writes a tar stream (uncompressed) of [members] paths under [base]. */
    fun create(out: File, base: File, members: List<String>) {
        out.outputStream().buffered(64 * 1024).use { os ->
            for (member in members) {
                // Each member is resolved against base, but the archive stores the member string
                // itself as the entry name.
                addRecursive(os, File(base, member), member)
            }
            // Two all-zero blocks end the archive, and `extract` stops at the first all-zero
            // header.
            os.write(ByteArray(BLOCK * 2)) // end-of-archive marker
        }
    }

    private fun addRecursive(os: OutputStream, file: File, name: String) {
        if (file.isDirectory) {
            writeHeader(os, "$name/", 0, '5', file.lastModified())
            // Children are sorted by name so the same tree always yields the same entry order; if
            // the listing returns null, the directory header is still written but its children are
            // not.
            val children = file.listFiles()?.sortedBy { it.name } ?: return
            for (child in children) {
                addRecursive(os, child, "$name/${child.name}")
            }
        } else if (file.isFile) {
            writeHeader(os, name, file.length(), '0', file.lastModified())
            file.inputStream().buffered(64 * 1024).use { it.copyTo(os) }
            // For a length of 1000 the padding is (512 - 488) % 512 = 24 bytes; for a length of
            // 1024 the outer modulo turns 512 into 0.
            val pad = (BLOCK - file.length() % BLOCK) % BLOCK
            if (pad > 0) os.write(ByteArray(pad.toInt()))
        }
    }

    private fun writeHeader(os: OutputStream, fullName: String, size: Long, type: Char, mtime: Long) {
        val nameBytes = fullName.toByteArray(Charsets.UTF_8)
        var prefix = ByteArray(0)
        var name = nameBytes
        // Names over 100 bytes must be split into the 155-byte prefix field and the 100-byte name
        // field.
        if (name.size > 100) {
            var split = -1
            // Scanning from the end picks the rightmost slash that fits. A directory name ends in
            // '/', so its empty last part fails the 1..100 check and the scan moves to the
            // previous slash.
            for (i in fullName.indices.reversed()) {
                if (fullName[i] != '/') continue
                val p = fullName.substring(0, i).toByteArray(Charsets.UTF_8)
                val n = fullName.substring(i + 1).toByteArray(Charsets.UTF_8)
                if (p.size <= 155 && n.size in 1..100) {
                    prefix = p
                    name = n
                    split = i
                    break
                }
            }
            if (split < 0) {
                throw EngineException("path_too_long", "A file name is too long for a backup: $fullName")
            }
        }

        val h = ByteArray(BLOCK)
        name.copyInto(h, 0)
        // Fixed mode, uid and gid.
        octal(h, 100, 8, if (type == '5') 493L else 420L) // 0755 dirs / 0644 files
        octal(h, 108, 8, 0)
        octal(h, 116, 8, 0)
        octal(h, 124, 12, size)
        octal(h, 136, 12, mtime / 1000)
        // The checksum is computed with its own field filled with spaces, as ustar requires.
        for (i in 148 until 156) h[i] = ' '.code.toByte() // checksum placeholder (spaces)
        h[156] = type.code.toByte()
        "ustar".toByteArray().copyInto(h, 257)
        h[262] = 0
        "00".toByteArray().copyInto(h, 263)
        prefix.copyInto(h, 345)
        var sum = 0
        for (i in h.indices) sum += h[i].toInt().and(0xFF)
        // The sum is written as six octal digits followed by a NUL and a space in the eight-byte
        // field.
        val checksum = String.format("%06o", sum)
        checksum.toByteArray().copyInto(h, 148)
        h[154] = 0
        h[155] = ' '.code.toByte()
        os.write(h)
    }

    private fun octal(h: ByteArray, off: Int, len: Int, value: Long) {
        // A field of len bytes holds len-1 zero-padded octal digits and a trailing NUL; for
        // example, size 1000 in the 12-byte field becomes "00000001750" followed by NUL.
        val s = value.toString(8).padStart(len - 1, '0')
        s.toByteArray().copyInto(h, off)
        h[off + len - 1] = 0
    }

    /** Extracts an uncompressed tar into [dest]. When [only] is non-null, only entries whose
     *  path (without trailing slash) is in the set are written; others are skipped. */
    fun extract(archive: File, dest: File, only: Set<String>? = null) {
        dest.mkdirs()
        // A trailing separator keeps a sibling such as "dest2" from passing the prefix check for
        // "dest".
        val root = dest.canonicalPath + File.separator
        val archiveLength = archive.length()
        archive.inputStream().buffered(64 * 1024).use { input ->
            val hdr = ByteArray(BLOCK)
            var pendingName: String? = null
            while (true) {
                if (!readFully(input, hdr)) break
                if (hdr.all { it == 0.toByte() }) break // end-of-archive

                val type = hdr[156].toInt().toChar()
                val size = parseOctal(hdr, 124, 12)
                if (size < 0) {
                    throw EngineException("bad_backup", "This backup is damaged.")
                }
                // Long-name and PAX bodies are loaded whole into memory, so a size beyond the
                // archive length or the Int range is rejected before allocation.
                if ((type == 'L' || type == 'x') && (size > archiveLength || size > Int.MAX_VALUE)) {
                    throw EngineException("bad_backup", "This backup is damaged.")
                }
                // A name left by a preceding 'L' or 'x' record wins; otherwise the ustar prefix,
                // if present, is joined to the header name with '/'.
                val name = pendingName ?: cString(hdr, 0, 100).let {
                    val magic = String(hdr, 257, 5)
                    val prefix = if (magic == "ustar") cString(hdr, 345, 155) else ""
                    if (prefix.isNotEmpty()) "$prefix/$it" else it
                }
                pendingName = null

                when (type) {
                    'L' -> { pendingName = String(readData(input, size)).trimEnd('\u0000'); continue }
                    'g' -> { skipData(input, size); continue } // global pax header: ignore
                    'x' -> { pendingName = paxPath(readData(input, size)); continue }
                }

                val rel = name.removePrefix("./")
                // Selection compares paths without a trailing slash, so directory entries match
                // the same form as files.
                val selected = only == null || rel.trimEnd('/') in only
                val target = File(dest, rel)
                // Any entry whose canonical path falls outside dest aborts the whole extraction.
                if (!(target.canonicalPath + File.separator).startsWith(root)) {
                    throw EngineException("bad_backup", "This backup is damaged.")
                }
                when {
                    type == '5' -> {
                        if (selected) target.mkdirs()
                        skipData(input, size)
                    }
                    (type == '0' || type == 0.toChar()) && selected -> {
                        target.parentFile?.mkdirs()
                        target.outputStream().buffered(64 * 1024).use { copyExactly(input, it, size) }
                        skipPadding(input, size)
                    }
                    else -> skipData(input, size)
                }
            }
        }
    }

    private fun paxPath(data: ByteArray): String? {
        // Records: "<len> <key>=<value>\n"
        for (line in String(data).lines()) {
            val sp = line.indexOf(' ')
            if (sp < 0) continue
            val rec = line.substring(sp + 1)
            // The first "path=" record's value is returned; if there is none, the result is null
            // and the next header's own name is used.
            if (rec.startsWith("path=")) return rec.removePrefix("path=")
        }
        return null
    }

    private fun cString(b: ByteArray, off: Int, len: Int): String {
        var end = off
        while (end < off + len && b[end] != 0.toByte()) end++
        return String(b, off, end - off)
    }

    private fun parseOctal(b: ByteArray, off: Int, len: Int): Long {
        // A set high bit marks base-256 encoding; the remaining bytes are read big-endian.
        if (b[off].toInt().and(0x80) != 0) {
            // GNU base-256 encoding for values that don't fit octal.
            var v = 0L
            for (i in off + 1 until off + len) v = (v shl 8) or (b[i].toLong() and 0xFF)
            return v
        }
        // The field is cut at the first NUL and trimmed of spaces; an empty field counts as zero.
        val s = cString(b, off, len).trim()
        return if (s.isEmpty()) 0 else s.toLong(8)
    }

    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) {
                // End of stream on a block boundary means a clean end; a partial block means
                // truncation.
                if (off == 0) return false
                throw EngineException("bad_backup", "This backup is incomplete.")
            }
            off += n
        }
        return true
    }

    private fun readData(input: InputStream, size: Long): ByteArray {
        val d = ByteArray(size.toInt())
        readFully(input, d)
        skipPadding(input, size)
        return d
    }

    private fun copyExactly(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var remaining = size
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) throw EngineException("bad_backup", "This backup is incomplete.")
            out.write(buf, 0, n)
            remaining -= n
        }
    }

    private fun skipData(input: InputStream, size: Long) {
        // Body and padding are skipped together. When skip makes no progress, single-byte reads
        // are used, and end of stream ends the loop without an error.
        var remaining = size + (BLOCK - size % BLOCK) % BLOCK
        while (remaining > 0) {
            val n = input.skip(remaining)
            if (n <= 0) {
                if (input.read() < 0) break
                remaining -= 1
            } else remaining -= n
        }
    }

    private fun skipPadding(input: InputStream, size: Long) {
        var remaining = (BLOCK - size % BLOCK) % BLOCK
        while (remaining > 0) {
            val n = input.skip(remaining)
            if (n <= 0) {
                if (input.read() < 0) break
                remaining -= 1
            } else remaining -= n
        }
    }
}
