package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.edit

import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.google.studiobot.controller.querybox.QueryBoxFileHelper
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.ui.ImageUtil

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val IMPORT_PROJECT_EDITOR_TEST_TAG = "ImportProjectEditor"

internal const val IMPORT_PROJECT_ATTACH_BUTTON_TEST_TAG = "ImportProjectAttachButton"

internal fun findSkillDirectories(root: File): List<File> {
  val results = mutableListOf<File>()
  root.walk().forEach { file ->
    if (file.name == "SKILL.md") {
      results.add(file.parentFile)
    }
  }
  // A directory holding SKILL.md is listed once; the root itself is included when it holds one.
  return results.distinct()
}

internal fun createSkillDirectoriesChooserDescriptor(): FileChooserDescriptor {
  return FileChooserDescriptorFactory.multiDirs()
    .withTitle("Select Skills Directories")
}

internal fun getSupportedSourceProfilesText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val displayNames = profiles.map { it.displayName }
  return when (displayNames.size) {
    0 -> ""
    1 -> displayNames[0]
    2 -> "${displayNames[0]} or ${displayNames[1]}"
    else -> "${displayNames.dropLast(1).joinToString(", ")}, or ${displayNames.last()}"
  }
}

internal fun getProjectSelectionPromptText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val supportedSourceText = getSupportedSourceProfilesText(profiles)
  // With no profiles the prompt falls back to a generic wording, avoiding "a valid  project".
  if (supportedSourceText.isEmpty()) {
    return "Select a valid project directory to migrate to Android using Gemini."
  }
  return "Select a valid $supportedSourceText project directory to migrate to Android using " +
    "Gemini."
}

internal fun handleTransferable(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
  scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
): Boolean {
  // Handlers are tried in order and stop at the first that accepts: a file list wins over an
  // image, and an image over plain text.
  return handleDroppedFiles(transferable, uiModel) ||
    handlePastedImage(transferable, uiModel, scope) ||
    handleDroppedText(transferable, uiModel)
}

private fun handleDroppedFiles(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    return false
  }
  val files = runCatching {
      transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
    }
    .getOrNull()
    .orEmpty()
  if (files.isEmpty()) {
    return false
  }

  val (imageFiles, otherFiles) =
    files.partition { it.isFile && QueryBoxFileHelper.isSupportedImageFast(it) }
  uiModel.attachImages(imageFiles)

  // The "no skills found" message is shown only when no image was attached in the same drop, so a
  // mixed drop stays silent.
  val attachedSkills = attachSkillCandidates(otherFiles, uiModel, imageFiles.isEmpty())
  return imageFiles.isNotEmpty() || attachedSkills
}

private fun attachSkillCandidates(
  files: List<File>,
  uiModel: ImportProjectEntryModel,
  notifyIfEmpty: Boolean,
): Boolean {
  val candidates = files.filter { (it.isFile && it.name == "SKILL.md") || it.isDirectory }
  if (candidates.isEmpty()) {
    return false
  }
  // The model returns the candidates in which no skill was found; a SKILL.md file or any directory
  // counts as a candidate.
  val dirsWithoutSkills = uiModel.attachSkillDirectories(candidates)
  if (notifyIfEmpty && dirsWithoutSkills.isNotEmpty()) {
    val names = dirsWithoutSkills.joinToString { it.name }
    Messages.showInfoMessage("No skills found in: $names", "Attach Skills")
  }
  // True once any candidate was passed on, even if none held skills.
  return true
}

/** True if the file is larger than 25 MiB. */
internal fun File.isTooLargeForAttachment(): Boolean {
  // 26,214,400 bytes is 25 × 1024 × 1024, the stated 25 MiB; exactly that size is still allowed.
  return length() > 26_214_400L
}

private fun handlePastedImage(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
  scope: CoroutineScope,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
    return false
  }
  val image =
    runCatching { transferable.getTransferData(DataFlavor.imageFlavor) as? Image }.getOrNull()
      ?: return false

  // The job is stored on the model so callers can wait on or inspect the latest paste.
  uiModel.lastPastedImageJob =
    scope.launch(Dispatchers.IO) {
      // Conversion failure ends the job quietly and nothing is attached; the paste is still
      // reported as handled.
      val blob = runCatching { ImageUtil.toBufferedImage(image).toBlob() }.getOrNull() ?: return@launch
      // The temp file is created for deletion on exit, and the image is written off the main
      // thread; attaching switches back to Main.
      val tempFile = FileUtil.createTempFile("pasted_image_", ".png", true)
      tempFile.writeBytes(blob.data)
      withContext(Dispatchers.Main) { uiModel.attachImages(listOf(tempFile)) }
    }
  return true
}

private fun handleDroppedText(
  transferable: Transferable,
  uiModel: ImportProjectEntryModel,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return false
  val text =
    runCatching { transferable.getTransferData(DataFlavor.stringFlavor) as? String }.getOrNull()
  if (text.isNullOrBlank()) return false
  uiModel.customInstructionsState.edit {
    // The cursor target is computed before replace, since replace moves the selection; it lands
    // just after the inserted text.
    val cursor = selection.min + text.length
    replace(selection.min, selection.max, text)
    placeCursorBeforeCharAt(cursor)
  }
  return true
}

internal fun resolveSkillDirectory(file: File): File =
  if (file.isFile && file.name == "SKILL.md") file.parentFile ?: file else file
