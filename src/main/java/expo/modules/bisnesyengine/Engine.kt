package expo.modules.bisnesyengine

import java.io.File

/**
 * Existing directories are joined with ':', the APEX one first. If none exist, the system path is
 * still returned.
 */
fun systemCaDirs(): String = listOf("/apex/com.android.conscrypt/cacerts", "/system/etc/security/cacerts")
    .filter { File(it).isDirectory }.joinToString(":").ifEmpty { "/system/etc/security/cacerts" }
