package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.NavigationPaneModel
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * Adds a description without clearing child semantics, unlike the badge.
 */
private fun Modifier.navigationGroupChevronSemantics(chevronDescription: String): Modifier =
  semantics { contentDescription = chevronDescription }

@Composable
private fun NavigationGroupTitleText(group: NavigationPaneModel.GroupEntry) {
  Text(text = group.title)
}

@Composable
private fun NavigationGroupHeaderText(group: NavigationPaneModel.GroupEntry) {
  // The tag includes the title, so groups with equal titles share a tag.
  Text(
    modifier = Modifier.testTag("GroupHeaderText_${group.title}"),
    text = group.title,
    color = JewelTheme.globalColors.text.normal,
    fontWeight = FontWeight.Bold,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    style = JewelTheme.typography.regular,
  )
}

@Composable
private fun FileStatusBadgeContent(
  modifier: Modifier,
  effectiveContentDescription: String?,
  badgeColor: Color,
  letter: String,
  textColor: Color,
  chipShape: RoundedCornerShape,
) {
  // Background comes before padding, so the chip colour also fills the 2dp by 1dp padding around
  // the letter.
  Box(
    modifier =
      modifier
        .background(color = badgeColor, shape = chipShape)
        .padding(horizontal = 2.dp, vertical = 1.dp)
        .then(
          // With a description, the badge is announced as a single node instead of its letter.
          if (effectiveContentDescription != null) {
            // Remembering the lambda per description keeps one instance across recompositions
            // while the description is unchanged, so the modifier can compare equal instead of
            // being rebuilt.
            Modifier.clearAndSetSemantics(
              remember<SemanticsPropertyReceiver.() -> Unit>(effectiveContentDescription) {
                { contentDescription = effectiveContentDescription }
              }
            )
          } else {
            // Without a description, the letter's own text stays as the accessible label.
            Modifier
          }
        ),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = letter,
      modifier = Modifier.testTag("FileStatusBadgeLetter_${letter}"),
      color = textColor,
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold,
      lineHeight = 10.sp,
    )
  }
}
