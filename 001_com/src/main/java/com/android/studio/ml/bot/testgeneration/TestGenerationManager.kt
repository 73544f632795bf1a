/*
 * Turns a request to generate or update unit tests for one source file into a chat query submitted
 * to the tool window. A project-level service, each call checks the feature flag, maps the current
 * conversation mode to a metrics user mode and logs the request. It then checks whether project
 * context may be shared and, if so, launches a coroutine that submits the query to a new
 * conversation; otherwise it only logs a warning.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.StudioUnitTestGenerationEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.ui.api.AgentTarget
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class TestGenerationManager(private val project: Project) {
    companion object {
        /** Get an instance of the TestGenerationManager */
        fun getInstance(project: Project): TestGenerationManager = project.service<TestGenerationManager>()
    }
    
    /**
     * Entry point for generating unit tests.
     */
    fun generateUnitTests(psiFile: PsiFile, entryPoint:StudioUnitTestGenerationEvent.EntryPoint, isUpdate: Boolean = false) {
        // Returns early unless the flag is exactly true, so no metrics event is logged and no
        // query is sent.
        if(true != StudioBotFlags.getInstance().isTestGenerationEnabled()) return

        val agentSettingsService = service<AgentSettingsService>()
        val currentMode = agentSettingsService.conversationMode.value
        // With no else branch, this when must cover every ConversationMode, so adding a mode
        // requires a branch here.
        val userMode = when(currentMode) {
            ConversationMode.ASK -> StudioUnitTestGenerationEvent.UserMode.CHAT
            ConversationMode.FAST -> StudioUnitTestGenerationEvent.UserMode.FAST
            ConversationMode.PLANNING -> StudioUnitTestGenerationEvent.UserMode.PLANNING
        }

        // The request is logged before the context check, so it is counted even when submission is
        // later skipped.
        MetricsReporter.getInstance().logUnitTestGenerationEvent(
            StudioUnitTestGenerationEvent.UnitTestGenerationRequest(
                entryPoint = entryPoint,
                userMode = userMode
            )
        )

        val sb = StudioBot.getInstance()
        // Only the file name goes into the query: for Foo.kt with isUpdate false the text is
        // "Generate Unit Tests for Foo.kt".
        val customName = psiFile.name
        // Construct the query text for the chat UI panel.
        val query = if (isUpdate) "Update Unit Tests for $customName by adding missing unit tests or missing edge cases" else "Generate Unit Tests for $customName"
        // Ensure the file being tested is not relative to a project we can't currently share.
        if (sb.isContextAllowed(project)) {
            // Launch a coroutine to submit the query into the tool window UI for chat.
            getCoroutineScope(project).launch {
                val service = ChatInteractionService.getInstance(project)
                val result = service.submitQueryInToolWindow(
                    queryText = query,
                    target = ConversationTarget.NewConversation(agentTarget = AgentTarget.LastSelected)
                )
                // Only a RequestNotSubmitted result is acted on, by logging its reason at info
                // level; any other result is ignored.
                if (result is ChatInToolWindowResult.RequestNotSubmitted) {
                    logger<CoroutineScope>().info("Unit test generation query was not submitted: ${result.reason}")
                }
            }
        } else {
            logger<TestGenerationManager>().warn("Unit test generation skipped: context sharing is not allowed for this project")
        }
    }
}
