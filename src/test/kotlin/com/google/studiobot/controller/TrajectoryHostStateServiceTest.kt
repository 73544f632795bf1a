/*
 * Tests TrajectoryHostStateService, which keeps per-host state: the conversation id, whether that
 * conversation was empty, and the unsent draft with its inline references. Each case gets the
 * service from a fresh ModelTestHost project and loads a State built from HostState entries. It
 * then checks how takeRestoredDraft hands drafts back, and which hosts getState still holds after
 * bindHost, unbindHost and a project-closing event.
 */
package com.google.studiobot.controller

import com.android.studio.ml.ModelTestHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectCloseListener
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class TrajectoryHostStateServiceTest {
  /**
   * The ModelTestHost is closed when the block ends. The block runs under runBlocking so it can
   * suspend.
   */
  private fun withService(block: suspend (TrajectoryHostStateService, ModelTestHost) -> Unit) =
    ModelTestHost().use { test -> runBlocking { block(TrajectoryHostStateService.getInstance(test.host.project), test) } }

  /**
   * Every reference gets the same prompt string and FILE category, so cases vary only the start
   * and end offsets.
   */
  private fun host(id: String, conversation: String, wasEmpty: Boolean, draft: String = "", vararg references: Pair<Int, Int>) =
    TrajectoryHostStateService.HostState().apply {
      hostId = id
      conversationId = conversation
      this.wasEmpty = wasEmpty
      draftText = draft
      draftReferences.addAll(references.map { (s, e) -> TrajectoryHostStateService.ReferenceState().apply { start = s; end = e; promptString = "File: /a"; category = "FILE" } })
    }

  private fun state(vararg hosts: TrajectoryHostStateService.HostState) = TrajectoryHostStateService.State().apply { this.hosts.addAll(hosts) }

  @Test
  fun `a draft of an empty conversation follows its host to a new conversation, and is taken once`() = withService { service, _ ->
    service.loadState(state(host("TOOL_WINDOW", "empty", wasEmpty = true, draft = "hi"), host("tab", "full", wasEmpty = false, draft = "kept")))
    // The TOOL_WINDOW host was empty, so its draft goes to the new conversation id. The second
    // take returns null because a draft is handed out once.
    assertEquals("hi", service.takeRestoredDraft("TOOL_WINDOW", "new", null)?.text)
    assertNull(service.takeRestoredDraft("TOOL_WINDOW", "new", null))
    // A draft of a conversation with queries stays with that conversation.
    assertNull(service.takeRestoredDraft("tab", "other", null))
    assertEquals("kept", service.takeRestoredDraft("tab", "full", null)?.text)
  }

  @Test
  fun `references outside the draft's text are dropped and the text is kept`() = withService { service, _ ->
    service.loadState(state(host("TOOL_WINDOW", "c", wasEmpty = false, "ab", 1 to 3, 0 to 2, 1 to 1)))
    val draft = service.takeRestoredDraft("TOOL_WINDOW", "c", null)!!
    assertEquals("ab", draft.text)
    assertEquals(listOf("ab"), draft.inlineReferences.map { it.displayName })
  }

  @Test
  fun `a host closed during the session is forgotten, but not once the project closes`() = withService { service, test ->
    service.loadState(state(host("TOOL_WINDOW", "t", wasEmpty = false), host("old", "o", wasEmpty = false)))
    // Host a stays bound through the closing event, b is unbound before it, and old is a restored
    // host that is never bound again.
    service.bindHost("a", "c1", null, isEmpty = false)
    service.bindHost("b", "c2", null, isEmpty = false)
    service.unbindHost("b")
    ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC).projectClosingBeforeSave(test.host.project)
    // Unbinding a after the project-closing event leaves it in the saved state, while b was
    // unbound earlier and is gone.
    service.unbindHost("a")
    // Restored hosts other than the tool window's that were not shown again are dropped on closing.
    assertEquals(listOf("TOOL_WINDOW", "a"), service.getState().hosts.map { it.hostId })
  }
}
