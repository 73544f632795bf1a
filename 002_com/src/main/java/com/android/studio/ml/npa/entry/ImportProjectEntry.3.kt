/*
 * Ports an existing project, described by a source profile, to a target profile in the new-project
 * wizard by copying the user's choices from the UI model into the new-project models. onShowing
 * clears the prompt, attachments, skills and migration config. onProceeding then fills them again,
 * along with the render template, application and package names, display text and model id. Two
 * private composables lay out removable skill chips in a wrapping row, each with a tooltip.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.model.MigrationImportConfig
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import org.jetbrains.jewel.ui.component.Tooltip
import java.util.Optional

class ImportProjectEntry(
    private val uiModel: ImportProjectEntryModel,
    override val canGoForward: State<Boolean>
) : ChooseAndroidProjectEntry {

  @Composable
  private fun TextAreaSkillAttachments(
      skills: List<UserSkillAttachment>,
      onRemoveSkill: (Int) -> Unit,
      modifier: Modifier = Modifier
  ) {
    // An empty list renders nothing, so no empty row and no test-tagged node appear.
    if (skills.isEmpty()) return
    FlowRow(
        modifier = modifier.testTag(SKILL_ATTACHMENTS_KEY).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Each remove callback captures its position in this list, so onRemoveSkill gets an index
      // rather than the skill; two equal skills stay distinguishable.
      skills.forEachIndexed { index, skill ->
        SkillAttachment(attachment = skill, onRemove = { onRemoveSkill(index) })
      }
    }
  }

  @Composable
  private fun SkillAttachment(
      attachment: UserSkillAttachment,
      onRemove: () -> Unit,
      modifier: Modifier = Modifier
  ) {
    // The caller's modifier goes only to the content, not to the tooltip.
    Tooltip(
        tooltip = { skillAttachmentTooltip(attachment) },
        content = { skillAttachmentContent(modifier, attachment, onRemove) },
    )
  }

  override fun onProceeding(
      newProjectModuleModel: NewProjectModuleModel,
      model: NewProjectModel
  ) {
    // Without a source profile nothing is written, leaving the values onShowing reset.
    val profile = uiModel.sourceProfile ?: return
    val target = uiModel.targetProfile

    val templateToUse =
        TemplateResolver.getAllTemplates()
            .find { it.name == target.templateName }
    // When no template name matches the target's, NoActivity is used, so this step never stores
    // null.
    newProjectModuleModel.newRenderTemplate.setNullableValue(templateToUse ?: Template.NoActivity)

    val sourceName = profile.displayName

    // A missing path returns after the template is set but before names, migration config, prompt,
    // model id, images and skills are written.
    val selectedPath = uiModel.selectedPath ?: return
    val localFS = LocalFileSystem.getInstance()
    val sourceDir = localFS.findFileByPath(selectedPath)
    // If the path does not resolve locally, the application and package names keep their previous
    // values, while the migration config below still receives the raw path.
    if (sourceDir != null) {
      val extractedName = profile.extractProjectName(sourceDir) ?: sourceDir.name
      // For example, a name that is blank after sanitizing becomes "MyApplication".
      model.applicationName.set(
          NewProjectModel.sanitizeApplicationName(extractedName).takeIf { it.isNotBlank() }
              ?: "MyApplication")

      val packageName = profile.extractPackageName(sourceDir)
      if (packageName != null) {
        model.packageName.set(packageName)
      }
    }

    // This relative path only appears in the display text; the migration config gets selectedPath
    // instead.
    val sourceProjectPath = ".migration/import/source"

    model.migrationImportConfig.set(
        Optional.of(
            MigrationImportConfig(
                sourceProjectType = profile.projectType,
                targetProjectType = target.projectType,
                sourceProjectPath = selectedPath,
            )
        )
    )

    model.displayText.set(
        "Port $sourceName project from $sourceProjectPath to ${target.shortDisplayName}"
    )

    val instructions = uiModel.customInstructionsState.text.toString()

    val modeSpecificInstructions =
        when (uiModel.interactivityMode) {
          InteractivityMode.AUTONOMOUS -> """
              IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.
              Only stop to ask questions if you encounter a critical blocker that prevents any further progress.
              Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot.
          """.trimIndent()

          // The margin markers are stripped by trimMargin, while the autonomous text uses
          // trimIndent; both give left-aligned lines.
          InteractivityMode.GUIDED -> """
          |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
          |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
          |stop and ask the user for feedback or approval before proceeding to the next step.
          |If you are unsure about a design choice or how to map a specific $sourceName concept to Android, ask the user for guidance.
          """.trimMargin()
        }

    val modeText =
        "Migration Pacing: ${uiModel.interactivityMode.displayName}\n" +
            "${uiModel.interactivityMode.description}\n\n" +
            modeSpecificInstructions

    val validationModeText =
        "Validation Strategy: ${uiModel.validationStrategy.displayName}\n" +
            uiModel.validationStrategy.description

    val attachmentsRelPath = ".migration/import/attachments"

    // Sections whose condition fails become null and are dropped, and the rest are joined with a
    // blank line. For example, with no images and blank instructions, the prompt is the pacing
    // text, a blank line, then the validation text.
    val finalPrompt =
        listOfNotNull(
                modeText.trim().takeIf { it.isNotEmpty() },
                validationModeText.trim().takeIf { it.isNotEmpty() },
                "I have attached a few representative images in `$attachmentsRelPath` to assist in the migration (pass this directory to your sub-agents).".takeIf {
                  uiModel.imageAttachments.isNotEmpty()
                },
                "Additional User Instructions:\n$instructions".trim().takeIf {
                  // The check is on the raw instructions, so whitespace-only input adds no empty
                  // heading.
                  instructions.isNotBlank()
                },
            )
            .joinToString("\n\n")

    model.prompt.set(finalPrompt)

    val selectedModel = uiModel.selectedModel
    // The model id is set only when the model, its config and the resolved id are all non-null;
    // otherwise the earlier value stays.
    if (selectedModel != null) {
      val config = selectedModel.config
      if (config != null) {
        val modelId = ModelId.getId(config)
        if (modelId != null) {
          model.modelId.set(modelId.toString())
        }
      }
    }

    // Only ImageFileAttachment entries are kept, and files the virtual file manager cannot find
    // are dropped.
    val virtualFiles =
        uiModel.imageAttachments.mapNotNull { attachment ->
          if (attachment is ImageFileAttachment) {
            VirtualFileManager.getInstance().findFileByNioPath(attachment.file.toPath())
          } else {
            null
          }
        }
    model.imageAttachments.set(virtualFiles)

    // Skills found in several directories are flattened and kept once, by equality.
    val allSkills = uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
    model.userSkillDirectories.set(allSkills)
  }

  override fun onShowing(model: NewProjectModel) {
    // Reset state when showing
    model.prompt.set("")
    model.imageAttachments.set(emptyList())
    model.userSkillDirectories.set(emptyList())
    model.migrationImportConfig.set(Optional.empty())
  }

  companion object {
    /**
     * Test tag applied to the skill chip row.
     */
    internal const val SKILL_ATTACHMENTS_KEY = "SkillAttachments"
  }
}
