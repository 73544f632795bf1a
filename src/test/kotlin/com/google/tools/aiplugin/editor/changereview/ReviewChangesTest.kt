/*
 * Runs ReviewChanges.generateReviewReport end to end against a scripted model and checks the
 * prompts it sends and how it handles an empty answer. ScriptedModel is both the ModelApi and its
 * own provider: each request takes the next canned answer and records the last user message.
 * review opens a test host, registers the model, configures an ephemeral conversation with the
 * review tool set, and runs the review inside the coordinator under a 30-second timeout, giving
 * back the analysis or the failure. The progress list is never cleared, so it gathers callbacks
 * from every review call in one test.
 */
package com.google.tools.aiplugin.editor.changereview

import com.android.studio.ml.ModelTestHost
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.tools.ReviewChangesBuilder
import com.google.tools.aiplugin.editor.changereview.harness.ReviewChanges
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewCoordinator
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ReviewChangesTest {
  /** A model that answers with [answers] in turn and keeps the newest user message of each request. */
  private class ScriptedModel(inputTokenLimit: Int, private val answers: MutableList<String>) : ModelApi, ModelApiProvider {
    val prompts = mutableListOf<String>()
    override val config = ModelConfig("scripted", "Scripted", "Scripted", inputTokenLimit = inputTokenLimit)
    override val id = "scripted"
    override val name = "Scripted"
    /**
     * The provider lists itself as its only model, so the id built from config in review resolves
     * to this instance.
     */
    override val state = MutableStateFlow(ModelApiProviderState(listOf(this)))

    override fun streamGenerateContent(modelRequest: ModelRequest): Flow<ModelResponse> {
      prompts += modelRequest.messages.filterIsInstance<UserChatMessage>().last().text
      // removeFirst throws once the answers run out, so a test scripts exactly one answer per
      // request it expects; each answer arrives as one chunk ending in STOP.
      return flowOf(ModelResponse(text = answers.removeFirst(), finishReason = FinishReason.STOP))
    }
  }

  private val progress = mutableListOf<ReviewGenerationProgress>()

  /** Reviews one changed file with [model]; the analysis, or the failure. */
  private fun review(model: ScriptedModel): Result<String> =
    ModelTestHost().use { test ->
      val project = test.host.project
      // Registered under the host's disposable, so the provider is removed again when
      // ModelTestHost closes.
      ApplicationManager.getApplication().extensionArea.getExtensionPoint(ModelApiProvider.EP_NAME).registerExtension(model, test.host.disposable)
      val modelId = ModelId.getId(model.config)
      val conversation = ConversationManager.getInstance(project).createEphemeralConversation(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.REVIEW_CHANGES)))
      conversation.configureWith(modelId, RunConfig(), GenerationConfig())
      // One edited file whose diff turns val a = 1 into val a = 2; the assertions look for that
      // new text in the prompt.
      val change = FileChange("t", Path.of(project.basePath!!, "F.kt"), null, getDiffInfo("val a = 1\n", "val a = 2\n"), isNewFile = false)
      val callbacks =
        object : ReviewChangesBuilder.Callbacks {
          override fun onUpdate(data: ChangeReviewData) {}

          override fun onProgress(progress: ReviewGenerationProgress) {
            this@ReviewChangesTest.progress += progress
          }
        }
      runBlocking {
        withTimeout(30_000) {
          ChangeReviewCoordinator.getInstance(project).runInConversation(conversation) {
            // Catching inside the coordinator block returns a failure of generateReviewReport as a
            // failed Result, which the test can then inspect.
            runCatching {
              ReviewChanges(project, listOf(change), emptyMap(), modelId, ReviewChangesBuilder(project, callbacks, null), reviewConversation = conversation, coordinatorContext = this)
                .generateReviewReport()
            }
          }
        }
      }
    }

  @Test
  fun `a review without analysis is asked once more, then fails`() {
    // The empty first answer triggers one more request, and the second answer becomes the
    // analysis.
    val model = ScriptedModel(-1, mutableListOf("", "The analysis"))
    assertEquals("The analysis", review(model).getOrThrow())
    assertTrue("# Reference Files" in model.prompts[0] && "```\nval a = 2\n```" in model.prompts[0], model.prompts[0])
    assertTrue(model.prompts[1].startsWith("Since you have not provided an analysis document"))
    // Only one INITIAL_ANALYSIS is recorded despite the retry; this is checked before the second
    // review call below adds its own entries.
    assertEquals(listOf<ReviewGenerationProgress>(ReviewGenerationProgress.INITIAL_ANALYSIS()), progress)

    // With two empty answers the retry gets nothing either, and the review fails with
    // IllegalStateException.
    assertTrue(review(ScriptedModel(-1, mutableListOf("", ""))).exceptionOrNull() is IllegalStateException)
  }

  @Test
  fun `the reference files are left out of a prompt over 85 percent of the model's input limit`() {
    // With a limit of 100 the prompt with reference files would pass 85 tokens, so the single
    // request goes out without them.
    val model = ScriptedModel(100, mutableListOf("The analysis"))
    review(model).getOrThrow()
    assertFalse("# Reference Files" in model.prompts.single())
    assertTrue("+val a = 2" in model.prompts.single())
  }
}
