// Stand-in for the IntelliJ Platform's handler of a started process that can be killed
// (com.intellij.execution.process.KillableProcessHandler), on java.lang.Process.
package com.intellij.execution.process

/**
 * Not a ProcessHandler in this stub, where the platform's class extends OSProcessHandler.
 */
open class KillableProcessHandler(val process: Process, val commandLine: String) {
  @Volatile var isProcessTerminating: Boolean = false
    private set

  val isProcessTerminated: Boolean
    get() = !process.isAlive

  /** Asks the process to end; it is terminating until it has. */
  fun destroyProcess() {
    isProcessTerminating = true
    process.destroy()
  }
}
