/*
 * Renders the installed-skills sidebar: a header with Browse and Upload buttons, a search field,
 * and then a hint for adding a first skill, a no-results line, or the list of skills. Key presses
 * and row clicks go through a navigation object built from the current skills, selection and
 * callbacks. That object shares the list's state.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import java.nio.file.Path
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The installed skills: a search field, then each skill with its files, or a hint to add one when there are none. */
@Composable
internal fun SkillsSidebar(
  skills: List<SkillNode>,
  selectedSkill: SkillNode?,
  searchQuery: String,
  onSearchQueryChanged: (String) -> Unit,
  onSkillSelected: (SkillNode) -> Unit,
  onFileClicked: (SkillFileNode.File) -> Unit,
  onUploadSkill: () -> Unit,
  onBrowseCatalog: () -> Unit,
  onLearnHowToCreateSkill: () -> Unit,
  modifier: Modifier = Modifier,
  onExpandedDirectoriesChanged: (Set<Path>) -> Unit = {},
) {
  // The same list state goes to the navigation object, so the navigation can scroll this list.
  val listState = rememberLazyListState()
  // Rebuilt from the current arguments on each composition. The expanded-folder callback defaults
  // to doing nothing.
  val navigation = rememberSkillsTreeNavigation(skills, selectedSkill, onSkillSelected, onFileClicked, onExpandedDirectoriesChanged, listState)
  Column(modifier.testTag(SkillsLayoutTags.Sidebar.root).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The title takes the spare width, pushing the two buttons to the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(SmlBundle.message("ai.plugin.settings.skills"), Modifier.weight(1f).testTag(SkillsLayoutTags.Sidebar.title), style = JewelTheme.typography.h2TextStyle)
      OutlinedButton(onBrowseCatalog, Modifier.testTag(SkillsLayoutTags.Sidebar.browseCatalogOption)) { Text(SmlBundle.message("sml.studiobot.skills.browse")) }
      OutlinedButton(onUploadSkill, Modifier.testTag(SkillsLayoutTags.Sidebar.uploadSkillOption)) { Text(SmlBundle.message("sml.studiobot.skills.upload")) }
    }
    SkillsSearchField(searchQuery, onSearchQueryChanged, SkillsLayoutTags.Sidebar.searchField, Modifier.fillMaxWidth())
    // Unlike the catalog, the empty-state hint appears only with a blank query; a typed query with
    // no match shows the no-results line.
    when {
      skills.isEmpty() && searchQuery.isBlank() ->
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(SmlBundle.message("sml.studiobot.skills.empty"), Modifier.testTag(SkillsLayoutTags.Sidebar.description), color = JewelTheme.globalColors.text.info)
          // The empty state offers Upload again, next to a link to the guide for writing a skill.
          OutlinedButton(onUploadSkill, Modifier.testTag(SkillsLayoutTags.Sidebar.emptyUploadButton)) { Text(SmlBundle.message("sml.studiobot.skills.upload")) }
          Link(SmlBundle.message("sml.studiobot.skills.learn.title"), onLearnHowToCreateSkill, Modifier.testTag(SkillsLayoutTags.Sidebar.learnHowToCreateSkillLink))
        }
      skills.isEmpty() -> Text(SmlBundle.message("sml.studiobot.skills.noResults"), Modifier.testTag(SkillsLayoutTags.Sidebar.noSearchResults), color = JewelTheme.globalColors.text.info)
      else ->
        LazyColumn(
          Modifier.fillMaxWidth().weight(1f).testTag(SkillsLayoutTags.Sidebar.list).focusRequester(navigation.focusRequester).onPreviewKeyEvent(navigation::handleKeyEvent).focusable(),
          state = listState,
        ) {
          // Items are keyed by name, so names must be unique in the list. A row is selected when
          // its name equals the selected skill's name, so a null selection marks no row. A row
          // click goes through navigation.select, while a file click goes straight to
          // onFileClicked.
          items(skills, key = { it.name }) { node ->
            SkillListItem(node, isSelected = node.name == selectedSkill?.name, onClick = { navigation.select(node) }, onFileClick = onFileClicked)
          }
        }
    }
  }
}
