/*
 * Builds Jewel component styles from the current JewelTheme for the journeys editor. The title
 * text field and description text area styles swap in caller colors over a transparent background.
 * The borderless text area and icon button styles zero out padding, corner size and minimum size.
 * The title style takes its metrics from the description style, so a change to description metrics
 * carries over to titles. Each function reads the theme and so must run inside a composable.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.component.styling.TextFieldMetrics
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle

internal object ComposeJourneysUtil {
  @Composable
  fun rememberTitleTextStyle(contentColor: Color, focusColor: Color): TextFieldStyle {
    val baseStyle = JewelTheme.textFieldStyle

    // Border width, padding, corner size and minimum size come from the description style, which
    // takes them unchanged from the theme's text area metrics, so title and description fields
    // line up.
    val editorTextFieldStyle =
      TextFieldStyle(
        colors =
          baseStyle.colors.copy(
            content = contentColor,
            focusedContent = focusColor,
            background = Color.Transparent,
          ),
        metrics = rememberDescriptionTextStyle(contentColor, focusColor).metrics.let { metric ->
          TextFieldMetrics(metric.borderWidth, metric.contentPadding, metric.cornerSize, metric.minSize)
        }, // NOTE: TextAreaMetrics doesn't implement TextFieldMetrics
        iconButtonStyle = baseStyle.iconButtonStyle,
      )

    return editorTextFieldStyle
  }

  @Composable
  fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
    val baseStyle = JewelTheme.textAreaStyle

    // Keeps the theme's colors and border width but sets padding, corner radius and minimum size
    // to zero, so the area is sized by its text alone.
    val textAreaStyle = TextAreaStyle(
      colors = baseStyle.colors,
      metrics = TextAreaMetrics(
        borderWidth = baseStyle.metrics.borderWidth,
        contentPadding = PaddingValues(0.dp),
        cornerSize = CornerSize(0f),
        minSize = DpSize.Zero,
      ),
    )

    return textAreaStyle
  }

  @Composable
  fun rememberDescriptionTextStyle(contentColor: Color, focusColor: Color): TextAreaStyle {
    val baseStyle = JewelTheme.textAreaStyle

    // Only the content, focused-content and background colors change; the metrics stay the
    // theme's, and rememberTitleTextStyle relies on that.
    val editorTextFieldStyle =
      TextAreaStyle(
        colors =
          baseStyle.colors.copy(
            content = contentColor,
            focusedContent = focusColor,
            background = Color.Transparent,
          ),
        metrics = baseStyle.metrics,
      )

    return editorTextFieldStyle
  }

  @Composable
  fun rememberBorderlessIconButtonStyle(): IconButtonStyle {
    val buttonStyle = JewelTheme.iconButtonStyle

    // Colors stay the theme's, while zero border, padding, corners and minimum size leave the
    // button only as large as its icon.
    return IconButtonStyle(
      buttonStyle.colors,
      IconButtonMetrics(
        cornerSize = CornerSize(0f),
        borderWidth = 0.dp,
        padding = PaddingValues(0.dp),
        minSize = DpSize.Zero,
      ),
    )
  }
}
