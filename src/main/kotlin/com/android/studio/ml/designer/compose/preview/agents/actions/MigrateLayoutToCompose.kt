/*
 * Decides whether a layout XML file may be offered for migration to Compose and starts the
 * migration agent on it. isMigrateLayoutToComposeAvailable guards the entry points and logs each
 * offer. invokeMigrateLayoutToCompose logs, then launches startMigrationPlan, which opens a new
 * tool-window conversation built with the agent's configuration.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.resources.ResourceFolderType
import com.android.studio.ml.designer.compose.preview.agents.MigrateLayoutToComposeAgentV2
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch
import org.jetbrains.android.facet.AndroidFacet

/** Starts a conversation of the layout-to-Compose migration agent in the tool window, asking it [prompt]. */
internal suspend fun startMigrationPlan(project: Project, prompt: String) {
  // Each call builds a fresh agent configuration for its new conversation.
  val agent = MigrateLayoutToComposeAgentV2.createAgentConfig(project)
  ChatInteractionService.getInstance(project)
    .submitQueryInToolWindow(prompt, target = ConversationTarget.NewConversation(agentConfiguration = agent))
}

/**
 * Whether [file] is a layout the migration agent can take (from the entry point [source]): the migration is on, AI is
 * available, and the file is an XML file in a layout folder of an Android module, neither a test's, a library's, nor
 * excluded from AI. Call it in a read action.
 */
internal fun isMigrateLayoutToComposeAvailable(project: Project, file: VirtualFile, source: String): Boolean {
  // The flag and availability checks come first and return without logging.
  if (!StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLED.get() || !StudioBot.getInstance().isAvailable()) return false
  // Cheap name checks run before the facet, index and exclusion lookups, and the extension test
  // ignores case. The folder name keeps its qualifiers, so res/layout-land/main.xml counts as a
  // layout while res/values/strings.xml does not. A file with no parent gives an empty name, which
  // is no layout folder.
  val available =
    file.extension.equals("xml", ignoreCase = true) &&
      ResourceFolderType.getFolderType(file.parent?.name ?: "") == ResourceFolderType.LAYOUT &&
      AndroidFacet.getInstance(file, project) != null &&
      !ProjectFileIndex.getInstance(project).isInLibrary(file) &&
      !ProjectSystemUtil.isTestFile(project, file) &&
      !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
  if (available) logger<MigrateToComposeAction>().info("Layout migration offered for ${file.name} from $source")
  return available
}

/** Starts the migration agent on the layout [file], from the entry point [source]. */
internal fun invokeMigrateLayoutToCompose(project: Project, file: VirtualFile, source: String) {
  logger<MigrateToComposeAction>().info("Layout migration started for ${file.name} from $source")
  // The submission runs later in the project scope, so this returns at once; availability is not
  // checked again here.
  getCoroutineScope(project).launch { startMigrationPlan(project, "Start planning my migration for: ${file.path}") }
}
