package expo.modules.bisnesyengine

import java.io.File

// Linux process helpers over /proc and signals.
object Proc {
  const val SIGINT = 2
  const val SIGQUIT = 3
  const val SIGTERM = 15
  const val SIGKILL = 9

  // True only if this pid's cmdline contains the program name.
  fun isOurs(pid: Int, programName: String): Boolean {
    // This rejects the -1 sentinel. Signalling pid 0 or a negative pid would target process
    // groups.
    if (pid <= 0) return false
    return try {
      val cmdline = File("/proc/$pid/cmdline")
      // cmdline is the NUL-separated argv, and this is a substring match anywhere in it. A pid
      // that has exited has no file and gives false.
      cmdline.exists() && String(cmdline.readBytes()).contains(programName)
    } catch (_: Exception) { false }
  }

  fun signal(pid: Int, sig: Int) {
    android.os.Process.sendSignal(pid, sig)
  }

  // Every running pid (other than ours) whose cmdline carries this program.
  fun running(programName: String): List<Int> {
    val me = android.os.Process.myPid()
    // Non-numeric entries under /proc are skipped. Our own pid is excluded so that killAll never
    // signals this process.
    return File("/proc").listFiles()
      ?.mapNotNull { it.name.toIntOrNull() }
      ?.filter { it != me && isOurs(it, programName) }
      ?: emptyList()
  }

  // SIGTERM, wait up to graceMs, then SIGKILL whatever is left. Returns how many were found.
  fun killAll(programName: String, graceMs: Long = 3000): Int {
    val pids = running(programName)
    if (pids.isEmpty()) return 0
    pids.forEach { signal(it, SIGTERM) }
    val deadline = System.currentTimeMillis() + graceMs
    // With the default 3000 ms, the check runs about every 100 ms.
    while (System.currentTimeMillis() < deadline && pids.any { isOurs(it, programName) })
      Thread.sleep(100)
    pids.filter { isOurs(it, programName) }.forEach { signal(it, SIGKILL) }
    // The count includes processes that exited after SIGTERM.
    return pids.size
  }

  // Process.pid() where the runtime has it, otherwise the private "pid" field; null if neither works.
  fun pidOf(p: Process): Int? {
    return try {
      // pid() returns a Long, which is narrowed to Int.
      val getPid = p.javaClass.getMethod("pid")
      (getPid.invoke(p) as Long).toInt()
    } catch (_: Throwable) {
      try {
        val field = p.javaClass.getDeclaredField("pid")
        field.isAccessible = true
        field.getInt(p)
      } catch (_: Throwable) {
        null
      }
    }
  }
}
