/*
 * Small building blocks shared by the skills screens: an action button, a catalog tag, a scope
 * badge and a search field. The search field keeps its own text state and reports edits upward,
 * while the parent keeps the query it passes back in.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillManagementAction
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** The button of a skill's [action]: Install stands out, Uninstall and Delete are outlined. */
@Composable
internal fun SkillActionButton(action: SkillManagementAction, skillName: String, onClick: () -> Unit, testTag: String, modifier: Modifier = Modifier) {
  // The message key follows the enum name: INSTALL reads sml.studiobot.skills.action.install, so a
  // new action needs a matching bundle key.
  val text = SmlBundle.message("sml.studiobot.skills.action.${action.name.lowercase()}")
  // Screen readers hear the label together with the skill's name, for example Install foo, because
  // several cards show the same button text.
  val buttonModifier = modifier.testTag(testTag).semantics { contentDescription = "$text $skillName" }
  if (action == SkillManagementAction.INSTALL) DefaultButton(onClick, buttonModifier) { Text(text) }
  else OutlinedButton(onClick, buttonModifier) { Text(text) }
}

/** The name of the catalog a skill comes from, on a blue tag (grey when the skill is off). */
@Composable
internal fun CatalogTag(catalogId: String, isEnabled: Boolean = true, modifier: Modifier = Modifier) {
  // The fill colour switches on isEnabled, and the padding keeps the white text clear of the
  // rounded corners.
  Box(modifier.background(if (isEnabled) Color(0xFF3574F0) else Color(0xFF8C8C8C), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) {
    Text(catalogId, color = Color.White, style = JewelTheme.typography.small)
  }
}

/** Where a skill is installed, in an outlined badge. */
@Composable
internal fun ScopeBadge(text: String, modifier: Modifier = Modifier) {
  // Drawn with the theme's normal border and info text colour rather than a fill.
  Box(modifier.border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) {
    Text(text, color = JewelTheme.globalColors.text.info, style = JewelTheme.typography.small)
  }
}

/** A one-line search field showing [query]; each edit is handed to [onQueryChanged]. */
@Composable
internal fun SkillsSearchField(query: String, onQueryChanged: (String) -> Unit, testTag: String, modifier: Modifier = Modifier) {
  // The query only seeds the text state when it is first remembered.
  val state = rememberTextFieldState(query)
  // Holds the latest query without restarting the effect below when the query changes.
  val currentQuery = rememberUpdatedState(query)
  // snapshotFlow emits the current text first and then each change. Text equal to the parent's
  // query is not forwarded, so neither that first emission nor the parent echoing an edit back
  // triggers a callback.
  LaunchedEffect(state) { snapshotFlow { state.text.toString() }.collect { if (it != currentQuery.value) onQueryChanged(it) } }
  TextArea(state, modifier.testTag(testTag), placeholder = { Text(SmlBundle.message("sml.studiobot.skills.search.placeholder"), color = JewelTheme.globalColors.text.info) })
}
