/*
 * Gathers the colors, icons and placeholder text used by the Journey Editor's Compose UI. Editor
 * colors come from the injected PlatformStylesResolver, and the divider and error colors are
 * converted from the IDE theme. The two inner groups read through the same resolver and the same
 * outer background. Each getter is composable and computes its value on every read, so nothing is
 * cached.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.util.ui.JBUI
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.icon.IconKey

/** Central location to look up layout parameters for all our Jetpack Compose elements. */
class JourneyEditorStyling(private val platformStylesResolver: PlatformStylesResolver) {
  /**
   * Inner instances are created once per styling object and share its resolver, so toolbar and
   * actionCard stay consistent with the outer backgroundColor.
   */
  val toolbar = ToolbarImpl()
  val actionCard = ActionCardImpl()

  @get:Composable
  val backgroundColor: Color
    get() = platformStylesResolver.resolveEditorBackgroundColor()

  @Suppress("INLINE_FROM_HIGHER_PLATFORM")
  inner class ToolbarImpl {
    @get:Composable
    val backgroundColor: Color
      get() = this@JourneyEditorStyling.backgroundColor

    @get:Composable
    val horizontalDividerColor: Color
      get() = JBUI.CurrentTheme.Editor.Tooltip.SELECTION_BACKGROUND.toComposeColor()
  }

  inner class ActionCardImpl {
    @get:Composable
    val backgroundColorWhenFocussed: Color
      get() = platformStylesResolver.resolveEditorColor(EditorColors.CARET_ROW_COLOR)

    @get:Composable
    val bulletIcon: IconKey
      get() = JourneysIcons.JourneyEditorIcons.actionBulletItem

    @get:Composable
    val lineNumbersColor: Color
      get() = platformStylesResolver.resolveEditorColor(EditorColors.LINE_NUMBERS_COLOR)

    @get:Composable
    val verticalDividerColor: Color
      get() = JBUI.CurrentTheme.Editor.Tooltip.SELECTION_BACKGROUND.toComposeColor()

    @get:Composable
    val emptyPromptErrorBackgroundColor: Color
      get() = HintUtil.getErrorColor().toComposeColor()
  }

  /** List of default text values that can appear in the editor's UI. */
  object PlaceHolderText {
    /**
     * These are compile-time English strings and are not looked up from the Journeys bundle.
     */
    const val TITLE = "Name the journey"
    const val DESCRIPTION = "Add a description"
    const val ACTION =
      "Write an action or assertion such as \"tap on.. \" or \"verify that ...\""
    const val EMPTY_ACTION_ERROR = "Write a valid action, or delete this line"
  }
}
