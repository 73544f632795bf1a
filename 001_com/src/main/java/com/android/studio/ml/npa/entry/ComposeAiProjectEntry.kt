/*
 * Builds the Compose UI for the AI entry of the new-project panel: its list cell and a right panel
 * that shows either a not-ready page or a prompt input area. AiRightPanel picks the page from
 * AiRightPanelState, and toNotReadyState turns a user session state into one of the not-ready
 * variants. Sign-in, attachment, model-picker, tip and banner actions leave through a single
 * onEvent callback as AiRightPanelEvent values. Prompt chips, pasted content and dropped content
 * instead write straight into the shared AiProjectEntryModel's text field state and image
 * attachment list. Paste and drop both use canDropOrPaste to accept data and handleTransferable to
 * consume it, trying files, then images, then text.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.android.studio.ml.bot.isPasteShortcutPressed
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.tools.idea.npw.project.CssGradientBrush
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.android.studio.ml.bot.ui.compose.timeline.DragAndDropOverlay
import com.google.studiobot.ui.querybox.TextAreaImageAttachments
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ui.ImageUtil
import icons.SmlIconsCompose
import icons.StudioIconsCompose
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.theme.inlineBannerStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * List cell for this entry in the new project panel
 *
 * @param isSelected true if this cell is currently selected in the new project panel.
 * @param isFocused true if this cell is currently focused.
 */
@Composable
fun AiListCell(isSelected: Boolean, isFocused: Boolean) {
  // Stacks the shared list cell above a horizontal divider, so this entry is followed by a rule in
  // the list.
  Column {
    ProjectEntryListCell(
      "Create with AI…",
      StudioIconsCompose.StudioBot.GenericAiAction,
      isSelected,
      isFocused,
    )

    // The width is applied before the padding, so the drawn rule is 260 - 2 x 20 = 220 dp long,
    // and the divider takes 8 + 3 + 8 = 19 dp of height.
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.width(260.dp).padding(horizontal = 20.dp, vertical = 8.dp),
      thickness = 3.dp,
    )
  }
}

/**
 * Maps a session that is not usable yet to a not-ready panel state: an Incomplete session is split
 * by its reason into SignedOut or OnboardingRequired, and a Resolving session becomes Loading.
 */
fun GeminiUserSessionState.toNotReadyState(): AiRightPanelState.NotReady =
  when (this) {
    is GeminiUserSessionState.Incomplete ->
      when (reason) {
        is GeminiUserSessionState.IncompleteReason.Unauthorized -> AiRightPanelState.SignedOut
        is GeminiUserSessionState.IncompleteReason.OnboardingIncomplete ->
          AiRightPanelState.OnboardingRequired
      }
    is GeminiUserSessionState.Resolving -> AiRightPanelState.Loading
    // Complete is not expected here; treated as still loading.
    is GeminiUserSessionState.Complete -> AiRightPanelState.Loading
  }

/**
 * Top-level right panel. Ready states get the prompt UI centered in the full panel, and every
 * NotReady state is delegated to NpaNotReadyPanel together with the onboarding flag.
 */
@Composable
fun AiRightPanel(
  state: AiRightPanelState,
  isOnboardingEnabled: Boolean,
  onEvent: (AiRightPanelEvent) -> Unit,
  coroutineScope: CoroutineScope,
) {
  when (state) {
    is AiRightPanelState.Ready -> {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        NewProjectWizardWithGemini(state, coroutineScope, onEvent)
      }
    }
    is AiRightPanelState.NotReady ->
      NpaNotReadyPanel(
        state = state,
        isOnboardingEnabled = isOnboardingEnabled,
        onEvent = onEvent,
      )
  }
}

/**
 * Chooses the page for a not-ready state. The onboarding flag decides whether the newer onboarding
 * and sign-in pages are used or the legacy login page.
 */
@Composable
fun NpaNotReadyPanel(
  state: AiRightPanelState.NotReady,
  isOnboardingEnabled: Boolean,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // Branch order matters: Loading is tested first, so the spinner shows whatever the onboarding
    // flag is. For example, with onboarding disabled, Loading still gives the spinner, while
    // SignedOut reaches the else branch.
    when {
      state is AiRightPanelState.Loading -> {
        CircularProgressIndicator(Modifier.testTag("NpaLoadingPage"))
      }
      isOnboardingEnabled && state is AiRightPanelState.OnboardingRequired -> {
        OnboardingRequiredPage(onEvent = onEvent)
      }
      isOnboardingEnabled && state is AiRightPanelState.SignedOut -> {
        LoginPageV2(onEvent = onEvent)
      }
      // Without onboarding, every other not-ready state falls back to the legacy login page
      else -> LoginPage()
    }
  }
}

// The login page composable, which lays out the sign-in title, its text,
// the sign-in button and the learn-more link.
@Composable
private fun LoginPageV2(onEvent: (AiRightPanelEvent) -> Unit) {
  // A fixed 400 dp column keeps the centered title, body text, button and link the same width
  // however large the panel is.
  Column(
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.geminiLogin"),
  ) {
    TextWithGradient(
      text = message("studio.gemini.npw.entry.sign.in.title"),
      modifier = Modifier.padding(bottom = 12.dp),
    )
    // The body text uses the theme's info text color at 13 sp on 18 sp lines, merged over the
    // default style so other defaults such as the font family carry through.
    val combinedStyle =
      JewelTheme.defaultTextStyle.merge(
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        lineHeight = 18.sp,
      )

    Text(
      message("studio.gemini.npw.entry.sign.in.content"),
      modifier = Modifier.padding(top = 0.dp, bottom = 24.dp, start = 16.dp, end = 16.dp),
      style = combinedStyle,
      textAlign = TextAlign.Center,
    )
    // The sign-in button does not start sign-in itself; it only emits SignIn so the owner of
    // onEvent can run the flow.
    DefaultButton({ onEvent(AiRightPanelEvent.SignIn) }, modifier = Modifier.padding(bottom = 12.dp)) {
      TextWithGradient(Modifier, message("studio.gemini.npw.entry.signInText"))
    }
    // Link color is read from the current Jewel link style, so the link matches other links in the
    // theme.
    val linkStyles = TextLinkStyles(SpanStyle(color = LocalLinkStyle.current.colors.content))
    // The listener is remembered so the same instance is reused across recompositions; clicking
    // opens the external browser directly, without going through onEvent.
    val linkListener = remember { LinkInteractionListener { BrowserUtil.browse("https://d.android.com/r/studio-ui/gemini/new-project") } }
    val link =
      buildAnnotatedString {
        withLink(LinkAnnotation.Clickable("other-providers", styles = linkStyles, linkInteractionListener = linkListener)) {
          append(message("studio.gemini.npw.entry.learn.more.other.providers"))
        }
      }
    // The link text is drawn at 12 sp, one step smaller than the 13 sp body text above it.
    Text(link, style = JewelTheme.defaultTextStyle.merge(fontSize = 12.sp))
  }
}

/**
 * Shared target for the outlined buttons on the onboarding-required page and on the legacy login
 * page.
 */
private const val USAGE_LINK_URL = "https://d.android.com/r/studio-ui/gemini/new-project"

/**
 * Right panel page shown when additional onboarding is required, with a button that asks to open
 * the getting-started link.
 */
@Composable
private fun OnboardingRequiredPage(onEvent: (AiRightPanelEvent) -> Unit) {
  // Unlike LoginPageV2, this column is top-aligned, and its button routes the link through onEvent
  // as OpenUrl rather than opening the browser itself.
  Column(
    modifier =
      Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.onboardingRequired"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.additional.onboarding.title"),
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.additional.onboarding.content"),
      modifier = Modifier.padding(bottom = 20.dp),
    )
    // The outlined button's look is supplied by OutlineButtonContent, with 2 dp of padding around
    // it.
    OutlinedButton(
      onClick = { onEvent(AiRightPanelEvent.OpenUrl(USAGE_LINK_URL)) },
      content = { OutlineButtonContent(modifier = Modifier.padding(2.dp)) },
    )
  }
}

/**
 * Right panel page shown when the user is not signed in, with a button that opens the
 * getting-started link in the browser.
 */
@Composable
private fun LoginPage() {
  // Legacy page used whenever onboarding is disabled and the state is not Loading. It takes no
  // onEvent and opens the shared link in the browser directly.
  Column(
    modifier = Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.geminiLogin"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.title"),
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.content"),
      modifier = Modifier.padding(bottom = 20.dp),
    )
    OutlinedButton(
      onClick = { BrowserUtil.browse(USAGE_LINK_URL) },
      content = { OutlineButtonContent(modifier = Modifier.padding(2.dp)) },
    )
  }
}

/**
 * Ready layout, from top to bottom: title, input area, an optional privacy banner, example prompt
 * chips and an optional tip banner, all centered in one column.
 */
@Composable
private fun NewProjectWizardWithGemini(
  state: AiRightPanelState.Ready,
  coroutineScope: CoroutineScope,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  // The same model instance feeds the input area and the prompt chips, so a clicked chip edits the
  // text shown in the text area.
  val uiModel = state.uiModel
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Title(modifier = Modifier.padding(bottom = 24.dp))
    InputArea(
      modifier = Modifier.padding(bottom = 16.dp),
      uiModel = uiModel,
      modelPickerUiState = state.modelPickerUiState,
      coroutineScope = coroutineScope,
      onEvent = onEvent,
    )
    // The banner text is picked by the enterprise flag inside the privacy banner context; the
    // banner appears only when that context says it should.
    if (state.privacyBannerContext.shouldShow) {
      val bannerText =
        if (state.privacyBannerContext.isEnterprise) {
          StudioGeminiBundle.message(
            "studio.gemini.npa.onboarding.privacy.banner.enterprise.text"
          )
        } else {
          StudioGeminiBundle.message(
            "studio.gemini.npa.onboarding.privacy.banner.consumer.text"
          )
        }
      PrivacyBanner(
        markdown = bannerText,
        onEvent = onEvent,
        modifier = Modifier.width(450.dp).padding(bottom = 16.dp),
      )
    }
    // Prompt chips write into the model's text field directly instead of emitting an event.
    PromptButtons(modifier = Modifier.padding(bottom = 16.dp)) { promptData ->
      handlePromptClicked(uiModel = uiModel, promptData = promptData)
    }
    // The tip is shown only when the model wants it, the provider is not the one flagged by
    // isModelProviderAiStudio, and no privacy banner is showing. This means the privacy and tip
    // banners never appear together.
    if (uiModel.isShowingTip && !state.isModelProviderAiStudio && !state.privacyBannerContext.shouldShow) {
      TipsAndTricksBanner(onCloseTip = { onEvent(AiRightPanelEvent.CloseTip) })
    }
  }
}

/**
 * Information-styled inline banner. Its dismiss icon and any links inside its markdown are all
 * reported through onEvent.
 */
@Composable
private fun PrivacyBanner(
  markdown: String,
  onEvent: (AiRightPanelEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The test tag sits on the banner root, while privacyBannerContent tags the markdown separately,
  // so tests can find either one.
  InlineInformationBanner(
    modifier = modifier.testTag("chat.onboarding.privacyBanner.root"),
    actionIcons = { handlePrivacyBannerAction(onEvent = onEvent) },
    style = JewelTheme.inlineBannerStyle.information,
  ) {
    privacyBannerContent(markdown = markdown, onEvent = onEvent)
  }
}

/**
 * Column holding the gradient title and a smaller 13 sp, weight-500 subtitle in the info text
 * color.
 */
@Composable
private fun Title(modifier: Modifier = Modifier) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Gradient-filled title
    TextWithGradient(
      modifier = Modifier.padding(bottom = 8.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.title")
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.subtitle"),
      style = JewelTheme.defaultTextStyle.merge(
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        fontWeight = FontWeight(500),
        lineHeight = 16.sp,
      )
    )
  }
}

/**
 * Draws text with a gradient brush. The brush is rebuilt only when the theme switches between dark
 * and light, and it then picks the matching three-color list.
 */
@Composable
private fun TextWithGradient(
  modifier: Modifier = Modifier,
  text: String,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  val isDark = JewelTheme.isDark
  // The colors and the stops list are matched by position, so both lists must keep the same length
  // of three.
  val brush = remember(isDark) { 
    CssGradientBrush(
      angle = -16.0,
      colorStops = if (isDark) darkColors else lightColors, stops = stops, radialShape = 4.0f)
  }
  // The merge fixes the size at 24 sp, medium weight and -1 sp letter spacing over any given
  // textStyle. Copying the brush in afterwards makes the gradient paint the glyphs.
  Text(
    text = text,
    modifier = modifier,
    style = textStyle.merge(
      fontSize = 24.sp,
      fontWeight = FontWeight.Medium,
      letterSpacing = (-1).sp
    ).copy(brush = brush),
  )
}

/**
 * Gradient colors for the dark theme, matched by position to stops.
 */
private val darkColors = listOf(
  Color(0xFF4285F4),
  Color(0xFF996BAF),
  Color(0xFFD96570)
)

private val lightColors = listOf(
  Color(0xFF4285F4),
  Color(0xFF710ECB),
  Color(0xFFD46A73)
)

/**
 * Stop positions along the gradient, matched by position to the color lists above.
 */
private val stops = listOf(0.0f, 0.632f, 1.0f)

/**
 * A transferable is accepted if it offers any of three flavors: plain string, image or file list.
 * Paste handling and drop handling both use this check, so both accept the same data.
 */
fun canDropOrPaste(transferable: Transferable): Boolean {
  return transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
         transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
         transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
}

/**
 * Handle files, images, or strings from a Transferable (pasted or dropped)
 */
internal fun handleTransferable(
  transferable: Transferable,
  uiModel: AiProjectEntryModel,
): Boolean {
  // Tries the flavors in a fixed priority, files first, then an in-memory image, then text, and
  // stops at the first one that succeeds. The result tells the caller whether anything was
  // consumed. For example, a transferable that offers both a file list and a string produces
  // attachments and never inserts the string.
  var handled = false

  // Handle file paths
  if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    // Failures while reading a flavor are caught and ignored, so the next flavor is still tried.
    try {
      @Suppress("UNCHECKED_CAST")
      val files =
        transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
      // Files are kept only if their lowercased extension is in the supported image set, so
      // "PHOTO.PNG" is matched the same way as "photo.png"; all other files are ignored.
      val imageFiles =
        files?.filter {
          it.extension.lowercase() in SupportedImageTypes.extensions
        }
      // Once at least one supported image file is present, the drop counts as handled, even when
      // every file is rejected as too large. In that case the image and text flavors are not
      // tried.
      if (!imageFiles.isNullOrEmpty()) {
        imageFiles.forEach { file ->
          val virtualFile =
            LocalFileSystem.getInstance().findFileByIoFile(file)
          // The size limit can be checked only for files the local file system can resolve; a file
          // that does not resolve is attached without a size check.
          if (virtualFile != null && virtualFile.isTooLargeForAttachment()) {
            showAttachmentTooLargeError(null)
          } else {
            uiModel.imageAttachments.add(ImageFileAttachment(file, file.absolutePath))
          }
        }
        handled = true
      }
    } catch (e: Exception) {}
  }

  // Handle images
  if (!handled && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
    // Reached only when no image files were taken. The image is turned into a buffered image and
    // then into a blob that holds the bytes and a MIME type for an in-memory attachment.
    try {
      val image = transferable.getTransferData(DataFlavor.imageFlavor) as? Image
          val blob =
            image?.let { ImageUtil.toBufferedImage(it) }?.toBlob()
      // A null image or a failed conversion leaves handled false, so a string flavor can still be
      // tried.
      if (blob != null) {
        uiModel.imageAttachments.add(InMemoryImageAttachment(blob.data, blob.mimeType))
        handled = true
      }
    } catch (e: Exception) {}
  }

  // Handle text
  if (!handled && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
    // Text is the last resort and is used only when neither files nor an image were taken.
    try {
      val text =
        transferable.getTransferData(DataFlavor.stringFlavor) as? String
      // Null or whitespace-only text is skipped and leaves the result false, so a paste of blank
      // text falls through to the text area's own handling.
      if (!text.isNullOrBlank()) {
        // The text is inserted at the end of the current selection without replacing the selected
        // text: with "abc" and a selection from 1 to 2, inserting "X" gives "abXc".
        uiModel.textFieldState.edit { insert(selection.end, text) }
        handled = true
      }
    } catch (e: Exception) {}
  }

  // A false result lets a paste key event go on to the text area.
  return handled
}

/**
 * Bordered 450 dp input column holding the text area, image chips and actions row, with a
 * drag-and-drop overlay stacked on top in the same Box.
 */
@Composable
private fun InputArea(
  modifier: Modifier = Modifier,
  uiModel: AiProjectEntryModel,
  modelPickerUiState: ModelPickerUiState,
  coroutineScope: CoroutineScope,
  onEvent: (AiRightPanelEvent) -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  // Preview key handler: when the paste shortcut is pressed and the clipboard holds an accepted
  // flavor, handleTransferable runs and its result decides whether the key event is consumed. A
  // true result stops the text area from pasting the same content again.
  val pasteHandler = remember(uiModel) {
    { keyEvent: KeyEvent ->
      if (isPasteShortcutPressed(keyEvent)) {
        // Clipboard contents the entry can accept are handled here instead of by the text area.
        val transferable = CopyPasteManager.getInstance().contents
        // A null or unsupported clipboard returns false, leaving the paste to the text area.
        if (transferable != null && canDropOrPaste(transferable)) {
          handleTransferable(transferable, uiModel)
        }
        else false
      }
      else false
    }
  }
  // The drop target and dismiss handler are remembered per model and per callback, so they are
  // rebuilt only when those change.
  val onDropHandler = remember(uiModel) { AiProjectEntryDragAndDropTarget(uiModel) }
  // Dismissing an image chip only emits RemoveImage with its id; the list itself is not changed
  // here.
  val imageAttachmentDismissHandler = remember(onEvent) { { id: String -> onRemoveImage(onEvent, id) } }

  // Children of the Box are drawn in order, so the overlay added last covers the input column.
  Box {
    Column(
      modifier = modifier
        .width(450.dp)
        .border(1.dp, JewelTheme.Companion.textAreaStyle.colors.border, shape)
        .background(JewelTheme.Companion.textAreaStyle.colors.background, shape)
        .padding(4.dp)
        .onPreviewKeyEvent(pasteHandler)
        .dragAndDropTarget(
          shouldStartDragAndDrop = { isDroppable(it) },
          target = onDropHandler
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The text area is undecorated because the surrounding column already draws the border and
      // the background.
      TextArea(
        uiModel.textFieldState,
        modifier = Modifier
          .size(width = 450.dp, height = 118.dp)
          .testTag("ChooseAndroidProjectStep.rightPanel.geminiTextArea"),
        placeholder = { Text("Describe the app you want to create") },
        undecorated = true
      )

      // Chips are built from the model's attachment list, which paste, drop and the attach action
      // all add to.
      TextAreaImageAttachments(
        attachments = uiModel.imageAttachments,
        onAttachmentDismissed = imageAttachmentDismissHandler,
      )

      ActionsRow(modelPickerUiState, onEvent)
    }

    // matchParentSize makes the overlay cover exactly the input column; whether it shows is
    // controlled by the model's isShowingDragAndDropUI flag.
    DragAndDropOverlay(
      visible = uiModel.isShowingDragAndDropUI,
      modifier = Modifier.matchParentSize()
    )
  }
}

/**
 * The attach button sits at the start of the row and the model picker at the end. Model-picker
 * events are wrapped into panel events.
 */
@Composable
private fun ActionsRow(modelPickerUiState: ModelPickerUiState, onEvent: (AiRightPanelEvent) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        ActionButton(onClick = remember(onEvent) {{ onEvent(AiRightPanelEvent.AttachImage) }}) {
            Icon(key = AllIconsKeys.General.Add, contentDescription = "Attach")
        }
        // The weighted spacer takes up all the remaining width, which pushes the model picker to
        // the right edge.
        Spacer(modifier = Modifier.weight(1.0f))

        // The lambda is remembered per onEvent, so the picker gets the same callback across
        // recompositions.
        ModelPicker(modelPickerUiState, null, onEvent = remember(onEvent) {{ event -> onModelPickerEvent(onEvent, event) }})
    }
}


/**
 * Lays the example prompts out as chips in a 450 dp flow row, wrapping lines with 8 dp gaps and
 * centering each line.
 */
@Composable
private fun PromptButtons(
    modifier: Modifier = Modifier,
    onPromptClicked: (PromptData) -> Unit,
) {
    // The example list is read once and kept for as long as this composable stays in the
    // composition.
    val prompts = remember { npaExamplePrompts }

    FlowRow(
        modifier = modifier.width(450.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        PromptButtonsContent(prompts, onPromptClicked)
    }
}

/**
 * A single example chip. Its click handler is remembered per prompt and per callback, so clicking
 * passes that chip's own prompt data.
 */
@Composable
private fun PromptButton(
    prompt: PromptData,
    onPromptClicked: (PromptData) -> Unit,
) {
    // Every chip shares the custom style, which keeps the entry screen's colors in all enabled
    // states.
    Chip(
        style = rememberChipStyle(),
        onClick = remember(prompt, onPromptClicked) {{ onPromptClicked(prompt) }}
    ) {
        PromptButtonText(prompt)
    }
}

/**
 * Tips-and-tricks banner: a bordered box with a banana emoji, a message with a clickable
 * "Learn more" link, and a button that closes the tip.
 */
@Composable
fun TipsAndTricksBanner(
  modifier: Modifier = Modifier,
  onCloseTip: () -> Unit,
) {
  // Background and border colors come from the entry's color set; the same 8 dp rounded shape is
  // used for both.
  val tipBackground = AIProjectEntryColors.infoBackground
  val tipBorder = AIProjectEntryColors.infoBorder

  // Fixed at 450 dp to line up with the input area and the prompt chips above it.
  Box(
    modifier =
      modifier
        .width(450.dp)
        .background(tipBackground, RoundedCornerShape(8.dp))
        .border(1.dp, tipBorder, RoundedCornerShape(8.dp))
        .padding(12.dp)
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        text = "🍌",
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.defaultTextStyle.merge(fontSize = 20.sp),
      )
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = StudioGeminiBundle.message("studio.gemini.npw.entry.model.key.tip.content"),
          modifier = Modifier.padding(bottom = 8.dp),
        )

        // The link's listener is remembered so the click handler stays stable across
        // recompositions; clicking opens the browser directly rather than emitting an event.
        val learnMore = buildAnnotatedString {
          withLink(
            LinkAnnotation.Clickable(
              "add-api-key",
              TextLinkStyles(SpanStyle(color = LocalLinkStyle.current.colors.content)),
              remember {
                LinkInteractionListener {
                  val uri = "https://d.android.com/r/studio-ui/gemini/add-api-key"
                  BrowserUtil.browse(uri)
                }
              },
            )
          ) {
            append("Learn more")
          }
        }
        Text(learnMore)
      }
      // Closing only calls onCloseTip; hiding the banner depends on the caller changing
      // isShowingTip.
      IconButton(
        onClick = onCloseTip,
        modifier = Modifier.padding(start = 8.dp),
      ) {
        Icon("icons/close_small.svg", "Close Tip")
      }
    }
  }
}

// Chip style built once from the theme default, using the entry screen's background and border
// colors for every state except the disabled ones.
@Suppress("DEPRECATION")
@Composable
private fun rememberChipStyle(): ChipStyle {
  // Enabled states of every kind (normal, focused, pressed, hovered and selected) get the entry
  // colors for background and border, while disabled states and all content colors come from the
  // theme default.
  val default = JewelTheme.chipStyle
  val backgroundColor = SolidColor(AIProjectEntryColors.chipBackground)
  val borderColor = AIProjectEntryColors.chipBorder
  // With no keys, remember builds the style on first composition and then reuses it, so the theme
  // and entry colors are read only once.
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

/**
 * Adds the prompt text at the end of the current selection without removing the selected text, as
 * handleTransferable does for text.
 */
@Suppress("DEPRECATION_ERROR")
private fun handlePromptClicked(uiModel: AiProjectEntryModel, promptData: PromptData) {
  val textFieldState = uiModel.textFieldState
  val textToInsert = promptData.prompt
  textFieldState.edit {
    val currentSelection = selection
    insert(currentSelection.end, textToInsert)
  }
}

/**
 * Adds one dismiss icon to the banner, and clicking it emits PrivacyBannerDismissed.
 */
private fun BannerIconActionScope.handlePrivacyBannerAction(onEvent: (AiRightPanelEvent) -> Unit) {
  iconAction(
    SmlIconsCompose.dismiss,
    StudioGeminiBundle.message("studio.gemini.banner.dismiss"),
  ) {
    onEvent(AiRightPanelEvent.PrivacyBannerDismissed)
  }
}

/**
 * Renders the banner markdown, sending every link click through onEvent as OpenUrl instead of
 * opening it here.
 */
@Composable
private fun privacyBannerContent(markdown: String, onEvent: (AiRightPanelEvent) -> Unit) {
  Markdown(
    markdown = markdown,
    modifier = Modifier.testTag("chat.onboarding.privacyBanner.markdown"),
    onUrlClick = { onEvent(AiRightPanelEvent.OpenUrl(it)) },
  )
}

/**
 * Used as the drag start check, so drags that offer none of the three accepted flavors are refused
 * from the start.
 */
private fun isDroppable(event: DragAndDropEvent): Boolean {
  return canDropOrPaste(event.awtTransferable)
}

/**
 * Adapter that turns a chip id into a RemoveImage event.
 */
private fun onRemoveImage(onEvent: (AiRightPanelEvent) -> Unit, id: String) {
  onEvent(AiRightPanelEvent.RemoveImage(id))
}

/**
 * Wraps each model-picker event into a panel event, so one onEvent callback handles every action
 * from this panel.
 */
private fun onModelPickerEvent(
  onEvent: (AiRightPanelEvent) -> Unit,
  modelPickerEvent: ModelPickerEvent,
) {
  onEvent(AiRightPanelEvent.ModelPicker(modelPickerEvent))
}

/**
 * Emits one PromptButton per prompt, in list order, inside the flow row.
 */
@Composable
private fun FlowRowScope.PromptButtonsContent(
  prompts: List<PromptData>,
  onPromptClicked: (PromptData) -> Unit,
) {
  prompts.forEach { prompt -> PromptButton(prompt = prompt, onPromptClicked = onPromptClicked) }
}

/**
 * Shows only the prompt title at 13 sp; the full prompt text is inserted only when the chip is
 * clicked.
 */
@Composable
private fun PromptButtonText(prompt: PromptData) {
  Text(prompt.title, fontSize = 13.sp)
}
