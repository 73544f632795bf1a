/*
 * Hands a freshly created project to the matching chat agent once the wizard finishes. It reads
 * the wizard model synchronously, then continues in the project's coroutine scope. There it waits
 * for models and submits one query into a new conversation. The query goes either to an import
 * agent built from the project's migration profiles or to the new-project agent.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.import_.ImportProjectAgent
import com.android.studio.ml.npa.import_.ImportProjectUsageTracker
import com.android.studio.ml.npa.import_.getMigrationConfiguration
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.npw.NewProjectAgentHandoff
import com.android.tools.idea.npw.model.NewProjectModel
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the agent a new project was created for, in the chat tool window: the import agent of the project's migration
 * (the wizard stored its source and target types) on the wizard's instructions, or the new-project agent on its prompt;
 * the attached images go with the query.
 */
class NewProjectAgentStarter : NewProjectAgentHandoff {
  override fun onProjectCreated(project: Project, model: NewProjectModel) {
    val prompt = model.prompt.get()
    val isImport = model.migrationImportConfig.get().isPresent
    // Nothing starts for a blank prompt unless this is an import; an import still starts, with
    // blank instructions.
    if (prompt.isBlank() && !isImport) return
    // The MIME type comes from the lowercased extension with jpg mapped to jpeg, so photo.JPG
    // becomes image/jpeg.
    val images = model.imageAttachments.get().map { InMemoryBlob(it.contentsToByteArray(), "image/" + it.extension.orEmpty().lowercase().replace("jpg", "jpeg")) }
    getCoroutineScope(project).launch {
      // The new project's providers load their models anew.
      withTimeoutOrNull(30_000) { ModelApiProvider.createModelsFlow().first { it.isNotEmpty() } }
      val chat = ChatInteractionService.getInstance(project)
      if (isImport) {
        val configuration = getMigrationConfiguration(project)
        val agent = ImportProjectAgent.createAgentConfig(configuration, initialInstructions = prompt)
        val result = chat.submitQueryInToolWindow(model.displayText.get().ifBlank { prompt }, images, target = ConversationTarget.NewConversation(agentConfiguration = agent))
        // A blank model id is logged as null, alongside the submission result and the image count.
        ImportProjectUsageTracker.logImportAgentSubmitted(project, configuration, result, model.modelId.get().ifBlank { null }, images.size)
      } else {
        chat.submitQueryInToolWindow(prompt, images, target = ConversationTarget.NewConversation(agentConfiguration = NewProjectAgentV2.createAgentConfig()))
      }
    }
  }
}
