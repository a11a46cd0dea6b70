package expo.modules.bisnesyengine

data class RunResult(val code: Int, val output: String) {
  /**
   * Only exit code zero counts as success, so timeouts fail too.
   */
  val ok get() = code == 0

  /** The last non-blank line of the output, or the exit code when there is none. */
  fun reason() = output.trim().lines().lastOrNull { it.isNotBlank() } ?: "exit code $code"
}
