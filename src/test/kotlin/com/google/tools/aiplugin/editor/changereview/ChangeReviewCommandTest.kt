/*
 * Exercises the /review command and its parts on a host with model alpha. withReviewHost gives
 * each test a fresh conversation under a 60 s timeout. repository() builds a git repository whose
 * changed F.kt holds a tool call line, and completedReview() polls the .changereview file until
 * generation ends. On this host a query of the form call name {json} runs as a tool call, as the
 * suggestion tool test shows, so the review agent files the suggestion from suggestionLine(). The
 * other tests drive the suggestion tool through a data receiver, the custom instructions setting,
 * the fix controller and the changes drawer's entry point.
 */
package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.CommandAnswerStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.tools.ChangeReviewSuggestionToolHandler
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.google.tools.aiplugin.editor.changereview.session.PersistedData
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewSettings
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewFixController
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.android.studio.ml.ChangeReviewEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.eclipse.jgit.api.Git

class ChangeReviewCommandTest {
  /**
   * The project directory as a java.io.File; it is the root of the repository and of
   * .idea/changereview.
   */
  private val ModelTestHost.root: File get() = host.projectDir.toFile()

  private fun withReviewHost(block: suspend ModelTestHost.(Conversation) -> Unit) =
    ModelTestHost().use { test ->
      // No main window: the review file's tab is only recorded.
      FileEditorManager.opener = null
      test.saveLocalProvider(enabled = setOf("alpha"))
      test.awaitModels(1)
      // The timeout also bounds completedReview, whose loop never gives up on its own.
      runBlocking { withTimeout(60_000) { test.block(ConversationManager.getInstance(test.host.project).createConversation()) } }
    }

  /** A repository with src/F.kt committed; [change] is the text of its second commit (or of the working tree with [commit] false). */
  private fun ModelTestHost.repository(change: String, commit: Boolean) {
    val git = Git.init().setDirectory(root).setInitialBranch("main").call()
    File(root, "src").mkdirs()
    val file = File(root, "src/F.kt")
    file.writeText((1..14).joinToString("") { "val v$it = $it\n" })
    git.add().addFilepattern("src").call()
    git.commit().setMessage("Add F").setAuthor("Dev", "dev@example.com").setCommitter("Dev", "dev@example.com").call()
    file.writeText(change)
    // Without a commit the change stays in the working tree for --local; with one it becomes HEAD
    // for --git HEAD.
    if (commit) {
      git.add().addFilepattern("src").call()
      git.commit().setMessage("Change F").setAuthor("Dev", "dev@example.com").setCommitter("Dev", "dev@example.com").call()
    }
    git.close()
  }

  private fun ModelTestHost.suggestionLine(): String {
    val path = File(root, "src/F.kt").canonicalPath
    // The end line comes before the start line here, so the stored location checks that the lines
    // are put in order: 12 and 5 become 5 to 12.
    return """call change_review_suggestion {"summary":"S","fixPrompt":"P","description":"D","importance":"MAJOR","locations":[{"filePath":"$path","startLine":12,"endLine":5}]}"""
  }

  private fun Conversation.answers() = state.value.trajectory.steps.filterIsInstance<CommandAnswerStep>()

  /** The review file the started review writes, read once its generation has ended. */
  private suspend fun ModelTestHost.completedReview(): PersistedData {
    val folder = File(root, ".idea/changereview")
    while (true) {
      // A file is taken only while exactly one review.*.changereview file exists. A missing folder
      // or a blank file counts as not ready yet.
      val text = folder.listFiles()?.singleOrNull { it.name.startsWith("review.") && it.name.endsWith(".changereview") }?.readText()
      val data = text?.takeIf { it.isNotBlank() }?.let { PersistedData.fromJson(Json.parseToJsonElement(it)) }
      // Returns at the first terminal progress, which need not be COMPLETE; the callers assert
      // COMPLETE themselves.
      if (data != null && data.generationProgress.isTerminal()) return data
      kotlinx.coroutines.delay(50)
    }
  }

  private suspend fun ModelTestHost.assertReviewed(conversation: Conversation, query: String) {
    conversation.submitUserQuery(query, emptyList(), emptyList())
    // The command answers at once with a single INFO step, while the review goes on in its own
    // conversation.
    val answer = conversation.answers().single()
    assertEquals(Severity.INFO, answer.severity)
    val reviewId = Regex("""^Started change review\. \[Show agent conversation]\(conversation://(.+)\)$""").find(answer.text)!!.groupValues[1]
    val review = completedReview()
    assertEquals(ReviewGenerationProgress.COMPLETE, review.generationProgress)
    assertEquals(reviewId, review.reviewConversationId)
    assertEquals(conversation.id, review.sourceConversationId)
    val suggestion = review.changeReviewData!!.summary!!.suggestions.single()
    assertEquals(listOf("S", "P", "D"), listOf(suggestion.summary, suggestion.fixPrompt, suggestion.description))
    assertEquals(Importance.MAJOR, suggestion.importance)
    assertEquals(ChangeReviewData.CodeLocation(File(root, "src/F.kt").canonicalPath, 5, 12), suggestion.locations.single())
    // The review conversation starts with the review's own title query, shown with a link to its file.
    val reviewConversation = ConversationManager.getInstance(host.project).getConversation(reviewId)!!
    val title = reviewConversation.state.value.trajectory.steps.first() as UserQueryStep
    // The command after /review is kept as typed: /review --git HEAD gives the title /review --git
    // HEAD.
    assertEquals("/review ${query.substringAfter("/review ")}", title.query)
  }

  @Test
  fun `review of local changes records the agent's suggestion in the review file`() = withReviewHost { conversation ->
    repository("val v1 = 1\n${suggestionLine()}\n", commit = false)
    assertReviewed(conversation, "/review --local")
  }

  @Test
  fun `review of a commit records the agent's suggestion in the review file`() = withReviewHost { conversation ->
    repository("val v1 = 1\n${suggestionLine()}\n", commit = true)
    assertReviewed(conversation, "/review --git HEAD")
  }

  @Test
  fun `a review conversation's title query shows the command and links its file`() = withReviewHost { conversation ->
    conversation.submitUserQuery("/review --title --file /x/r.changereview --git HEAD~1", emptyList(), emptyList())
    val (question, answer) = conversation.state.value.trajectory.steps
    assertEquals("/review --git HEAD~1", (question as UserQueryStep).query)
    assertTrue("(file:///x/r.changereview)" in (answer as CommandAnswerStep).text)
  }

  @Test
  fun `the suggestion tool orders or completes a location's lines and refuses a blank summary`() = withReviewHost { _ ->
    File(root, "F.kt").writeText("fun f() = 1\n")
    // This path exists, while the second location below points at a file that does not.
    val path = File(root, "F.kt").canonicalPath
    val review =
      ConversationManager.getInstance(host.project)
        .createConversation(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.REVIEW_CHANGES)))
    val received = mutableListOf<ChangeReviewData.CodeLocation>()
    val receiver =
      object : ChangeReviewSuggestionToolHandler.DataReceiver {
        override fun receiveSuggestion(summary: String, fixPrompt: String, description: String, importance: Importance, locations: List<ChangeReviewData.CodeLocation>): String? {
          received += locations
          return null
        }
      }
    // Both queries run inside runInConversation and withDataReceiver, so the tool hands its
    // suggestions to receiver.
    ChangeReviewCoordinator.getInstance(host.project).runInConversation(review) {
      withDataReceiver(receiver) {
        review.submitUserQuery(
          """call change_review_suggestion {"summary":"S","fixPrompt":"P","description":"D","importance":"MAJOR","locations":[{"filePath":"$path","startLine":0,"endLine":7},{"filePath":"/no/such/file.kt"}]}""",
          emptyList(),
          emptyList(),
        )
        review.submitUserQuery("""call change_review_suggestion {"summary":" ","fixPrompt":"P","description":"D","importance":"MAJOR"}""", emptyList(), emptyList())
      }
    }
    // startLine 0 with endLine 7 becomes 7 to 7, and the location of the missing file is dropped.
    // The blank summary never reaches the receiver.
    assertEquals(listOf(ChangeReviewData.CodeLocation(path, 7, 7)), received)
    val calls = review.state.value.trajectory.steps.filterIsInstance<ToolCallStep>()
    // The first call is OK despite its dropped location, while the summary of one space gives
    // INVALID_ARGUMENTS.
    assertEquals(listOf(ToolExecutionStatus.OK, ToolExecutionStatus.INVALID_ARGUMENTS), calls.map { it.response.executionStatus })
  }

  @Test
  fun `custom review instructions of the settings join the review prompt`() = withReviewHost { conversation ->
    ChangeReviewSettings.getInstance().update {
      customInstructionsEnabled = true
      // The surrounding spaces are trimmed, so the prompt holds "Check the naming." on its own
      // line.
      customInstructions = "  Check the naming.  "
    }
    repository("val v1 = 2\n", commit = false)
    conversation.submitUserQuery("/review --local src", emptyList(), emptyList())
    val reviewId = completedReview().reviewConversationId!!
    // Step 0 is the review's title query, and step 1 is the review prompt.
    val prompt = ConversationManager.getInstance(host.project).getConversation(reviewId)!!.state.value.trajectory.steps.filterIsInstance<UserQueryStep>()[1].query
    assertTrue("The user has provided the following additional review instructions:\nCheck the naming.\n" in prompt, prompt)
    // The settings come from getInstance() without a project, so the flag is turned off again for
    // later tests.
    ChangeReviewSettings.getInstance().update { customInstructionsEnabled = false }
  }

  @Test
  fun `ticked fixes go to the review conversation as one numbered prompt`() = withReviewHost { review ->
    fun suggestion(id: String) = ChangeReviewData.SuggestionElement(id, "Fix $id", "Prompt $id", "D", Importance.MAJOR)
    // Three suggestions, a, b and c; the review conversation is the host's new conversation.
    val data = ChangeReviewData(null, ChangeReviewData.Summary("", listOf(suggestion("a"), suggestion("b"), suggestion("c"))), emptyList(), ChangeReviewAgentMode.REVIEW_CHANGES, null)
    val state = ChangeReviewState(emptyList(), data)
    // a and c are ticked, and c also gets an edited prompt, while b stays unticked and is left
    // out.
    state.updateFixState(listOf("a", "c"), FixState.SELECTED)
    state.setEditedFixPrompt("c", " Edited c \n")
    val metadata = SessionMetadata("s", ChangeReviewEvent.EntryPoint.AGENT_DRAWER, null, review.id, null)
    // The controller launches on this test's coroutine context, and join waits until the send has
    // finished.
    ChangeReviewFixController(host.project, state, metadata, kotlinx.coroutines.CoroutineScope(kotlin.coroutines.coroutineContext)).sendSelectedFixes().join()
    val query = review.state.value.trajectory.steps.filterIsInstance<UserQueryStep>().single().query
    // The two ticked fixes are numbered 1 and 2 in suggestion order under a header with their
    // count, and c's edited prompt is trimmed.
    assertEquals("Please apply the following 2 fixes:\n\n### Fix 1: Fix a\nPrompt a\n\n### Fix 2: Fix c\nEdited c\n", query)
    // Only the sent fixes move to SENT_TO_AGENT; b has no entry at all.
    assertEquals(mapOf("a" to FixState.SENT_TO_AGENT, "c" to FixState.SENT_TO_AGENT), state.suggestionFixStates.value)
  }

  @Test
  fun `the changes drawer's review reviews the files the conversation's agent changed`() = withReviewHost { conversation ->
    val file = File(root, "A.kt").apply { writeText("val a = 2\n") }
    // Records A.kt's change from val a = 1 to val a = 2 in the conversation, in the same way an
    // agent edit is recorded.
    conversation.changes.getChangesFor(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)!!, "val a = 1\n").record("val a = 2\n")
    val drawer = AgentChangesDrawerState.getInstance(host.project)
    assertTrue(drawer.isChangeReviewEnabled)
    // Starts a review of this conversation's changed files from the drawer, with no command typed.
    drawer.launchChangeReview(conversation.id)
    val review = completedReview()
    assertEquals(ChangeReviewEvent.EntryPoint.AGENT_DRAWER, review.entryPoint)
    assertEquals(listOf(file.canonicalPath), review.fileChanges.map { it.path.toString() })
    // Of the diff, only the removed and added lines are compared: one of each.
    assertEquals(listOf("-val a = 1", "+val a = 2"), review.fileChanges.single().diffInfo.diffString!!.lines().filter { it.startsWith("-") || it.startsWith("+") })
  }

  @Test
  fun `review of a conversation's changes without changes warns and starts nothing`() = withReviewHost { conversation ->
    conversation.submitUserQuery("/review --agentchanges", emptyList(), emptyList())
    val answer = conversation.answers().single()
    assertEquals(Severity.WARNING, answer.severity)
    assertEquals("There are no changes in this conversation to review.", answer.text)
    // Nothing to review means no review folder is created.
    assertTrue(!File(root, ".idea/changereview").exists())
  }
}
