/*
 * Shows a Swing dialog that hosts a Compose picker of the account's Cloud projects, and returns
 * the project that was set up. The dialog keeps a GcpProjectSelectionState in a StateFlow, which
 * the Compose panel collects. onEvent turns the screen's events into state updates, a reload
 * through listCloudProjects, or confirm. confirm runs GcpSelectionManager.setupProject and closes
 * with OK only on success. The dialog's coroutine scope runs on the Swing thread and is cancelled
 * when the screen closes it or when showAndGetSelection returns.
 */
package com.android.studio.ml.onboarding.common.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.google.api.client.json.GenericJson
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.postToAiBackend
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Dimension
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * The dialog that picks the Cloud project of a business tier: it lists the account's projects, and
 * Finish sets up the staged one (GcpSelectionManager) before it closes with it.
 */
class GcpProjectSelectionDialog(project: Project?, initialProjectSelection: CloudProject?) : DialogWrapper(project) {
  /**
   * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Swing runs the
   * state updates and doOKAction on the event thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  /**
   * The caller's project starts out staged, so it is already highlighted once the list loads.
   */
  val state = MutableStateFlow(GcpProjectSelectionState(stagedSelection = initialProjectSelection))
  /**
   * Set only after a successful setup; it stays null when the dialog closes any other way.
   */
  var selection: CloudProject? = null
    private set

  init {
    title = "Cloud Project"
    // init() builds the center panel through createCenterPanel; the first list load starts right
    // after that.
    init()
    onEvent(GcpProjectSelectionEvent.OnRefreshClicked)
  }

  override fun createCenterPanel(): JComponent =
    StudioBotComposePanel {
      val current by state.collectAsState()
      GcpProjectSelectionScreen(current, canSkip = false, onEvent = ::onEvent, onClose = { close() })
    }.apply { preferredSize = Dimension(760, 480) }

  fun onEvent(event: GcpProjectSelectionEvent) {
    when (event) {
      is GcpProjectSelectionEvent.OnProjectSelected -> state.update { it.copy(stagedSelection = event.project, error = null) }
      // Each refresh clears the error and shows the spinner. A failure is caught and leaves an
      // empty list, with the exception's message as the error.
      GcpProjectSelectionEvent.OnRefreshClicked -> scope.launch {
        state.update { it.copy(isLoading = true, error = null) }
        val projects = runCatching { listCloudProjects() }
        state.update { it.copy(isLoading = false, projects = projects.getOrDefault(emptyList()), error = projects.exceptionOrNull()?.message) }
      }
      GcpProjectSelectionEvent.OnProjectConfirmed -> confirm()
    }
  }

  private fun confirm() {
    // Without a staged project or an authorized user, confirming does nothing and shows no error.
    val staged = state.value.stagedSelection ?: return
    val user = Authenticator.current().authenticationState.value as? Authenticator.AuthState.Authorized ?: return
    scope.launch {
      state.update { it.copy(isActivating = true, error = null) }
      val result = GcpSelectionManager.getInstance().setupProject(user, staged)
      // A Failure puts its message in the error; any other result leaves the error null.
      state.update { it.copy(isActivating = false, error = (result as? GcpSelectionManager.SetupResult.Failure)?.errorMessage) }
      // Only a successful setup records the selection and closes the dialog, so this is the only
      // way showAndGetSelection returns a project.
      if (result is GcpSelectionManager.SetupResult.Success) {
        selection = staged
        doOKAction()
      }
    }
  }

  /**
   * Cancels any load or setup still running, then closes with OK without changing selection.
   */
  private fun close() {
    scope.cancel()
    doOKAction()
  }

  companion object {
    /** Shows the dialog; the project set up in it, or null when none was. */
    fun showAndGetSelection(project: Project?, setGenaiApiCustomScope: Boolean, initialProjectSelection: CloudProject?): CloudProject? {
      val dialog = GcpProjectSelectionDialog(project, initialProjectSelection)
      dialog.showAndGet()
      dialog.scope.cancel()
      return dialog.selection
    }
  }
}

/** The Cloud projects of the signed-in account. */
suspend fun listCloudProjects(): List<CloudProject> {
  // Posts an empty JSON body to the list endpoint and reads the response as generic JSON.
  val response = postToAiBackend("/v1/projects:list", GenericJson()).parseAs(GenericJson::class.java)
  @Suppress("UNCHECKED_CAST")
  val projects = response["projects"] as? List<Map<String, Any?>> ?: emptyList()
  // name becomes the display name, falling back to empty when it is absent; projectId becomes the
  // ID shown in the table.
  return projects.map { CloudProject(it["name"] as? String ?: "", it["projectId"] as String) }
}

/** The picker's layout and text styles. */
object DialogTheme {
  /**
   * Fixed spacing in dp and text sizes in sp, shared by the picker's layout.
   */
  val horizontalInset = 20.dp
  val spacingHeaderVertical = 14.dp
  val spacingBodyTop = 16.dp
  val spacingBodyBottom = 12.dp
  val spacingFooterVertical = 12.dp
  val headerTextSize = 18.sp
  val logoSize = 24.dp

  val titleTextStyle: TextStyle
    /**
     * Read during composition because the base style comes from the current Jewel theme; titles
     * use 14sp semibold.
     */
    @Composable get() = JewelTheme.defaultTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

  val descriptionTextStyle: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle
}
