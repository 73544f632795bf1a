package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.skills.ui.state.SkillPanelEvent
import com.android.studio.ml.bot.skills.ui.state.SkillPanelUiState
import com.android.studio.ml.bot.skills.ui.state.SkillPanelViewMode
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalSplitLayout
import org.jetbrains.jewel.ui.component.rememberSplitLayoutState

/**
 * Main UI composable for the Skills panel. This is a purely stateless UI component that takes a [SkillPanelUiState]
 * and renders a horizontal split layout with a sidebar ([SkillsSidebar]) and a main content area. The content area can
 * be the catalog browser ([SkillsCatalog]) or the details of the selected skill ([SkillDetails]).
 *
 * @param state The current UI state to be rendered.
 * @param onEvent A callback function for UI events originating from the panel.
 * @param modifier The modifier to be applied to this composable.
 */
@Composable
fun SkillsPanel(
    state: SkillPanelUiState,
    onEvent: (SkillPanelEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the saveable state of each content pane separate, keyed by catalog or skill name.
    val stateHolder = rememberSaveableStateHolder()

    // The sidebar starts at 30% of the width. With the 250 dp and 300 dp minimums, a width below
    // about 550 dp cannot satisfy both panes.
    HorizontalSplitLayout(
        first = {
            SkillsSidebar(
                skills = state.skills,
                selectedSkill = state.selectedSkill,
                searchQuery = state.searchQuery,
                onSearchQueryChange = remember(onEvent) { { query -> onEvent(SkillPanelEvent.SearchQueryChanged(query)) } },
                onSkillSelected = remember(onEvent) { { skill -> onEvent(SkillPanelEvent.SelectSkill(skill)) } },
                onSkillFileClick = remember(onEvent) { { file -> onEvent(SkillPanelEvent.OpenFile(file)) } },
                onUploadSkillClick = remember(onEvent) { { onEvent(SkillPanelEvent.UploadSkill) } },
                onBrowseCatalogClick = remember(onEvent) { { onEvent(SkillPanelEvent.BrowseCatalog) } },
                onLearnHowToCreateSkillClick = remember(onEvent) { { onEvent(SkillPanelEvent.LearnHowToCreateSkill) } },
                modifier = Modifier.fillMaxSize(),
            )
        },
        second = {
            when (state.viewMode) {
                // Each remember(onEvent) keeps the lambda instance stable across recompositions,
                // so children taking these callbacks can skip recomposition while onEvent is
                // unchanged.
                SkillPanelViewMode.CATALOG -> {
                    // The fixed key keeps the catalog's saved state, such as scroll position, when
                    // the user switches to a skill and back, because the holder retains state for
                    // keys that leave composition.
                    stateHolder.SaveableStateProvider(key = "skills_catalog") {
                        SkillsCatalog(
                            catalogSkills = state.catalogSkills,
                            isCatalogFetching = state.isCatalogFetching,
                            onInstall = remember(onEvent) { { skill -> onEvent(SkillPanelEvent.InstallCatalogSkill(skill)) } },
                            onUninstall = remember(onEvent) { { skill -> onEvent(SkillPanelEvent.UninstallCatalogSkill(skill)) } },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }

                // These callbacks are remembered on both onEvent and selectedSkill, so each
                // captured lambda always sends events for the skill currently shown, never a stale
                // one.
                SkillPanelViewMode.SKILL_DETAILS -> {
                    // When viewMode is SKILL_DETAILS but no skill is selected, the content pane
                    // renders nothing rather than failing; the sidebar still shows.
                    state.selectedSkill?.let { selectedSkill ->
                        stateHolder.SaveableStateProvider(key = selectedSkill.name) {
                            // Keying by skill name gives each skill its own saved state, so
                            // switching skills does not carry one skill's scroll or expansion into
                            // another. Two skills sharing a name would share that state.
                            SkillDetails(
                                skill = selectedSkill,
                                markdownContent = state.selectedSkillMarkdownContent,
                                onToggleChanged = remember(onEvent, selectedSkill) {
                                    { onEvent(SkillPanelEvent.ToggleSkill(selectedSkill)) }
                                },
                                onSelectOption = remember(onEvent, selectedSkill) { { scope -> onEvent(SkillPanelEvent.SelectSkillScopeOption(selectedSkill, scope)) } },
                                onUninstall = remember(onEvent, selectedSkill) { { onEvent(SkillPanelEvent.UninstallSkill(selectedSkill)) } },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        },
        splitLayoutState = rememberSplitLayoutState(initialSplitPosition = 0.3f),
        modifier = modifier
            .fillMaxSize()
            .background(JewelTheme.globalColors.toolwindowBackground),
        firstPaneMinWidth = 250.dp,
        secondPaneMinWidth = 300.dp,
    )
}
