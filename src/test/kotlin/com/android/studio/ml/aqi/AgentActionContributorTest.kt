/*
 * Tests crash actions end to end. A crash file written into the project is found by StandinCrash,
 * and the AgentActionContributor extensions offer actions for it. Running the last action starts a
 * conversation, which the test spots through a global ConversationListener. It then reads that
 * conversation's first user query and its domain-instructions prompt section, both built from the
 * crash file.
 */
package com.android.studio.ml.aqi

import com.android.studio.ml.ModelTestHost
import com.android.tools.idea.insights.ai.AgentActionContributor
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.idea.StandinCrash
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AgentActionContributorTest {
  @Test
  fun `Fix with AI on a crash starts a new conversation that knows the device and the stack trace`() =
    ModelTestHost(listOf("alpha")).use { test ->
      test.saveLocalProvider(setOf("alpha"))
      test.awaitModels(1)
      val project = test.host.project
      val dir = Path.of(project.basePath!!)
      // Header lines (Title, Manufacturer, Model, Android), then a blank line, then the stack
      // trace; the query and prompt checked below are built from these values.
      Files.writeString(
        dir.resolve("npe.crash.txt"),
        "Title: NullPointerException in MainActivity\nManufacturer: Acme\nModel: Phone 8\nAndroid: 14\n\njava.lang.NullPointerException\n  at MainActivity.onCreate(MainActivity.kt:12)\n",
      )
      val (_, crash) = StandinCrash.findAll(dir).single()
      val actions = AgentActionContributor.EP_NAME.extensionList.flatMap { it.provideActions(crash.event, crash.issue, project) }
      assertEquals(listOf("See more", "Fix with AI"), actions.map { it.name })
      val manager = ConversationManager.getInstance(project)
      // A copy-on-write list because the listener may be called on another thread while this
      // thread polls it.
      val started = java.util.concurrent.CopyOnWriteArrayList<String>()
      // Registered before the action runs so the start event cannot be missed.
      manager.addGlobalConversationListener(object : ConversationListener {
        override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {
          started += event.trajectoryId
        }
      })
      runBlocking { actions.last().action() }
      val deadline = System.currentTimeMillis() + 10_000
      // Polls for up to 10 s; if no query has started by then, first() on the next line throws
      // NoSuchElementException.
      while (started.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
      val conversation = manager.getConversation(started.first())!!
      val query = conversation.state.value.trajectory.steps.filterIsInstance<UserQueryStep>().first().query
      // The query quotes the file's Title line inside escaped quotes.
      assertEquals("Suggest a fix for the Crash file issue \"NullPointerException in MainActivity\"?", query)
      val prompt = (conversation.agentConfiguration.promptSectionOperations[PromptSectionType.DOMAIN_INSTRUCTIONS] as PromptSectionOp.Append).content
      // The device is described from the Manufacturer, Model and Android lines, and the stack
      // trace follows in a fenced block.
      assertTrue(prompt.startsWith("Explain and attempt to fix this exception from my app running on a Acme Phone 8 with Android 14."))
      assertTrue(prompt.contains("```\njava.lang.NullPointerException\n  at MainActivity.onCreate(MainActivity.kt:12)\n```"))
    }
}
