/*
 * Renders the skills panel as a horizontal split, with the installed-skills sidebar on the left
 * and, on the right, either the skill catalog or the selected skill's details, chosen by
 * state.viewMode. The composable keeps no state of its own apart from a saveable state holder.
 * Every user action is wrapped in a SkillPanelEvent and passed to onEvent, so the caller applies
 * the change and supplies a new SkillPanelUiState. Right-pane content is wrapped in keyed saveable
 * state, so each view's remembered UI state is restored when the user switches back to it.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillPanelEvent
import com.android.studio.ml.bot.skills.ui.state.SkillPanelUiState
import com.android.studio.ml.bot.skills.ui.state.SkillPanelViewMode
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalSplitLayout
import org.jetbrains.jewel.ui.component.rememberSplitLayoutState

/**
 * Main Skills panel composable.
 * Displays the installed skills sidebar next to the skill catalog or the selected skill's details view.
 */
@Composable
fun SkillsPanel(
    state: SkillPanelUiState,
    onEvent: (SkillPanelEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // The holder is remembered across recompositions of this panel. It retains saveable state for
    // right-pane content that is not being composed, so switching views does not discard it.
    val saveableStateHolder = rememberSaveableStateHolder()

    // The left pane starts at 30% of the width. The minimum widths (250 dp and 300 dp) stop the
    // divider from squeezing either pane below a usable size. The caller's modifier applies only
    // to the outer layout.
    HorizontalSplitLayout(
        first = {
            SkillsSidebar(
                skills = state.skills,
                selectedSkill = state.selectedSkill,
                searchQuery = state.searchQuery,
                onSearchQueryChanged = { onEvent(SkillPanelEvent.SearchQueryChanged(it)) },
                onSkillSelected = { onEvent(SkillPanelEvent.SelectSkill(it)) },
                onFileClicked = { onEvent(SkillPanelEvent.OpenFile(it)) },
                onUploadSkill = { onEvent(SkillPanelEvent.UploadSkill) },
                onBrowseCatalog = { onEvent(SkillPanelEvent.BrowseCatalog) },
                onLearnHowToCreateSkill = { onEvent(SkillPanelEvent.LearnHowToCreateSkill) },
                modifier = Modifier
                    .semantics { paneTitle = SmlBundle.message("sml.studiobot.skills.panel.left.pane.title")
                    }
                    .fillMaxSize(),
                onExpandedDirectoriesChanged = { onEvent(SkillPanelEvent.SetExpandedDirectories(it)) }
            )
        },
        second = {
            val rightPaneTitle = when (state.viewMode) {
                // The pane title is semantics for accessibility, so assistive tools can announce
                // which view the right pane is showing.
                SkillPanelViewMode.CATALOG -> SmlBundle.message("sml.studiobot.skills.catalog.title")
                // With no selected skill, the generic title is used and the details branch below
                // renders nothing inside the Box.
                SkillPanelViewMode.SKILL_DETAILS -> state.selectedSkill?.name
                    ?: SmlBundle.message("sml.studiobot.skills.panel.right.pane.title")
            }
            Box(
                modifier = Modifier
                    .semantics { paneTitle = rightPaneTitle }
                    .fillMaxSize()
            ) {
                // Only one branch is composed at a time, so the other view's content leaves
                // composition, keeping only what its saveable state provider retained.
                when (state.viewMode) {
                    SkillPanelViewMode.CATALOG -> {
                        // The fixed key makes every visit to catalog mode restore the same saved
                        // catalog state.
                        saveableStateHolder.SaveableStateProvider("skills_catalog") {
                            SkillsCatalog(
                                catalogSkills = state.catalogSkills,
                                isFetching = state.isCatalogFetching,
                                searchQuery = state.catalogSearchQuery,
                                onSearchQueryChanged = { onEvent(SkillPanelEvent.CatalogSearchQueryChanged(it)) },
                                onInstall = { onEvent(SkillPanelEvent.InstallCatalogSkill(it)) },
                                onUninstall = { onEvent(SkillPanelEvent.UninstallCatalogSkill(it)) },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    // The saved state is keyed by skill.name, so each skill keeps its own state,
                    // and skills with equal names share one entry.
                    SkillPanelViewMode.SKILL_DETAILS -> {
                        // A null selection leaves the right pane as an empty Box rather than
                        // falling back to the catalog.
                        state.selectedSkill?.let { skill ->
                            saveableStateHolder.SaveableStateProvider(skill.name) {
                                // The toggle, scope and uninstall lambdas capture the skill from
                                // this composition, so each event carries the node that was
                                // displayed.
                                SkillDetails(
                                    node = skill,
                                    markdownContent = state.selectedSkillMarkdownContent,
                                    onToggleSkill = { onEvent(SkillPanelEvent.ToggleSkill(skill)) },
                                    modifier = Modifier.fillMaxSize(),
                                    onSelectScopeOption = { scope ->
                                        onEvent(SkillPanelEvent.SelectSkillScopeOption(skill, scope))
                                    },
                                    onUninstallSkill = { onEvent(SkillPanelEvent.UninstallSkill(skill)) }
                                )
                            }
                        }
                    }
                }
            }
        },
        modifier = modifier
            .fillMaxSize()
            .background(JewelTheme.globalColors.toolwindowBackground),
        firstPaneMinWidth = 250.dp,
        secondPaneMinWidth = 300.dp,
        state = rememberSplitLayoutState(0.3f)
    )
}
