/*
 * Compose UI for the change-review navigation pane: a status badge that shows a letter on a
 * coloured background, and a private row that renders one code entry. The badge gets an
 * accessibility description and a tooltip only when those texts are given. The entry row shows a
 * green checkmark first if the item is reviewed, then the display name cut to one line, with the
 * full name in a tooltip. Test tags include the display name so tests can find each entry.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
fun FileStatusBadge(
  letter: String,
  badgeColor: Color,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  tooltipText: String? = null,
) {
  // The badge is built once as a lambda so the same box is drawn with or without the tooltip.
  val badgeContent: @Composable () -> Unit = {
    Box(modifier = modifier
      .background(badgeColor)
      .semantics { if (contentDescription != null) this.contentDescription = contentDescription }) {
      Text(letter)
    }
  }
  // The badge is wrapped in a tooltip only when there is tooltip text to show.
  if (tooltipText != null) {
    Tooltip(
      tooltip = { Text(tooltipText) },
      content = { badgeContent() }
    )
  }
  else {
    badgeContent()
  }
}

@Composable
private fun NavigationCodeEntry(
  item: NavigationPaneModel.CodeEntry,
  groupId: String,
  viewModel: ChangeReviewViewModel,
  addedColumnWidth: Dp,
  deletedColumnWidth: Dp,
) {
  // The tooltip below shows this string's plain text, so the full name stays readable when the
  // visible name is cut off.
  val fileNameAnnotatedString: AnnotatedString = buildAnnotatedString { append(item.displayName) }

  Row {
    if (item.isReviewed) {
      // This text serves as both the tooltip and the icon's content description.
      val tooltipText: String = viewModel.textResources.itemReviewed
      Tooltip(
        tooltip = { Text(tooltipText) },
        content = {
          Icon(
            AllIconsKeys.General.GreenCheckmark,
            tooltipText,
            Modifier.fillMaxSize().testTag("NavigationItemReviewedIcon_${item.displayName}")
          )
        }
      )
    }
    Tooltip(
      tooltip = { Text(fileNameAnnotatedString.text) },
      content = {
        Text(
          fileNameAnnotatedString,
          modifier = Modifier.testTag("ItemDisplayName_${item.displayName}"),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = JewelTheme.typography.regular
        )
      }
    )
  }
}
