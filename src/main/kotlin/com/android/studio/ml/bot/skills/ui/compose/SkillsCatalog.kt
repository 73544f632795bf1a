/*
 * Renders the skill catalog page: a title, a description, a search field, and then one of a
 * loading row, a no-results or empty message, or a grid of skill cards. Keyboard and click
 * selection go through one navigation state that is fed each new skill list. Install and uninstall
 * only call back to the owner, which must supply an updated list for a card to change.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.CatalogSkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillManagementAction
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The catalogs' skills as cards, each with Install, or a check mark and Uninstall once installed. */
@Composable
internal fun SkillsCatalog(
  catalogSkills: List<CatalogSkillNode>,
  isFetching: Boolean,
  searchQuery: String,
  onSearchQueryChanged: (String) -> Unit,
  onInstall: (CatalogSkillNode) -> Unit,
  onUninstall: (CatalogSkillNode) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The grid state is shared by the grid and the navigation state, which also receives the
  // coroutine scope.
  val gridState = rememberLazyGridState()
  val scope = rememberCoroutineScope()
  // Remembered without keys, so it survives recomposition; it is built from the first list only,
  // and later lists arrive through the effect below.
  val navigation = remember { SkillsCatalogNavigationState(FocusRequester(), null, {}, gridState, scope, initialSkills = catalogSkills) }
  // Restarts whenever a new list instance arrives and hands that list to the navigation state.
  LaunchedEffect(catalogSkills) { navigation.updateSkills(catalogSkills) }
  Column(modifier.testTag(SkillsLayoutTags.Catalog.root).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Elements carry tags from SkillsLayoutTags, and the per-skill tags are built from the skill's
    // name.
    Text(SmlBundle.message("sml.studiobot.skills.catalog.title"), Modifier.testTag(SkillsLayoutTags.Catalog.title), style = JewelTheme.typography.h1TextStyle)
    Text(SmlBundle.message("sml.studiobot.skills.catalog.description"), Modifier.testTag(SkillsLayoutTags.Catalog.description), color = JewelTheme.globalColors.text.info)
    SkillsSearchField(searchQuery, onSearchQueryChanged, SkillsLayoutTags.Catalog.searchField, Modifier.fillMaxWidth())
    // Branch order matters. Loading hides any results, and an empty list shows the no-results text
    // only while a query is typed.
    when {
      isFetching ->
        Row(Modifier.testTag(SkillsLayoutTags.Catalog.loading), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          CircularProgressIndicator(Modifier.testTag(SkillsLayoutTags.Catalog.loadingIndicator))
          Text(SmlBundle.message("sml.studiobot.skills.catalog.loading"), Modifier.testTag(SkillsLayoutTags.Catalog.loadingText))
        }
      catalogSkills.isEmpty() && searchQuery.isNotBlank() ->
        Text(SmlBundle.message("sml.studiobot.skills.noResults"), Modifier.testTag(SkillsLayoutTags.Catalog.noSearchResults), color = JewelTheme.globalColors.text.info)
      catalogSkills.isEmpty() ->
        Text(SmlBundle.message("sml.studiobot.skills.catalog.empty"), Modifier.testTag(SkillsLayoutTags.Catalog.emptyText), color = JewelTheme.globalColors.text.info)
      else ->
        LazyVerticalGrid(
          GridCells.Adaptive(240.dp),
          Modifier.weight(1f).testTag(SkillsLayoutTags.Catalog.grid).focusRequester(navigation.focusRequester).onPreviewKeyEvent(navigation::handleKeyEvent).focusable(),
          gridState,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Cards are at least 240dp wide, so a 760dp grid with 8dp gaps holds three columns,
          // since (760 + 8) / (240 + 8) is about 3.1. The grid itself takes focus and hands key
          // presses to navigation before its cards see them. Keys are the skills' keys, so they
          // must be unique within the list.
          itemsIndexed(catalogSkills, key = { _, skill -> skill.key }) { index, skill ->
            val border = if (navigation.isSkillSelected(skill.key)) JewelTheme.globalColors.borders.focused else JewelTheme.globalColors.borders.normal
            // The focused border colour marks the card that navigation reports as selected. A
            // click selects the card by its key and also passes its index.
            Column(
              Modifier.testTag(SkillsLayoutTags.Catalog.Skill.card(skill.name)).border(1.dp, border, RoundedCornerShape(6.dp)).clickable { navigation.selectSkill(skill.key, index) }.padding(12.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The name takes the row's spare width, pushing the catalog tag to the end. A
                // skill with no catalog id has no tag.
                Text(skill.name, Modifier.weight(1f).testTag(SkillsLayoutTags.Catalog.Skill.name(skill.name)), style = JewelTheme.typography.h2TextStyle)
                skill.catalogId?.let { CatalogTag(it, modifier = Modifier.testTag(SkillsLayoutTags.Catalog.Skill.catalogTag(skill.name))) }
              }
              // Descriptions are cut at three lines with an ellipsis, and a null author shows no
              // line.
              Text(skill.description, Modifier.testTag(SkillsLayoutTags.Catalog.Skill.description(skill.name)), maxLines = 3, overflow = TextOverflow.Ellipsis)
              skill.author?.let { Text(it, Modifier.testTag(SkillsLayoutTags.Catalog.Skill.author(skill.name)), color = JewelTheme.globalColors.text.info) }
              Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Installed skills get a check mark, their scope when known, and Uninstall; all
                // others get only Install.
                if (skill.isInstalled) {
                  Icon(AllIconsKeys.General.GreenCheckmark, SmlBundle.message("sml.studiobot.skills.catalog.installed"), Modifier.testTag(SkillsLayoutTags.Catalog.Skill.installedIcon(skill.name)))
                  skill.scope?.let { ScopeBadge(it.displayName) }
                  SkillActionButton(SkillManagementAction.UNINSTALL, skill.name, { onUninstall(skill) }, SkillsLayoutTags.Catalog.Skill.uninstallButton(skill.name))
                } else {
                  SkillActionButton(SkillManagementAction.INSTALL, skill.name, { onInstall(skill) }, SkillsLayoutTags.Catalog.Skill.installButton(skill.name))
                }
              }
            }
          }
        }
    }
  }
}
