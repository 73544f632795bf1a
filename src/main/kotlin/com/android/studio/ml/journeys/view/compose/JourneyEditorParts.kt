/*
 * Composables and helpers of the journeys editor: the title field, the description area, the
 * result icon and the numbered action list, plus a prefixing logger and a colour resolver over the
 * IDE's global scheme. Text flows from the view model's text states into the fields, and
 * OnTextEdited watches each state and reports later edits to callbacks. JourneyActionPrompts keeps
 * focus, menu and drag state in remembered values keyed by each action's key. Its add, move and
 * delete steps change model.actionValueList in place and then call
 * listener.actionsUpdatedWriteToFile.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.JourneysBundle
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.composableutils.onLazyListItemDraggable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import kotlinx.coroutines.flow.drop
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** This logger with [fields] ("[key=value, ...] ") before each message. */
fun Logger.withPrefix(fields: Map<String, String>): Logger {
  // Captured under its own name because inside the anonymous Logger below, this refers to the new
  // object.
  val delegate = this
  // Example: mapOf("journey" to "a", "step" to "2") gives "[journey=a, step=2] ", and an empty map
  // gives "[] ".
  val prefix = fields.entries.joinToString(", ", "[", "] ") { "${it.key}=${it.value}" }
  // The overrides forward isDebugEnabled and the debug, info, warn and error calls to the wrapped
  // logger, and each message gets the prefix. A null message appears as "null" after it.
  return object : Logger() {
    override fun isDebugEnabled() = delegate.isDebugEnabled

    override fun debug(message: String?, t: Throwable?) = delegate.debug(prefix + message, t)

    override fun info(message: String?, t: Throwable?) = delegate.info(prefix + message, t)

    override fun warn(message: String?, t: Throwable?) = delegate.warn(prefix + message, t)

    override fun error(message: String?, t: Throwable?, vararg details: String) = delegate.error(prefix + message, t, *details)
  }
}

/** Looks up the editor's colours for the journeys editor. */
interface PlatformStylesResolver {
  @Composable fun resolveEditorBackgroundColor(): Color

  @Composable fun resolveEditorColor(key: ColorKey): Color
}

/** The colours of the IDE's global colour scheme. */
object EditorSchemeStylesResolver : PlatformStylesResolver {
  /**
   * Reads the global scheme at each call rather than keeping a colour.
   */
  @Composable
  override fun resolveEditorBackgroundColor(): Color = EditorColorsManager.getInstance().globalScheme.defaultBackground.toComposeColor()

  /**
   * A key the scheme has no colour for gives Color.Unspecified, which Compose treats as no colour
   * set.
   */
  @Composable
  override fun resolveEditorColor(key: ColorKey): Color = EditorColorsManager.getInstance().globalScheme.getColor(key)?.toComposeColor() ?: Color.Unspecified
}

object JourneysIcons {
  object JourneyEditorIcons {
    val actionBulletItem = IntelliJIconKey("icons/journeys/actionBulletItem.svg", "icons/journeys/actionBulletItem.svg", JourneysIcons::class.java)
  }
}

@Composable internal fun BoxScope.journeyEditorToolbarAgentIcon(enabled: Boolean) = AgentRunIconContent(enabled)

@Composable internal fun BoxScope.journeyEditorToolbarRunIcon(enabled: Boolean) = RunOnDeviceIconContent(enabled)

internal fun journeyEditorToolbarLingeringText(): String = JourneysBundle.message("journeys.editor.toolbar.lingering.text")

/** Calls [onChanged] with each edit of [state]'s text. */
@Composable
private fun OnTextEdited(state: TextFieldState, onChanged: (String) -> Unit) {
  // snapshotFlow emits the current text as soon as it starts, and drop(1) discards that value, so
  // only later edits reach onChanged and not the text a field starts with. The effect is keyed on
  // state, so a new state restarts collection and again skips its first value.
  LaunchedEffect(state) { snapshotFlow { state.text.toString() }.drop(1).collect(onChanged) }
}

@Composable
internal fun JourneyTitle(modifier: Modifier = Modifier, model: JourneysEditorViewModel, onNameChanged: (String) -> Unit) {
  // Both colour arguments are the normal text colour. The style's metrics give the padding, and
  // its content colour is used for the text and the cursor.
  val style = ComposeJourneysUtil.rememberTitleTextStyle(JewelTheme.globalColors.text.normal, JewelTheme.globalColors.text.normal)
  OnTextEdited(model.nameState, onNameChanged)
  Box(modifier.fillMaxWidth().padding(style.metrics.contentPadding)) {
    BasicTextField(
      state = model.nameState,
      modifier = Modifier.fillMaxWidth(),
      lineLimits = TextFieldLineLimits.SingleLine,
      textStyle = JewelTheme.defaultTextStyle.copy(color = style.colors.content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
      cursorBrush = SolidColor(style.colors.content),
    )
  }
}

@Composable
internal fun JourneyDescription(modifier: Modifier = Modifier, model: JourneysEditorViewModel, onDescriptionChanged: (String) -> Unit) {
  // As with the title, the description's starting text does not reach onDescriptionChanged.
  OnTextEdited(model.descriptionState, onDescriptionChanged)
  TextArea(
    state = model.descriptionState,
    modifier = modifier.fillMaxWidth(),
    style = ComposeJourneysUtil.rememberDescriptionTextStyle(JewelTheme.globalColors.text.normal, JewelTheme.globalColors.text.normal),
    placeholder = { org.jetbrains.jewel.ui.component.Text(JourneyEditorStyling.PlaceHolderText.DESCRIPTION) },
  )
}

/** The mark of an action's last result. */
@Composable
internal fun TestResultIcon(modifier: Modifier = Modifier, testStatus: TestStatus) {
  // The fixed 16dp box keeps the slot the same size for every status, including NONE, which draws
  // nothing.
  Box(modifier.size(16.dp)) {
    when (testStatus) {
      TestStatus.NONE -> {}
      TestStatus.LOADING -> CircularProgressIndicator(Modifier.size(14.dp))
      TestStatus.SCHEDULED -> Icon(AllIconsKeys.General.Note, JourneysBundle.message("journeys.editor.action.status.scheduled"))
      TestStatus.PASSED -> Icon(AllIconsKeys.General.GreenCheckmark, JourneysBundle.message("journeys.editor.action.status.passed"))
      TestStatus.FAILED -> Icon(AllIconsKeys.General.Error, JourneysBundle.message("journeys.editor.action.status.failed"))
      TestStatus.SKIPPED, TestStatus.CANCELLED -> Icon(AllIconsKeys.General.Warning, JourneysBundle.message("journeys.editor.action.status.skipped"))
    }
  }
}

/**
 * The journey's actions, numbered: each is edited in place, dragged to reorder, and has a menu to
 * add, move and delete actions; the add key adds one below, the delete key removes an empty one.
 */
@Composable
internal fun JourneyActionPrompts(
  modifier: Modifier = Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  simpleKeymap: SimpleKeyMap,
  model: JourneysEditorViewModel,
  listener: JourneysEditorViewListener,
) {
  // add, move and delete below change this list in place.
  val actions = model.actionValueList
  val listState = rememberLazyListState()
  // Holds one FocusRequester per action key, created the first time that row is composed, so focus
  // can be requested by key. It is a plain map, so changes to it do not cause recomposition.
  val focusRequesters = remember { mutableMapOf<Long, FocusRequester>() }
  var focusedKey by remember { mutableStateOf<Long?>(null) }
  var menuKey by remember { mutableStateOf<Long?>(null) }
  var draggedKey by remember { mutableStateOf<Long?>(null) }
  // Names an action to focus once its row exists. add and delete set it, and the effect below
  // consumes it.
  var focusKey by remember { mutableStateOf<Long?>(null) }

  // Inserts a new action at index, which may range from 0 to size, then asks for focus on it and
  // saves. Example: with 3 actions, add(3) appends.
  fun add(index: Int) {
    val action = model.newAction()
    actions.add(index, action)
    focusKey = action.key
    listener.actionsUpdatedWriteToFile()
  }

  // Does nothing when from equals to or when to is outside the list. Example: in [a, b, c],
  // move(0, 2) removes a to leave [b, c] and then inserts it at 2, which gives [b, c, a].
  fun move(from: Int, to: Int) {
    if (from == to || to !in actions.indices) return
    actions.add(to, actions.removeAt(from))
    listener.actionsUpdatedWriteToFile()
  }

  // Focus moves to the action before the deleted one, or to the new first action when index is 0.
  // Example: deleting index 2 of [a, b, c, d] focuses b, and deleting index 0 focuses what was b.
  // The key callers only delete while more than one action remains, and the menu entry is disabled
  // otherwise.
  fun delete(index: Int) {
    actions.removeAt(index)
    focusKey = actions.getOrNull(maxOf(index - 1, 0))?.key
    listener.actionsUpdatedWriteToFile()
  }

  // Built for each row with its current index, and every item closes the menu before it acts. Move
  // up is disabled on the first row and move down on the last.
  fun menuItems(index: Int) =
    listOf(
      JourneyMenuItemData(AllIconsKeys.General.Add, JourneysBundle.message("journeys.editor.action.menu.add.above"), onClick = { menuKey = null; add(index) }),
      JourneyMenuItemData(AllIconsKeys.General.Add, JourneysBundle.message("journeys.editor.action.menu.add.below"), placeholderText = "Enter", addSeparatorAfter = true, onClick = { menuKey = null; add(index + 1) }),
      JourneyMenuItemData(AllIconsKeys.General.ChevronUp, JourneysBundle.message("journeys.editor.action.menu.move.up"), enabled = index > 0, onClick = { menuKey = null; move(index, index - 1) }),
      JourneyMenuItemData(AllIconsKeys.General.ChevronDown, JourneysBundle.message("journeys.editor.action.menu.move.down"), enabled = index < actions.lastIndex, addSeparatorAfter = true, onClick = { menuKey = null; move(index, index + 1) }),
      JourneyMenuItemData(AllIconsKeys.Actions.Close, JourneysBundle.message("journeys.editor.action.menu.delete"), enabled = actions.size > 1, onClick = { menuKey = null; delete(index) }),
    )

  // Runs whenever focusKey changes. withFrameNanos waits one frame so a newly added row can be
  // composed and attach its FocusRequester. runCatching drops the exception requestFocus throws
  // when the requester is not attached. Resetting focusKey to null lets the same key be requested
  // again later.
  LaunchedEffect(focusKey) {
    val key = focusKey ?: return@LaunchedEffect
    withFrameNanos {}
    runCatching { focusRequesters[key]?.requestFocus() }
    focusKey = null
  }

  Column(modifier.testTag(JourneyEditorLayoutTags.Editor.actions)) {
    // weight with fill = false lets the list shrink to fit its items. When there are many items,
    // it also keeps the Add link below the list in view.
    LazyColumn(Modifier.weight(1f, fill = false), state = listState) {
      // Keying items by action.key makes each row's remembered hover source, edit watcher and
      // focus requester follow its action through moves.
      itemsIndexed(actions, key = { _, action -> action.key }) { index, action ->
        val focusRequester = focusRequesters.getOrPut(action.key) { FocusRequester() }
        val hoverSource = remember { MutableInteractionSource() }
        val isHovered by hoverSource.collectIsHoveredAsState()
        // Every edit of an action's text saves the file, but the action's starting text does not.
        OnTextEdited(action.textState) { listener.actionsUpdatedWriteToFile() }
        // The drag modifier reorders through move and reports the start and end of a drag, which
        // sets draggedKey. Dragging is offered only when there is more than one action.
        JourneyActionPromptCard(
          modifier =
            Modifier.hoverable(hoverSource)
              .onFocusChanged { if (it.hasFocus) focusedKey = action.key else if (focusedKey == action.key) focusedKey = null }
              .onPreviewKeyEvent { event ->
                when {
                  // Only key presses without Shift are handled. Returning false lets the event go
                  // on to the text field.
                  event.type != KeyEventType.KeyDown || event.isShiftPressed -> false
                  // The add key is consumed after inserting an action below, so the field never
                  // receives it.
                  event.key == simpleKeymap.addActionBelow -> true.also { add(index + 1) }
                  // The delete key removes an action only when its text is empty and it is not the
                  // last one. Otherwise the key goes to the field as usual.
                  event.key == simpleKeymap.deleteEmptyAction && action.textState.text.isEmpty() && actions.size > 1 -> true.also { delete(index) }
                  else -> false
                }
              }
              .onLazyListItemDraggable(listState, index, action.key, actions.size, ::move) { draggedKey = if (it) action.key else null },
          journeyEditorStyling = journeyEditorStyling,
          textState = action.textState,
          testStatus = action.testStatus.value,
          actionPromptIndex = index,
          actionPromptCount = actions.size,
          showTestScreenshot = true,
          artifactsList = action.artifacts,
          focusRequester = focusRequester,
          isHovered = isHovered,
          hasFocus = focusedKey == action.key,
          isDraggable = actions.size > 1,
          isDragging = draggedKey == action.key,
          isMenuExpanded = menuKey == action.key,
          onMenuExpandedChange = { menuKey = if (it) action.key else null },
          menuItems = menuItems(index),
        )
      }
    }
    // Appends a new action at the end and focuses it.
    Link(
      JourneysBundle.message("journeys.editor.action.add"),
      onClick = { add(actions.size) },
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag(JourneyEditorLayoutTags.Editor.addNewButton),
    )
  }
}
