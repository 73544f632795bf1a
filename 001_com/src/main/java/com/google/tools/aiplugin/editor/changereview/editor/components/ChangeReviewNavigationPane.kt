package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.intellij.openapi.fileTypes.FileTypeManager

import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography

private val BASE_INDENT = 16.dp
private val BASE_HORIZONTAL_PADDING = 8.dp
private val ICON_SIZE = 16.dp
private val ICON_SPACING = 4.dp
private val VERTICAL_ROW_PADDING = 4.dp
private val CORNER_RADIUS = 6.dp

@Composable
private fun lineCountTextStyle() = JewelTheme.Companion.typography.regular.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun FileIcon(fileName: String, modifier: Modifier = Modifier) {
  // Keyed on fileName, so the file type lookup reruns only when the name changes.
  val icon = remember(fileName) {
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
    // Prefer the icon resolved from the file name, fall back to the file type's icon
    resolveFileIconByName(fileName)?.toKeyedIconOrNull(fileType.javaClass) ?: fileType.icon?.toKeyedIconOrNull(fileType.javaClass)
  }

  // When no icon resolves, a spacer of the same size keeps row text aligned.
  icon?.KnownIcon(modifier = modifier.size(ICON_SIZE)) ?: Spacer(modifier.size(ICON_SIZE))
}

/**
 * Modifier that brings the node into view on selection. This will make sure that the selected node
 * is visible for the user.
 *
 * The node is placed on composition and then scrolled into view if selected.
 */
@Composable
private fun Modifier.bringIntoViewOnSelection(isSelected: Boolean): Modifier {
  val bringIntoViewRequester = remember { BringIntoViewRequester() }

  // The onPlaced event signifies when the node was laid out, after which the
  // BringIntoViewRequester can be called to make sure that the selected node is visible.
  val placedDeferred = remember { CompletableDeferred<Unit>() }
  // Keyed on isSelected, so the effect restarts on every change. Deselecting cancels a pending
  // await. Reselecting a node that was already placed scrolls at once, since the deferred stays
  // completed.
  LaunchedEffect(isSelected) {
    if (isSelected) {
      // Suspend until the node is placed in composition
      placedDeferred.await()
      bringIntoViewRequester.bringIntoView()
    }
  }

  // onPlaced fires on every layout pass, but complete only takes effect the first time, so later
  // placements never start a scroll by themselves.
  return this
    .bringIntoViewRequester(bringIntoViewRequester)
    .onPlaced { placedDeferred.complete(Unit) }
}
