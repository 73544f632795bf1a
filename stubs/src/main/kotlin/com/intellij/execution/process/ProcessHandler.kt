// Stand-in for the IntelliJ Platform's process handlers (com.intellij.execution.process.ProcessHandler, OSProcessHandler):
// a started process whose output lines and end are told to its listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  /** Told to every listener before any is told [processTerminated]. */
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

  fun processTerminated(event: ProcessEvent) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<String> = Key.create("stdout")
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  abstract val isProcessTerminated: Boolean

  abstract fun destroyProcess()

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  /**
   * Always reports the text as STDOUT, where the platform's handler is told the output type.
   */
  protected fun notifyTextAvailable(text: String) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), ProcessOutputTypes.STDOUT) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    listeners.forEach { it.processWillTerminate(ProcessEvent(this, exitCode = exitCode), false) }
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
  }
}

/** Tells [process]'s merged output line by line, then its exit code, once started. */
open class OSProcessHandler(val process: Process) : ProcessHandler() {
  override val isProcessTerminated: Boolean
    get() = !process.isAlive

  override fun destroyProcess() {
    process.destroy()
  }

  override fun startNotify() {
    super.startNotify()
    thread(name = "process output") {
      // Only the process's standard output is read, one line at a time, so error output arrives
      // only if the process merges it. The platform reads stderr on its own and reports it as
      // STDERR.
      process.inputStream.bufferedReader().forEachLine { notifyTextAvailable("$it\n") }
      notifyProcessTerminated(process.waitFor())
    }
  }
}
