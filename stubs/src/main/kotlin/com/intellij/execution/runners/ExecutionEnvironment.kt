// Stand-in for the IntelliJ Platform's description of one run (com.intellij.execution.runners.ExecutionEnvironment): its id.
package com.intellij.execution.runners

import java.util.concurrent.atomic.AtomicLong

class ExecutionEnvironment {
  val executionId: Long = ids.incrementAndGet()

  private companion object {
    val ids = AtomicLong()
  }
}
