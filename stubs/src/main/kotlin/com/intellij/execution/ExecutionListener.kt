// Stand-in for the IntelliJ Platform's run listeners (com.intellij.execution.ExecutionListener, ExecutionManager's topic).
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.messages.Topic

/**
 * Only processNotStarted is declared here, where the platform's listener has callbacks for the
 * other stages of a run too.
 */
interface ExecutionListener {
  /** A run of [e] could not start its process. */
  fun processNotStarted(executorId: String, e: ExecutionEnvironment) {}
}

object ExecutionManager {
  @JvmField val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic.create("execution", ExecutionListener::class.java)
}
