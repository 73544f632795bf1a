package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Text

// State helpers, composable lambdas and event handlers used by the entry's list and details views.
class ImportProjectEntry(
    private val uiModel: ImportProjectEntryModel = ImportProjectEntryModel(),
) : ChooseAndroidProjectEntry {

    internal fun setPreviousAttachmentCount(previousAttachmentCount: MutableIntState, count: Int) {
        previousAttachmentCount.intValue = count
    }

    private fun isAttachMenuExpanded(isExpanded: MutableState<Boolean>): Boolean = isExpanded.value

    private fun setAttachMenuExpanded(isExpanded: MutableState<Boolean>, expanded: Boolean) {
        isExpanded.value = expanded
    }

    /**
     * This runs when the effect leaves composition or its keys change, so the model is disposed
     * once per effect.
     */
    private fun DisposableEffectScope.disposeDetails(): DisposableEffectResult = onDispose { uiModel.dispose() }

    // Sign-in runs on the EDT with the caller's modality; URLs open in the system browser.
    private fun handleAiRightPanelEvent(scope: CoroutineScope, event: AiRightPanelEvent) {
        // Other events are ignored.
        when (event) {
            is AiRightPanelEvent.SignIn -> {
                // The modality is read here, on the calling thread, so the EDT dispatch honours
                // the dialog that raised the event instead of whatever modality is current when
                // the coroutine starts.
                val state = ModalityState.current()
                scope.launch(Dispatchers.EDT + state.asContextElement()) { uiModel.signIn() }
            }
            is AiRightPanelEvent.OpenUrl -> BrowserUtil.browse(event.url)
            else -> {}
        }
    }

    @Composable
    private fun PathTooltipText(path: String) {
        Text(path)
    }

    // Single-line path that records whether it had to be truncated.
    @Composable
    private fun PathText(path: String, hasVisualOverflow: MutableState<Boolean>) {
        Text(
            path,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            onTextLayout = { layout: TextLayoutResult -> hasVisualOverflow.value = layout.hasVisualOverflow },
        )
    }

    private fun acceptsDrop(event: DragAndDropEvent): Boolean = canDropOrPaste(event.awtTransferable)

    private fun removeImageAttachment(id: String) {
        // This drops every attachment with this id; an unknown id leaves the list unchanged.
        uiModel.imageAttachments.removeAll { attachment: ImageAttachment -> attachment.id == id }
    }

    private fun removeUserSkillDirectory(index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        uiModel.userSkillDirectories.removeAt(index)
    }

    private fun fileName(file: File): CharSequence = file.name

    private fun handleModelPickerEvent(modelPickerController: ModelPickerController, event: ModelPickerEvent) {
        modelPickerController.handleEvent(event)
    }
}
