// Stand-in for the IDE's Gradle test run configuration and its test events (org.jetbrains.plugins.gradle.execution.test.runner):
// runs the build's gradlew with the given tasks, and when the process ends gives the JUnit XML results the run wrote
// (build/test-results) to the TEST_STATUS listeners as the run's tests tree.
package org.jetbrains.plugins.gradle.execution.test.runner

import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object GradleTestRunner {
  /** The started run of [tasks] in [root]; null, told to the EXECUTION_TOPIC listeners, when it cannot start. */
  fun start(project: Project, env: ExecutionEnvironment, root: Path, tasks: List<String>): ProcessHandler? {
    val gradlew = root.resolve("gradlew").toFile()
    val started = System.currentTimeMillis() - 1000
    val process = gradlew.takeIf { it.canExecute() }?.let { ProcessBuilder(listOf(it.path) + tasks).directory(root.toFile()).redirectErrorStream(true).start() }
    if (process == null) {
      // The executor id is always Coverage, whatever executor env has.
      project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC).processNotStarted("Coverage", env)
      return null
    }
    return OSProcessHandler(process).apply {
      addProcessListener(object : ProcessListener {
        override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
          val results = root.toFile().walk().filter { it.name.startsWith("TEST-") && it.extension == "xml" && it.path.contains("test-results") && it.lastModified() >= started }
          val root = SMTestProxy.SMRootTestProxy(this@apply, results.flatMap { testCases(it) }.toList())
          // Listeners get only onTestingFinished, once when the process ends, with every test
          // case, whereas the platform's runner also reports each test as it starts and finishes.
          project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS).onTestingFinished(root)
        }
      })
    }
  }

  private fun testCases(file: File): List<SMTestProxy> {
    val cases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("testcase")
    return (0 until cases.length).map { cases.item(it) as Element }.map { case ->
      val outcome = when {
        case.getElementsByTagName("failure").length + case.getElementsByTagName("error").length > 0 -> SMTestProxy.Outcome.FAILED
        case.getElementsByTagName("skipped").length > 0 -> SMTestProxy.Outcome.IGNORED
        else -> SMTestProxy.Outcome.PASSED
      }
      SMTestProxy(case.getAttribute("name"), outcome)
    }
  }
}
