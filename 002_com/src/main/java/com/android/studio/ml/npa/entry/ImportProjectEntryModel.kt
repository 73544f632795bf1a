/*
 * Holds the Compose-observable state for the import-project entry screen: the chosen folder, the
 * detected source migration profile, the target profile and the user's options. onFolderSelected
 * records a folder, detects its profile on the IO dispatcher and publishes the result on Main.
 * detectionJob lets only the newest call write results. Setting sourceProfile re-runs the
 * targetProfile setter so the target stays among the source's supported targets.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.npa.import_.AndroidTargetMigrationProfile
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.android.studio.ml.npa.import_.TargetMigrationProfile
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

class ImportProjectEntryModel {

  var selectedPath by mutableStateOf<String?>(null)

  var isFolderEmpty by mutableStateOf(false)

  var isDetectingProfile by mutableStateOf(false)

  /**
   * Starts true. onFolderSelected sets it false, and only the detection that still owns
   * detectionJob sets it back, which resumeDetectionIfInterrupted checks.
   */
  var isDetectionComplete by mutableStateOf(true)

  private var selectedVirtualFile: VirtualFile? = null

  /**
   * Job of the most recent onFolderSelected call; each older call compares against it and drops
   * its results once replaced.
   */
  var detectionJob: Job? = null

  private var _sourceProfile by mutableStateOf<SourceMigrationProfile?>(null)

  private var _targetProfile by mutableStateOf<TargetMigrationProfile>(AndroidTargetMigrationProfile)

  var interactivityMode: InteractivityMode by mutableStateOf(InteractivityMode.AUTONOMOUS)
  var validationStrategy: ValidationStrategy by mutableStateOf(ValidationStrategy.JOURNEYS)

  var selectedModel by mutableStateOf<ModelApi?>(null)

  val customInstructionsState = TextFieldState()
  val imageAttachments: SnapshotStateList<ImageAttachment> = mutableStateListOf()
  val userSkillDirectories: SnapshotStateList<UserSkillAttachment> = mutableStateListOf()

  /**
   * The tip shows unless true was persisted under TIP_KEY, which tipDismissed does.
   */
  var isShowingTip by mutableStateOf(!PropertiesComponent.getInstance().getBoolean(TIP_KEY))
    private set

  var sourceProfile : SourceMigrationProfile?
    get() = _sourceProfile
    set(value) {
      // Skips the target recompute when the profile is unchanged.
      if (value == _sourceProfile) {
        return
      }
      _sourceProfile = value

      // Force recompute of target profile if source profile changed
      targetProfile = _targetProfile
    }

  var targetProfile
    get() = _targetProfile
    set(value) {
      val supportedTargets = sourceProfile?.supportedTargetProfiles
      // With supported targets [A, B], setting C gives A. An empty list or no source profile gives
      // AndroidTargetMigrationProfile.
      val effectiveTarget = when {
        supportedTargets != null && supportedTargets.contains(value) -> value
        supportedTargets != null -> supportedTargets.firstOrNull() ?: AndroidTargetMigrationProfile
        else -> AndroidTargetMigrationProfile
      }
      _targetProfile = effectiveTarget
    }

  suspend fun onFolderSelected(virtualFile: VirtualFile) {
    val path = virtualFile.path
    selectedVirtualFile = virtualFile
    selectedPath = path
    sourceProfile = null
    isFolderEmpty = false
    isDetectionComplete = false
    isDetectingProfile = true

    // Cancels the previous selection's detection before this coroutine's job takes ownership.
    detectionJob?.cancel()
    val currentJob = currentCoroutineContext().job
    detectionJob = currentJob

    try {
      val (isEmpty, profile) = withContext(Dispatchers.IO) {
        val detectionResult = detectProfile(virtualFile, path)
        detectionResult.isFolderEmpty to detectionResult.mbPrimaryProfile
      }

      withContext(Dispatchers.Main) {
        // A newer selection may have replaced detectionJob during detection; then these results
        // are discarded.
        if (detectionJob == currentJob) {
          isFolderEmpty = isEmpty
          sourceProfile = profile
          isDetectionComplete = true
        }
      }
    } finally {
      // NonCancellable lets the flag reset even when this job was cancelled, but a newer owner
      // keeps isDetectingProfile true.
      withContext(Dispatchers.Main + NonCancellable) {
        if (detectionJob == currentJob) {
          isDetectingProfile = false
        }
      }
    }
  }

  /**
   * Resumes detection if it was interrupted.
   */
  suspend fun resumeDetectionIfInterrupted() {
    // Falls back to finding selectedPath on the local file system when no VirtualFile is cached,
    // and returns if neither gives a file.
    val virtualFile = selectedVirtualFile ?: selectedPath?.let {
      LocalFileSystem.getInstance().findFileByPath(it)
    } ?: return

    // Re-runs only when a folder was chosen but detection stopped before finishing and set no
    // profile, as after a cancellation.
    if (selectedPath != null && !isDetectionComplete && !isDetectingProfile &&
        sourceProfile == null) {
      onFolderSelected(virtualFile)
    }
  }

  fun tipDismissed() {
    val dismissed = true

    PropertiesComponent.getInstance().setValue(
      TIP_KEY,
      dismissed
    )

    isShowingTip = false
  }

  companion object {
    private const val TIP_KEY = "TIP_DISMISSED_PERSISTENCE_FOR_IMPORT_PROJECT_ENTRY"
  }
}
