/*
 * Renders the picker's projects as a bordered table, with a Name and ID header above one of three
 * bodies: a spinner, a No projects message, or one row per project. Clicking a row sends a
 * selection event, and double-clicking hands the project to the caller.
 */
package com.android.studio.ml.onboarding.common.cloud

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.cloud.tools.intellij.project.CloudProject
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

/** The account's projects by name and ID; a click stages one, a double click confirms it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GcpProjectSelectionTable(
  state: GcpProjectSelectionState,
  onEvent: (GcpProjectSelectionEvent) -> Unit,
  onDoubleClick: (CloudProject) -> Unit,
  modifier: Modifier = Modifier,
) {
  val shape = RoundedCornerShape(TableTheme.borderRadius)
  // The border uses the same rounded shape as the table theme, around the header and body
  // together.
  Column(modifier.fillMaxSize().border(1.dp, JewelTheme.globalColors.borders.normal, shape)) {
    Row(Modifier.fillMaxWidth().padding(TableTheme.headerPadding)) {
      listOf("Name", "ID").forEach {
        Text(it, Modifier.width(TableTheme.defaultColumnWidth), fontSize = TableTheme.headerFontSize, fontWeight = FontWeight.Bold)
      }
    }
    when {
      // Loading takes precedence, so the old rows are hidden while a refresh runs. An empty list
      // after loading, including after a failed load, shows No projects.
      state.isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
      state.projects.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("No projects") }
      else -> LazyColumn {
        items(state.projects) { project ->
          val selected = project == state.stagedSelection
          Row(
            Modifier.fillMaxWidth()
              .background(if (selected) JewelTheme.globalColors.outlines.focused.copy(alpha = 0.3f) else JewelTheme.globalColors.panelBackground)
              .combinedClickable(onDoubleClick = { onDoubleClick(project) }) { onEvent(GcpProjectSelectionEvent.OnProjectSelected(project)) }
              .padding(TableTheme.rowPadding)
          ) {
            // Both columns use the same fixed width from TableTheme, which lines them up with the
            // header.
            Text(project.projectName, Modifier.width(TableTheme.defaultColumnWidth), fontSize = TableTheme.rowFontSize)
            Text(project.projectId, Modifier.width(TableTheme.defaultColumnWidth), fontSize = TableTheme.rowFontSize)
          }
        }
      }
    }
  }
}
