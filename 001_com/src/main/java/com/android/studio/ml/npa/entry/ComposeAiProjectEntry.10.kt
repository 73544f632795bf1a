package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.android.studio.ml.StudioGeminiBundle
import com.google.studiobot.ui.ModelPickerEvent
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.theme.chipStyle

// Chip style built once from the theme default, using the entry screen's background and border
// colors for every state except the disabled ones.
@Suppress("DEPRECATION")
@Composable
private fun rememberChipStyle(): ChipStyle {
  // The theme default supplies the metrics and every content color, plus the disabled background
  // and border colors, so disabled chips keep the theme look.
  val default = JewelTheme.chipStyle
  val backgroundColor = SolidColor(AIProjectEntryColors.chipBackground)
  val borderColor = AIProjectEntryColors.chipBorder
  // The remember block has no keys, so the style is built once per composition with the colors
  // read on first composition; a theme or color change after that is not picked up until the
  // composable leaves and re-enters composition.
  return remember {
    ChipStyle(
      colors =
        ChipColors(
          background = backgroundColor,
          backgroundDisabled = default.colors.backgroundDisabled,
          backgroundFocused = backgroundColor,
          backgroundPressed = backgroundColor,
          backgroundHovered = backgroundColor,
          backgroundSelected = backgroundColor,
          backgroundSelectedDisabled = default.colors.backgroundSelectedDisabled,
          backgroundSelectedPressed = backgroundColor,
          backgroundSelectedFocused = backgroundColor,
          backgroundSelectedHovered = backgroundColor,
          content = default.colors.content,
          contentDisabled = default.colors.contentDisabled,
          contentFocused = default.colors.contentFocused,
          contentPressed = default.colors.contentPressed,
          contentHovered = default.colors.contentHovered,
          contentSelected = default.colors.contentSelected,
          contentSelectedDisabled = default.colors.contentSelectedDisabled,
          contentSelectedPressed = default.colors.contentSelectedPressed,
          contentSelectedFocused = default.colors.contentSelectedFocused,
          contentSelectedHovered = default.colors.contentSelectedHovered,
          border = borderColor,
          borderDisabled = default.colors.borderDisabled,
          borderFocused = borderColor,
          borderPressed = borderColor,
          borderHovered = borderColor,
          borderSelected = borderColor,
          borderSelectedDisabled = default.colors.borderSelectedDisabled,
          borderSelectedPressed = borderColor,
          borderSelectedFocused = borderColor,
          borderSelectedHovered = borderColor,
        ),
      default.metrics,
    )
  }
}

@Suppress("DEPRECATION_ERROR")
private fun insertPrompt(uiModel: AiProjectEntryModel, promptData: PromptData) {
  val textFieldState = uiModel.textFieldState
  val textToInsert = promptData.prompt
  // Inserting at the selection end rather than replacing the selection keeps any selected text and
  // places the prompt after it; with a collapsed cursor both ends are equal, so the prompt goes in
  // at the cursor.
  textFieldState.edit {
    val currentSelection = selection
    insert(currentSelection.end, textToInsert)
  }
}

private fun BannerIconActionScope.privacyBannerDismiss(onEvent: (AiRightPanelEvent) -> Unit) {
  // Clicking the dismiss icon only emits PrivacyBannerDismissed; hiding the banner is left to
  // whoever handles the event.
  iconAction(
    SmlIconsCompose.dismiss,
    StudioGeminiBundle.message("studio.gemini.banner.dismiss"),
  ) {
    onEvent(AiRightPanelEvent.PrivacyBannerDismissed)
  }
}

@Composable
private fun PrivacyBannerMarkdown(markdown: String, onEvent: (AiRightPanelEvent) -> Unit) {
  // Links in the banner are not opened here; each URL is passed on as an OpenUrl event.
  Markdown(
    markdown = markdown,
    modifier = Modifier.testTag("chat.onboarding.privacyBanner.markdown"),
    onUrlClick = { onEvent(AiRightPanelEvent.OpenUrl(it)) },
  )
}

/**
 * The same check used for paste decides whether a drag is accepted, so dropping and pasting allow
 * the same content.
 */
private fun isDroppable(event: DragAndDropEvent): Boolean {
  return canDropOrPaste(event.awtTransferable)
}

private fun onRemoveImage(onEvent: (AiRightPanelEvent) -> Unit, id: String) {
  onEvent(AiRightPanelEvent.RemoveImage(id))
}

private fun onModelPickerEvent(
  onEvent: (AiRightPanelEvent) -> Unit,
  modelPickerEvent: ModelPickerEvent,
) {
  onEvent(AiRightPanelEvent.ModelPicker(modelPickerEvent))
}

@Composable
private fun FlowRowScope.PromptButtonsContent(
  prompts: List<PromptData>,
  onPromptClicked: (PromptData) -> Unit,
) {
  // One button per prompt in list order; an empty list renders nothing.
  prompts.forEach { prompt -> PromptButton(prompt = prompt, onPromptClicked = onPromptClicked) }
}

@Composable
private fun PromptButtonText(prompt: PromptData) {
  Text(prompt.title, fontSize = 13.sp)
}
