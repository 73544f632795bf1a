// Stand-in for the IntelliJ Platform's test results tree (com.intellij.execution.testframework.sm.runner): the tests of a
// run, each passed, failed or ignored, and the topic that tells a run's end to its listeners.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.process.ProcessHandler
import com.intellij.util.messages.Topic

open class SMTestProxy(val name: String, private val outcome: Outcome?, val children: List<SMTestProxy> = emptyList()) {
  enum class Outcome { PASSED, FAILED, IGNORED }

  val isLeaf: Boolean get() = children.isEmpty()
  val isPassed: Boolean get() = outcome == Outcome.PASSED
  val isIgnored: Boolean get() = outcome == Outcome.IGNORED
  val isDefect: Boolean get() = outcome == Outcome.FAILED

  /** This test and all below it. */
  val allTests: List<SMTestProxy> get() = listOf(this) + children.flatMap { it.allTests }

  /** The root of a run's tests: the process that ran them. */
  class SMRootTestProxy(val handler: ProcessHandler?, children: List<SMTestProxy>) : SMTestProxy("[root]", null, children)
}

interface SMTRunnerEventsListener {
  fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}

  companion object {
    @JvmField val TEST_STATUS: Topic<SMTRunnerEventsListener> = Topic.create("test status", SMTRunnerEventsListener::class.java)
  }
}

open class SMTRunnerEventsAdapter : SMTRunnerEventsListener
