/*
 * Holds the state of an import-project entry screen as Compose snapshot state: the chosen source
 * folder, the detected source profile, target and run settings, custom instructions, image
 * attachments and skill directories. Choosing a folder runs profile detection on the IO dispatcher
 * and publishes the result on the Main dispatcher, and detectionJob decides which run may write.
 * resumeDetectionIfInterrupted and clearInvalidFolderSelection read the flags that a run leaves
 * behind. The attachment methods drop duplicate files before adding to the observable lists, and
 * the tip flag is persisted through PropertiesComponent so a dismissal outlives this instance.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.npa.import_.AndroidTargetMigrationProfile
import com.android.studio.ml.npa.import_.ImportProjectUsageTracker
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.android.studio.ml.npa.import_.TargetMigrationProfile
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class)
class ImportProjectEntryModel {
  /** A unique identifier for this wizard session. */
  val wizardSessionId: String = UUID.randomUUID().toString()

  /**
   * Guards onEntryShown so the entry-shown event is logged at most once per model instance,
   * however often the screen is shown.
   */
  private var hasLoggedEntryShown = false

  var selectedPath by mutableStateOf<String?>(null)
  var isFolderEmpty by mutableStateOf(false)
  var isDetectingProfile by mutableStateOf(false)
  /**
   * Starts true so that with no folder chosen nothing counts as a pending detection;
   * onFolderSelected sets it false until a result lands.
   */
  var isDetectionComplete by mutableStateOf(true)
  /**
   * Kept beside selectedPath so a resumed detection can reuse the same VirtualFile instead of
   * looking the path up again.
   */
  private var selectedVirtualFile: VirtualFile? = null
  /** The active job currently detecting the source migration profile. Null if inactive. */
  var detectionJob: Job? = null

  var sourceProfile by mutableStateOf<SourceMigrationProfile?>(null)
  var targetProfile by mutableStateOf<TargetMigrationProfile>(AndroidTargetMigrationProfile)
  var interactivityMode by mutableStateOf(InteractivityMode.AUTONOMOUS)
  var validationStrategy by mutableStateOf(ValidationStrategy.JOURNEYS)
  var selectedModel by mutableStateOf<ModelApi?>(null)

  val customInstructionsState = TextFieldState()
  val imageAttachments = mutableStateListOf<ImageAttachment>()
  val userSkillDirectories = mutableStateListOf<UserSkillAttachment>()
  var isShowingDragAndDropUI by mutableStateOf(false)

  internal var lastPastedImageJob: Job? = null

  /**
   * The tip shows unless the persisted flag under TIP_KEY is true; a missing key reads as false,
   * so the tip shows by default.
   */
  var isShowingTip by mutableStateOf(!PropertiesComponent.getInstance().getBoolean(TIP_KEY))
    private set

  fun onEntryShown() {
    if (!hasLoggedEntryShown) {
      hasLoggedEntryShown = true
      ImportProjectUsageTracker.logEntryShown(wizardSessionId)
    }
  }

  /**
   * The caller's coroutine Job becomes the detection owner. Calling again cancels the earlier
   * caller's job, and only the latest job may write results or reset the flags.
   */
  suspend fun onFolderSelected(virtualFile: VirtualFile) {
    val currentPath = virtualFile.path
    selectedVirtualFile = virtualFile
    selectedPath = currentPath
    sourceProfile = null
    isFolderEmpty = false
    isDetectionComplete = false
    isDetectingProfile = true

    // Cancelling the previous run and the identity checks below stop a slower earlier scan from
    // overwriting a newer result. For example, pick folder A, then B: A's job is cancelled, and
    // even if it reached the Main block, detectionJob is B's job, so A writes nothing.
    detectionJob?.cancel()
    val currentJob = currentCoroutineContext().job
    detectionJob = currentJob

    try {
      val (isEmpty, profile) =
        withContext(Dispatchers.IO) { detectSourceProfile(virtualFile, currentPath) }

      withContext(Dispatchers.Main) {
        if (detectionJob == currentJob) {
          isFolderEmpty = isEmpty
          sourceProfile = profile
          isDetectionComplete = true
          if (profile != null) {
            ImportProjectUsageTracker.logSourceDetected(wizardSessionId, profile.projectType)
          } else {
            ImportProjectUsageTracker.logSourceDetectionFailed(wizardSessionId, isEmpty)
          }
        }
      }
    } finally {
      // NonCancellable lets this cleanup run in a cancelled job. Without it, withContext would
      // throw at once and leave isDetectingProfile stuck true.
      withContext(Dispatchers.Main + NonCancellable) {
        if (detectionJob == currentJob) {
          isDetectingProfile = false
          detectionJob = null
        }
      }
    }
  }

  /**
   * Resumes source profile detection if it was interrupted and hasn't completed.
   */
  suspend fun resumeDetectionIfInterrupted() {
    // Prefers the stored VirtualFile and falls back to resolving selectedPath; if neither yields a
    // file, the method does nothing.
    val file =
      selectedVirtualFile
        ?: selectedPath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return

    // These flags match a detection cancelled from outside. The finally block cleared
    // isDetectingProfile, but isDetectionComplete was never set to true.
    if (selectedPath != null && !isDetectionComplete && !isDetectingProfile && sourceProfile == null) {
      onFolderSelected(file)
    }
  }

  /**
   * Clears the invalid folder selection if it exists but detection completed without finding a
   * profile.
   */
  fun clearInvalidFolderSelection() {
    // Only a finished scan that found no profile is cleared; isDetectionComplete stays true, so
    // the model is back to the no-selection state.
    if (selectedPath != null && isDetectionComplete && sourceProfile == null) {
      selectedVirtualFile = null
      selectedPath = null
      isFolderEmpty = false
    }
  }

  /**
   * Returns true only if at least one attachment was added. Oversized files are named in a single
   * error and skipped. The rest are deduplicated by absolute path within the batch and by
   * FileUtil.filesEqual against existing file attachments. Example: [a.png, a.png, big.png] with
   * a.png already attached shows an error for big.png and returns false.
   */
  fun attachImages(files: List<File>): Boolean {
    if (files.isEmpty()) return false

    val (validImages, oversizedImages) = files.partition { !it.isTooLargeForAttachment() }

    if (oversizedImages.isNotEmpty()) {
      showAttachmentTooLargeError(null, oversizedImages.map { it.name })
    }

    val newAttachments =
      validImages
        .distinctBy { it.absolutePath }
        .map { ImageFileAttachment(it, it.absolutePath) }
        .filter { newAttach ->
          imageAttachments.none { it is ImageFileAttachment && FileUtil.filesEqual(it.file, newAttach.file) }
        }
    imageAttachments.addAll(newAttachments)
    return newAttachments.isNotEmpty()
  }

  /**
   * Processes dropped/attached directories to identify and register any containing Skill
   * definitions.
   *
   * @return A list of directories that were rejected because they contain no valid Skills.
   */
  fun attachSkillDirectories(directories: List<File>): List<File> {
    val rejectedDirs = mutableListOf<File>()
    for (dir in directories) {
      // Inputs are compared by their resolved directory, so a directory that is already registered
      // is neither added again nor reported as rejected.
      val resolvedDir = resolveSkillDirectory(dir)
      if (userSkillDirectories.none { FileUtil.filesEqual(it.directory, resolvedDir) }) {
        val discoveredSkills = findSkillDirectories(resolvedDir)
        if (discoveredSkills.isNotEmpty()) {
          userSkillDirectories.add(
            UserSkillAttachment(directory = resolvedDir, skills = discoveredSkills)
          )
        } else {
          // The unresolved input is returned, so the caller sees the directory it passed in.
          rejectedDirs.add(dir)
        }
      }
    }
    return rejectedDirs
  }

  fun tipDismissed() {
    // Persists the dismissal before hiding the tip, so later model instances start with
    // isShowingTip false.
    PropertiesComponent.getInstance().setValue(TIP_KEY, true)
    isShowingTip = false
  }

  companion object {
    private const val TIP_KEY = "TIP_DISMISSED_PERSISTENCE_FOR_IMPORT_PROJECT_ENTRY"
  }
}
