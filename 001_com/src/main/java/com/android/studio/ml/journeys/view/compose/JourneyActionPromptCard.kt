package com.android.studio.ml.journeys.view.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.composableutils.ShowOrHideComponentWithSpace
import com.android.studio.ml.journeys.view.composableutils.TextLayoutResultProvider
import com.android.studio.ml.journeys.view.composableutils.insetBorderForDebugging
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.Carousel
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneyScreenshot
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneysResultsViewCompact
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.rememberPopupPositionProviderAtFixedPosition
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle
import org.jetbrains.jewel.ui.util.isDark

/**
 * Displays a single action prompt row:
 *
 * ```
 * lineNumber testResultIcon | [dragAndDropIcon] promptText [contextMenu] [screenshotThumbnail]
 *
 * Where:
 *   [dragAndDropIcon] is rendered only when `isDraggable=true` and `isHovered=true`.
 *   [contextMenu] is a button that opens up a context menu when clicked; it is rendered only when
 *   `isDraggable=true` and one of `isHovered`, `hasFocus` or `isMenuExpanded` is true.
 * ```
 *
 * @param journeyEditorStyling for theming.
 * @param textState the action prompt text state.
 * @param testStatus result of the last action.
 * @param actionPromptIndex the zero-based index of this action prompt within actionPromptCount.
 * @param actionPromptCount the total number of action prompts in the journey.
 * @param showTestScreenshot whether to show or hide the test screenshot
 * @param artifactsList the artifacts; the last one with a screenshot image is shown as a thumbnail.
 * @param focusRequester, which is requested when the drag and drop or context menu icon is clicked.
 * @param isHovered whether the mouse is hovering over the prompt.
 * @param hasFocus whether the [textState] has been focussed.
 * @param isDraggable whether it makes sense to display a drag icon.
 * @param isDragging whether the action prompt is actively being dragged.
 * @param isMenuExpanded whether to display the context menu (the parent manages this state).
 * @param onMenuExpandedChange called when the dropdown context menu is opened or closed.
 * @param menuItems the menu items to display.
 * @param onVerticalDividerOffsetMeasured called with the horizontal offset of the vertical divider within the row.
 * @param onTextLayout called with access to the text layout of the prompt text.
 */
@Suppress("DuplicatedCode")
@Composable
internal fun JourneyActionPromptCard(
  modifier: Modifier = Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  textState: TextFieldState,
  testStatus: TestStatus,
  actionPromptIndex: Int? = null, // zero-based
  actionPromptCount: Int? = null,
  showTestScreenshot: Boolean = false,
  artifactsList: List<JourneyActionArtifacts> = emptyList(),
  focusRequester: FocusRequester,
  isHovered: Boolean,
  hasFocus: Boolean,
  isDraggable: Boolean,
  isDragging: Boolean = false,
  isMenuExpanded: Boolean = false,
  onMenuExpandedChange: (Boolean) -> Unit = {},
  menuItems: List<JourneyMenuItemData>?,
  onVerticalDividerOffsetMeasured: (dp: Dp) -> Unit = {},
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null
) {
  val log = Logger.getInstance("JourneyActionPromptCard")
    .withPrefix(mapOf("actionPromptIndex" to (actionPromptIndex?.toString() ?: "<none>")))
  log.trace { "Composing: actionPromptIndex=$actionPromptIndex, actionPromptCount=$actionPromptCount, textState=$textState" }

  val ROW_TOP_PADDING = 3.dp
  val ROW_BOTTOM_PADDING = 3.dp
  val ROW_TOP_ICON_PADDING = 4.dp

  // The row counts as focused while it is being dragged or its menu is open, even after keyboard
  // focus has left the text field.
  val showsFocused = hasFocus || isDragging || isMenuExpanded

  val textMeasurer = rememberTextMeasurer()
  val defaultTextStyle = JewelTheme.defaultTextStyle
  // The baseline of an empty string depends only on the style, so it is measured once per measurer
  // and style and reused to align the prompt text with the line number.
  val textBaseline: Int = remember(textMeasurer, defaultTextStyle) {
    val emptyTextLayout = textMeasurer.measure(text = "", style = defaultTextStyle)
    emptyTextLayout.firstBaseline.roundToInt()
  }

  val rootModifier = modifier
    .fillMaxWidth()
    .insetBorderForDebugging()
    .let {
      // Both backgrounds can never apply together, because the empty-prompt background requires
      // the row not to be focused.
      if (showsFocused) it.background(journeyEditorStyling.actionCard.backgroundColorWhenFocussed) else it
    }
    .let {
      // The error background is used only when the prompt is empty and the row is not focused, so
      // a line still being typed is not flagged.
      if (showsFocused.not() && textState.text.isEmpty())
        it.background(journeyEditorStyling.actionCard.emptyPromptErrorBackgroundColor)
      else it
    }
    .testTag("JourneyEditor.action.root")

  Row(
    modifier = rootModifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {

    val lineNumberModifier = Modifier
      .padding(start = 4.dp, top = ROW_TOP_PADDING, end = 4.dp, bottom = ROW_BOTTOM_PADDING)
      .alignByBaseline()
      .insetBorderForDebugging()
    LineNumber(
      modifier = lineNumberModifier,
      journeyEditorStyling = journeyEditorStyling,
      lineNumber = (actionPromptIndex ?: 0) + 1,
      totalLineCount = actionPromptCount ?: 1,
    )

    TestResultIcon(
      modifier = Modifier
        .padding(
          start = 0.dp,
          top = ROW_TOP_ICON_PADDING,
          end = 4.dp,
        )
        .align(Alignment.Top)
        .insetBorderForDebugging(),
      testStatus = testStatus
    )

    val density = LocalDensity.current
    // The divider is fully transparent, since its color has alpha 0; it is kept so its x offset
    // within the row can be reported to the caller.
    Divider(
      orientation = Orientation.Vertical,
      modifier = Modifier
        .background(Color.Transparent)
        .onGloballyPositioned { layoutCoordinates ->
          val offsetFromLeftOfRow = with(density) { layoutCoordinates.positionInParent().x.toDp() }
          // This is called on every global layout pass, so the callback may receive the same
          // offset many times.
          onVerticalDividerOffsetMeasured(offsetFromLeftOfRow)
        }
        .insetBorderForDebugging(),
      color = journeyEditorStyling.actionCard.verticalDividerColor.copy(alpha = 0f),
      thickness = 1.dp,
    )

    val dragAndDropIconModifier = Modifier
      .padding(
        top = ROW_TOP_ICON_PADDING,
      )
      .background(Color.Transparent)
      .align(Alignment.Top)
      .insetBorderForDebugging()
    // A spacer of the same size stands in when the icon is hidden, so the prompt text does not
    // shift horizontally on hover.
    DragDropIconOrSpacer(
      modifier = dragAndDropIconModifier,
      showDragDropIcon = isHovered && isDraggable,
      focusRequester = focusRequester,
    )

    val textModifier = Modifier
      .weight(1f, fill = true)
      .background(Color.Transparent)
      .alignBy { textBaseline } // This just aligns the text (and heights may differ between text and thumbnail)
    ActionPromptText(
      modifier = textModifier
        .widthIn(min = 100.dp)
        .testTag("JourneyEditor.action.textInput")
        .insetBorderForDebugging(),
      textState = textState,
      textStyle = defaultTextStyle,
      focusRequester = focusRequester,
      hasFocus = hasFocus,
      onTextLayout = onTextLayout,
    )

    ContextMenu(
      modifier = Modifier
        .padding(
          top = ROW_TOP_ICON_PADDING,
          end = 16.dp,
        )
        .insetBorderForDebugging()
        .align(Alignment.Top),
      showIcon = ((hasFocus || isHovered || isMenuExpanded) && isDraggable),
      isExpanded = isMenuExpanded,
      onExpandedChange = onMenuExpandedChange,
      focusRequester = focusRequester,
      menuItems = menuItems,
    )

    // A screenshot column is added only when there are artifacts; the thumbnail itself still draws
    // nothing if none of them has a screenshot image.
    if (showTestScreenshot && artifactsList.isNotEmpty()) {
      ScreenshotThumbnail(
        modifier = Modifier
          .align(Alignment.CenterVertically)
          .padding(top = 2.dp)
          .padding(end = 20.dp),
        artifacts = artifactsList,
      )
    }
  }
}

/**
 * Displays the drag and drop icon button if [showDragDropIcon] is true,
 * otherwise a spacer of the same size.
 */
@Composable
private fun DragDropIconOrSpacer(modifier: Modifier = Modifier, showDragDropIcon: Boolean, focusRequester: FocusRequester) {

  // The button is forced to a fixed 16 dp square rather than its natural size.
  val DRAG_DROP_ICON_SIZE_WORKAROUND = 16.dp

  val dragAndDropButtonModifier = modifier
    .size(DRAG_DROP_ICON_SIZE_WORKAROUND)
    .padding(end = 0.dp)
  if (showDragDropIcon) {
    IconButton(
      onClick = {
        focusRequester.requestFocus()
      },
      modifier = dragAndDropButtonModifier.testTag("JourneyEditor.action.dragAndDrop"),
      style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
    ) {
      Icon(
        key = AllIconsKeys.Actions.Draggable,
        contentDescription = "Reorder prompt",
      )
    }
  }
  else {
    Spacer(modifier = dragAndDropButtonModifier)
  }
}

/**
 * Displays the context menu icon button and, when [isExpanded], its popup menu.
 *
 * The icon is overlaid on a spacer so that layout space is always available,
 * preventing UI jitter as the icon is hidden/shown based on hover state.
 *
 * @param modifier outer modifier, applied to the container holding the icon and spacer.
 * @param showIcon whether to display the icon.
 */
@Composable
private fun ContextMenu(modifier: Modifier = Modifier, showIcon: Boolean, isExpanded: Boolean, onExpandedChange: (Boolean) -> Unit, focusRequester: FocusRequester, menuItems: List<JourneyMenuItemData>?) {
  Box(modifier = modifier) {
    // Space is reserved even when the icon is hidden, so showing the icon on hover does not reflow
    // the row.
    ShowOrHideComponentWithSpace(
      showIcon,
      Modifier.size(16.dp),
    ) {
      // The popup is declared inside the same container as the button, so it is positioned
      // relative to the icon's slot.
      if (isExpanded) {
        PopupMenu(
          onDismissRequest = { onExpandedChange(false); true },
          horizontalAlignment = Alignment.End,
          modifier = Modifier
            .padding(
              horizontal = 12.dp,
              vertical = 8.dp,
            )
            .testTag("JourneyEditor.action.contextMenu.popUp"),
          popupProperties = PopupProperties(
            focusable = true,
          ),
        ) {
          // A null item list opens an empty popup rather than failing.
          menuItems?.forEach { contextMenuItem ->
            selectableItem(
              selected = false,
              onClick = contextMenuItem.onClick,
              enabled = contextMenuItem.enabled,
            ) {
              ActionMenuItem(
                key = contextMenuItem.iconKey,
                menuText = contextMenuItem.menuText,
                placeholderText = contextMenuItem.placeholderText,
                isEnabled = contextMenuItem.enabled,
              )
            }

            if (contextMenuItem.addSeparatorAfter)
              separator()
          }
        }
      }

      // The button does not take focus itself; it moves focus to the prompt text, so the row stays
      // in its focused state while the menu is open.
      IconButton(
        modifier = Modifier
          .size(16.dp)
          .testTag("JourneyEditor.action.contextMenu.button"),
        onClick = {
          focusRequester.requestFocus()
          onExpandedChange(true)
        },
        focusable = false,
        style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
      ) {
        Icon(
          key = AllIconsKeys.General.ChevronDown,
          modifier = Modifier.size(10.dp),
          contentDescription = "Select an action"
        )
      }
    }
  }
}

@Composable
private fun ActionMenuItem(
  key: IconKey,
  menuText: String,
  placeholderText: String? = null,
  isEnabled: Boolean,
) {
  Row(
    modifier = Modifier
      .size(
        width = 250.dp,
        height = 24.dp,
      )
      .padding(
        horizontal = 8.dp,
        vertical = 4.dp,
      ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    Icon(
      key = key,
      contentDescription = null,
      modifier = Modifier.padding(end = 6.dp),
    )

    // Disabled items take the placeholder color, so they match the trailing placeholder text.
    val textColor = if (isEnabled) JewelTheme.defaultTextStyle.color else JewelTheme.textFieldStyle.colors.placeholder

    Text(
      text = menuText,
      modifier = Modifier
        .widthIn(min = 108.dp)
        .weight(1f),
      color = textColor,
    )

    // The extra label is shown only when a placeholder is supplied; it takes no weight, so the
    // menu text absorbs the remaining width.
    placeholderText?.let {
      Text(
        text = placeholderText,
        color = JewelTheme.textFieldStyle.colors.placeholder
      )
    }
  }
}

/**
 * Displays a borderless multi-line [TextArea] with a single line placeholder hint.
 */
@Composable
private fun ActionPromptText(
  modifier: Modifier = Modifier,
  textState: TextFieldState,
  textStyle: TextStyle,
  focusRequester: FocusRequester,
  hasFocus: Boolean,
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.Top),
    horizontalAlignment = Alignment.Start,
  ) {
    // The text area grows with its content up to 200 dp. The fast spring animates height changes
    // from the bottom edge as lines are added or removed.
    val modifier = Modifier
      .heightIn(min = 16.dp, max = 200.dp)
      .widthIn(min = 30.dp)
      .fillMaxWidth()
      .animateContentSize(animationSpec = spring(stiffness = 10000f), alignment = Alignment.BottomCenter)
      .focusRequester(focusRequester)

    TextArea(
      state = textState,
      modifier = modifier,
      textStyle = textStyle,
      // Gives the caller access to the text layout of the prompt
      onTextLayout = {
        onTextLayout?.invoke(TextLayoutResultProvider(it))
      },
      style = ComposeJourneysUtil.rememberBorderlessTextAreaStyle(),
      placeholder = {
        if (hasFocus) {
          Text(
            text = "Write an action or assertion such as \"tap on.. \" or \"verify that ...\"",
            fontStyle = FontStyle.Italic,
          )
        } else {
          Text(
            text = "Write a valid action, or delete this line",
            fontStyle = FontStyle.Italic,
          )
        }
      },
      undecorated = true,
    )
  }
}

/**
 * Displays a small thumbnail of the last screenshot of the action;
 * clicking it toggles a popup with all of the action's results.
 **/
@Composable
private fun ScreenshotThumbnail(
  modifier: Modifier = Modifier,
  artifacts: List<JourneyActionArtifacts> = emptyList(),
) {
  // Only the last screenshot is shown.
  // Don't display anything if there isn't a single test screenshot for this action
  val screenshotArtifactPath = artifacts.mapNotNull { artifact -> artifact.screenshotImage }.lastOrNull() ?: return

  // This controls when the popup is shown or hidden.
  var showPopup by remember { mutableStateOf(false) }

  Box(modifier) {
    JourneyScreenshot(
      Modifier
        .heightIn(max = 20.dp)
        .widthIn(max = 20.dp)
        .clickable {
          // Clicking the thumbnail again closes the popup it opened.
          showPopup = !showPopup
        },
      screenshotArtifactPath,
    )

    if (showPopup) {
      ResultsPopup(
        artifacts = artifacts,
        onDismissRequest = {
          // This is called when user clicks outside the popup
          showPopup = false
        },
      )
    }
  }
}

@Composable
private fun ResultsPopup(
  artifacts: List<JourneyActionArtifacts> = emptyList(),
  onDismissRequest: () -> Unit,
) {
  // The popup is placed 16 dp below its anchor, so it does not cover the thumbnail.
  val VERTICAL_OFFSET = 16.dp

  val density = LocalDensity.current
  val popupOffset = with(density) {
    Offset(x = 0f, y = VERTICAL_OFFSET.toPx())
  }
  val popupPositionProvider = rememberPopupPositionProviderAtFixedPosition(
    popupOffset,
    alignment = Alignment.BottomStart,
  )
  // The popup is not focusable, so opening it does not take focus away from the prompt text.
  Popup(
    popupPositionProvider = popupPositionProvider,
    onDismissRequest = onDismissRequest,
    properties = PopupProperties(
      focusable = false,
    ),
  ) {
    val style = JewelTheme.popupContainerStyle
    // The dark or light mode is taken from the popup's own background, so the content stays
    // readable when the popup colors differ from the editor theme.
    OverrideDarkMode(style.colors.background.isDark()) {
      val contentShape = RoundedCornerShape(style.metrics.cornerSize)
      val contentModifier = Modifier
        .shadow(
          style.metrics.shadowSize,
          contentShape,
          ambientColor = style.colors.shadow,
          spotColor = Color.Transparent,
        )
        .background(style.colors.background, contentShape)
        .border(1.dp / 2, style.colors.border, contentShape)
        .widthIn(max = 500.dp)
        .heightIn(max = 250.dp)

      Box(modifier = contentModifier) {
        val carouselState = rememberLazyListState()

        // The carousel covers every artifact, including those without a screenshot, while the
        // thumbnail shows only the last screenshot.
        val carouselSize = artifacts.size
        Carousel(
          Modifier
            .fillMaxSize(),
          carouselSize,
          carouselState,
          null,
          1,
        ) { index ->
          val artifact = artifacts[index]
          JourneysResultsViewCompact(
            Modifier
              .fillMaxHeight(),
            artifact,
            index,
            carouselSize,
            null,
            false,
          )
        }
      }
    }
  }
}


/**
 * Displays the line number right aligned in a column wide enough for the largest line number.
 */
@Composable
private fun LineNumber(
  modifier: Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  lineNumber: Int,
  totalLineCount: Int,
) {
  // The column width follows the total count, not this row's number, so every row in the journey
  // gets the same width and the numbers line up on the right.
  val lineNumberOfDigits = countDigitsByLog(totalLineCount)
  val lineNumbersStyle = JewelTheme.editorTextStyle.copy(
    color = journeyEditorStyling.actionCard.lineNumbersColor,
  )

  // Adaptive right hand aligned line numbers:
  //   with digitCount=2 "9 " occupies the width of "01" so "10" is right aligned
  //   with digitCount=3 "9 " occupies the width of "001" so "100" is right aligned
  val measureString = "0".repeat(lineNumberOfDigits)
  // The width is measured from a run of zeros with as many digits as the largest line number. With
  // 12 lines, "00" sets the width, so "3" and "12" both end at the same right edge.
  val lineNumberColumnWidth = measureTextWidth(
    text = measureString,
    style = lineNumbersStyle,
  )

  val lineNumberModifier = modifier
    .width(lineNumberColumnWidth)
  Text(
    text = lineNumber.toString(),
    modifier = lineNumberModifier,
    textAlign = TextAlign.End,
    style = lineNumbersStyle,
  )
}


/**
 * Returns the number of decimal digits in number, ignoring sign; 0 counts as one digit. Examples:
 * 9 gives floor(0.95)+1 = 1, 10 gives floor(1.0)+1 = 2, 999 gives 3, -42 gives 2.
 */
fun countDigitsByLog(number: Int): Int {
  return when (number) {
    // log10(0) is negative infinity, so zero is handled before the logarithm is taken.
    0 -> 1
    else -> Math.floor(log10(abs(number).toDouble())).toInt() + 1
  }
}

/**
 * Measures the width of a text string with a given TextStyle
 */
@Composable
fun measureTextWidth(text: String, style: TextStyle): Dp {
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current // For converting px to dp

  // Measure the text
  // This is a synchronous operation
  val textLayoutResult = textMeasurer.measure(
    text = AnnotatedString(text),
    style = style,
    constraints = Constraints(maxWidth = with(density) { 300.dp.roundToPx() }),
  )

  // Get the width from the result
  return with(density) { textLayoutResult.size.width.toDp() }
}
