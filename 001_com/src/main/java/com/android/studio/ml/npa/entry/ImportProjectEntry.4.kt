package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.npa.import_.ImportProjectUsageTracker
import com.android.tools.idea.npw.model.MigrationImportConfig
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.controller.querybox.QueryBoxFileHelper
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import java.util.Optional
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

class ImportProjectEntry : ChooseAndroidProjectEntry {

  override fun getEntryId(): String = super.getEntryId()

  private val uiModel = ImportProjectEntryModel()

  /**
   * Recomputed whenever the UI model state it reads changes.
   */
  override val canGoForward: State<Boolean> = derivedStateOf { uiModel.isEntryForwardable }

  @Composable
  private fun SkillAttachment(
    attachment: UserSkillAttachment,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
  ) {
    Tooltip(
      tooltip = {
        Row(
          horizontalArrangement = Arrangement.spacedBy(AiColors.MD + 4.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Icons are inverted on dark themes.
          IconGallery(
            attachment.icon,
            invert = !JBColor.isBright(),
            modifier = Modifier.size(AiSize.IconLG),
          )
          Column(verticalArrangement = Arrangement.spacedBy(AiColors.XS)) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(AiColors.XS),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = attachment.name,
                fontWeight = FontWeight.SemiBold,
                style = AiTheme.typography.label,
              )
              if (attachment.isExternal) {
                IconGallery(
                  AllIconsKeys.Nodes.PluginOptional,
                  invert = !JBColor.isBright(),
                  modifier = Modifier.size(AiSize.IconXS),
                )
              }
            }
            // Fixed width so a long path wraps inside the tooltip instead of widening it.
            Box(
              modifier = Modifier.width(AiSize.SizeXL + 50.dp),
              propagateMinConstraints = true,
            ) {
              Text(
                text = attachment.displayPath,
                style = AiTheme.typography.caption,
              )
            }
          }
        }
      },
      content = {
        PillChip(
          text = null,
          leadingIcon = {
            IconGallery(
              attachment.icon,
              invert = !JBColor.isBright(),
              modifier = Modifier.size(AiSize.IconSM),
            )
          },
          trailingIcon = {
            IconButton(onClick = onRemove) {
              // One dp smaller than the leading icon so the close button fits inside the chip.
              IconGallery(
                AllIconsKeys.Actions.Close,
                modifier = Modifier.size(AiSize.IconSM - 1.dp),
                contentDescription = "Remove skill",
                invert = !JBColor.isBright(),
              )
            }
          },
          isActive = true,
          modifier = modifier.width(AiSize.ChipMD * 2),
        )
      },
    )
  }

  override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {
    // With no source profile nothing is written to the model, not even the template, so earlier
    // wizard state stays as it was.
    val source = uiModel.sourceProfile ?: return
    val target = uiModel.targetProfile

    // Update selected template in the wizard model
    val selectedTemplate = TemplateResolver.getAllTemplates().find { it.name == target.templateName }
    // A target whose template name matches no known template falls back to the no-activity
    // template, so the render template is never null.
    newProjectModuleModel.newRenderTemplate.setNullableValue(selectedTemplate ?: Template.NoActivity)

    val sourceContext = source.displayName
    // Returning here leaves the template set but skips the name, migration config and prompt.
    val selectedPath = uiModel.selectedPath ?: return

    val localFileSystem = LocalFileSystem.getInstance()
    val sourceVirtualFile = localFileSystem.findFileByPath(selectedPath)

    // An unresolvable path leaves the application and package names untouched, but the migration
    // config below still records the path.
    if (sourceVirtualFile != null) {
      // The name falls back from the source's own project name to the file name; once sanitized, a
      // blank result becomes "MyApplication".
      val rawAppName = source.extractProjectName(sourceVirtualFile) ?: sourceVirtualFile.name
      val appName = NewProjectModel.sanitizeApplicationName(rawAppName)
      model.applicationName.set(appName.ifBlank { "MyApplication" })

      source.extractPackageName(sourceVirtualFile)?.let {
        model.packageName.set(it)
      }
    }

    // Pass the migration configuration to the project model
    model.migrationImportConfig.set(Optional.of(
      MigrationImportConfig(
        sourceType = source.projectType,
        targetType = target.projectType,
        importSourcePath = selectedPath
      )
    ))

    // The display text always shows this fixed relative location, not the chosen path.
    val relativeSourcePath = ".migration/import/source"
    model.displayText.set(
      "Port $sourceContext project from $relativeSourcePath to ${target.getShortDisplayName()}")
    val customInstructions = uiModel.customInstructionsState.text.toString()

    // Exhaustive over the modes, so a new mode needs its own branch here.
    val modeSpecificInstructions = when (uiModel.interactivityMode) {
      InteractivityMode.AUTONOMOUS ->
          "IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.\n" +
          "Only stop to ask questions if you encounter a critical blocker that prevents any further progress.\n" +
          "Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot."
      InteractivityMode.GUIDED ->
          """
          |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
          |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
          |stop and ask the user for feedback or approval before proceeding to the next step.
          |If you are unsure about a design choice or how to map a specific $sourceContext concept to Android, ask the user for guidance.
          """.trimMargin()
    }

    val interactivityInstructions = "Migration Pacing: ${uiModel.interactivityMode.getAgentDisplayName()}\n" +
                                    "${uiModel.interactivityMode.getAgentDisplayDescription()}\n\n" +
                                    modeSpecificInstructions

    val validationInstructions = "Validation Strategy: ${uiModel.validationStrategy.getAgentDisplayName()}\n" +
                                 uiModel.validationStrategy.getAgentDisplayDescription()

    val migrationAttachmentsDirPath = ".migration/import/attachments"

    // Null or empty sections are dropped and the rest are separated by one blank line, so with no
    // images and blank instructions the prompt has only the pacing and validation sections.
    val finalPrompt = listOf(
      interactivityInstructions.trim().takeIf { it.isNotEmpty() },
      validationInstructions.trim().takeIf { it.isNotEmpty() },
      if (uiModel.imageAttachments.isNotEmpty()) {
        "I have attached a few representative images in `$migrationAttachmentsDirPath` to assist in the migration (pass this directory to your sub-agents)."
      } else null,
      if (customInstructions.isNotBlank()) {
        "Additional User Instructions:\n$customInstructions".trim()
      } else null
    ).filterNotNull().joinToString("\n\n")

    model.prompt.set(finalPrompt)

    // Extract selected model, image attachments, and skill directories
    val selectedModel = uiModel.selectedModel
    // The model id is written only when the selected model has a config that maps to an id;
    // otherwise the model keeps its previous id.
    if (selectedModel != null) {
      selectedModel.config?.let { ModelId.getId(it) }?.let {
        model.modelId.set(it.toString())
      }
    }
    // Only file-backed image attachments survive; each is refreshed from disk first, then looked
    // up through the query box helper, and ones neither finds are dropped.
    val validImageAttachments = uiModel.imageAttachments.mapNotNull { attachment ->
      when (attachment) {
        is ImageFileAttachment ->
          localFileSystem.refreshAndFindFileByIoFile(attachment.file) ?:
          QueryBoxFileHelper.getVirtualFile(attachment.file)
        else -> null
      }
    }
    model.imageAttachments.set(validImageAttachments)
    // Skills shared by several directories are sent once, and the tracked count excludes
    // duplicates.
    val activeUserSkills = uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
    model.userSkillDirectories.set(activeUserSkills)
    ImportProjectUsageTracker.onWizardProceeding(
      sessionId = uiModel.wizardSessionId,
      interactivityMode = uiModel.interactivityMode,
      validationStrategy = uiModel.validationStrategy,
      hasCustomInstructions = customInstructions.isNotBlank(),
      skillCount = activeUserSkills.size,
    )
  }

  /**
   * Showing this screen again clears what a previous pass wrote, so a stale prompt or migration
   * config does not carry into another entry; names, template and model id are not reset here.
   */
  override fun onShowing(model: NewProjectModel) {
    // Reset relevant project model fields when this screen is shown
    model.prompt.set("")
    model.imageAttachments.set(listOf())
    model.userSkillDirectories.set(listOf())
    // Clear the migration config
    model.migrationImportConfig.set(Optional.empty())
    ImportProjectUsageTracker.clearPendingWizardSession()
  }

}
