/*
 * Puts an inline edit panel into an editor as a block inlay and tears it down again, and supplies
 * the panel's key handling and small UI pieces. Each show makes a fresh coroutine scope and
 * controller for the new panel. close disposes the inlay, cancels that scope and drops the
 * controller, and it is also what the controller calls to close itself.
 */
package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ComponentInlayRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The inline edit manager of an editor, kept in the editor's user data. */
val INLINE_EDIT_MANAGER_KEY: com.intellij.openapi.util.Key<InlineEditInlayManager> = com.intellij.openapi.util.Key.create("sml.inlineEdit.manager")

/** Shows the inline edit panel of [editor] in an inlay below a line; one at a time. */
class InlineEditInlayManager(private val project: Project, private val editor: Editor, private val modelSetManager: () -> ModelSetManager) {
  // The shown panel's inlay, scope and controller are set and cleared together by show and close.
  private var inlay: Inlay<*>? = null
  private var scope: CoroutineScope? = null

  /** The panel's controller while it is shown. */
  var controller: InlineEditController? = null
    private set

  /** Shows a new panel below the line of [offset], in place of one shown before. */
  fun show(offset: Int) {
    close()
    // SupervisorJob keeps one failed child from cancelling the panel's other coroutines, and EDT
    // runs them on the UI thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT).also { scope = it }
    // onUpdate reads inlay only when it is called, so an update before the inlay exists does
    // nothing.
    val controller = InlineEditController(project, editor, modelSetManager, scope, onUpdate = { inlay?.update() }, onClose = ::close)
    this.controller = controller
    // A block inlay at offset, tied to the preceding text and drawn below its line, hosts the
    // Compose panel.
    inlay = editor.inlayModel.addBlockElement(offset, true, false, 0, ComponentInlayRenderer(StudioBotComposePanel { InlineEditPanel(controller) }))
  }

  fun close() {
    // With nothing shown each step does nothing, so close can run more than once. Cancelling the
    // scope stops the panel's coroutines, not a query already handed to the conversations' scope.
    inlay?.let(Disposer::dispose)
    inlay = null
    scope?.cancel()
    scope = null
    controller = null
  }
}

/** Keys of the query box: Enter submits (when [canSubmit]), Shift+Enter breaks the line, Esc stops the request or closes the panel. */
fun Modifier.systemEditorKeyOverride(controller: InlineEditController, canSubmit: () -> Boolean): Modifier =
  onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when {
      // Enter is consumed even when submitting is not allowed, so it never breaks the line;
      // Shift+Enter falls through to the text field.
      event.key == Key.Enter && !event.isShiftPressed -> {
        if (canSubmit()) controller.submitRequest()
        true
      }
      event.key == Key.Escape -> {
        // During a request Escape only stops it and the panel stays open; otherwise it closes the
        // panel.
        if (controller.isGenerating.value) controller.stopAgent(declined = false) else controller.cancel()
        true
      }
      else -> false
    }
  }

/** A plain tooltip of [text] over [content]. */
@Composable
fun StudioPlainTooltip(text: String, content: @Composable () -> Unit) {
  // The tooltip is aligned to the top centre of the component's bounds.
  Tooltip(tooltip = { Text(text) }, tooltipPlacement = TooltipPlacement.ComponentRect(androidx.compose.ui.Alignment.TopCenter, androidx.compose.ui.Alignment.TopCenter), content = content)
}

/** The parts of a panel's title bar. */
object TitleBar {
  @Composable
  fun Close() {
    Icon(AllIconsKeys.Actions.Close, "Close")
  }
}
