/*
 * Saves bytes or UTF-8 text by writing a sibling ".tmp" file and renaming it over the target; if
 * the rename fails, the target is deleted and the rename is tried once more, and a second failure
 * throws IllegalStateException.
 */
package expo.modules.bisnesyengine

import java.io.File

/** Write-then-rename, so a crash mid-write never leaves a half-file. */
internal object AtomicFile {
    fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val tmp = File("${file.path}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) error("Could not save ${file.name}")
        }
    }

    fun writeText(file: File, text: String) =
        write(file, text.toByteArray(Charsets.UTF_8))
}
