/*
 * Tests metric reporting by pointing the IDE log path at a temporary folder and reading back its
 * usage.log. The first test checks which chat and session events ClearcutMetricsReporter writes.
 * The second checks that MetricsReporter.getInstance fans each event out to every reporter
 * registered on the extension point, including one added later, and that logging still works with
 * none left.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds

class MetricsReporterTest {
  /** The usage.log lines that [block] writes. */
  private fun logged(block: () -> Unit): List<String> {
    // A fresh directory per call keeps lines written by earlier calls out of the result.
    val dir = Files.createTempDirectory("log")
    System.setProperty("idea.log.path", dir.toString())
    try {
      block()
    } finally {
      // Cleared in finally, so a failing block still leaves later tests writing to the normal log
      // path.
      System.clearProperty("idea.log.path")
    }
    val file = dir.resolve("usage.log")
    // A missing file means nothing was logged and gives an empty list instead of an exception.
    return if (Files.exists(file)) Files.readAllLines(file) else emptyList()
  }

  @Test
  fun `the usage tracker gets each chat event but the folder one, and session events only with mode and latency, clamped to an Int`() {
    val reporter = ClearcutMetricsReporter()
    val lines = logged {
      // Of these five calls only two are written: the folder event, the List without a latency and
      // the Load without a mode are all left out.
      reporter.logChatBotEvent(ChatBotEvent.FolderContextEvent(3))
      reporter.logChatBotEvent(ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.COMPLETION_STARTED))
      reporter.logChatSessionEvent(ChatSessionEvent.List(ResponseMode.Agent, null, 2))
      reporter.logChatSessionEvent(ChatSessionEvent.Load(null, 5.milliseconds))
      // 30 days is 2,592,000,000 ms, above Int.MAX_VALUE (2,147,483,647), so the logged
      // latencyMillis is clamped to 2147483647.
      reporter.logChatSessionEvent(ChatSessionEvent.List(ResponseMode.Agent, 30.days, 2))
    }
    // The message argument prints every captured line when the count is wrong.
    assertEquals(2, lines.size, lines.joinToString("\n"))
    assertTrue(" SML_CHATBOT_EVENT event=QueryBoxEvent(eventType=COMPLETION_STARTED" in lines[0], lines[0])
    assertTrue(" SML_CHATBOT_EVENT smlChatBotEvent={sessionManagerEvent={listChats={chatMode=AGENT, latencyMillis=2147483647, count=2}}}" in lines[1], lines[1])
  }

  @Test
  fun `each event reaches every registered reporter, one registered later too, and nothing fails with none registered`() =
    ModelTestHost().use {
      val received = mutableListOf<ConfigurationEvent>()
      // Delegates every other method to IdeaLogMetricsReporter and overrides only configuration
      // events, so it records without writing to the log.
      val recording = object : MetricsReporter by IdeaLogMetricsReporter {
        override fun logConfigurationEvent(event: ConfigurationEvent) {
          received += event
        }
      }
      val point = ApplicationManager.getApplication().extensionArea.getExtensionPoint(MetricsReporter.EP_NAME)
      val event = ConfigurationEvent(contextSharingChanged = true)
      val lines = logged {
        // First call: only the already registered ClearcutMetricsReporter receives the event and
        // logs it. Second call: the recording reporter receives it too. After the disposal and the
        // unregistration, the third call reaches no reporter and must not throw. That gives two
        // log lines and one recorded event.
        MetricsReporter.getInstance().logConfigurationEvent(event)
        val registration = Disposer.newDisposable()
        point.registerExtension(recording, registration)
        MetricsReporter.getInstance().logConfigurationEvent(event)
        Disposer.dispose(registration)
        point.unregisterExtension(ClearcutMetricsReporter::class.java)
        MetricsReporter.getInstance().logConfigurationEvent(event)
      }
      assertEquals(listOf(event), received)
      assertEquals(2, lines.count { " SML_CONFIGURATION_EVENT event=ConfigurationEvent(contextSharingChanged=true" in it }, lines.joinToString("\n"))
    }
}
