package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

import java.nio.file.Path

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Unified node representing a skill in the UI tree.
 */
@Immutable
public data class SkillNode(
    override val name: String,
    override val description: String,
    val isEnabled: Boolean,
    val scopes: PersistentList<SkillScopeUiState>,
    val location: Path,
    val files: PersistentList<SkillFileNode> = persistentListOf(),
    override val author: String? = null,
    override val catalogId: String? = null,
    val scopeDropdown: SkillScopeDropdownUiState = SkillScopeDropdownUiState(),
    val canUninstall: Boolean = true,
) : SkillUiItem {

    /**
     * Takes the first listed scope as the active one, so the order of scopes matters; an empty
     * list gives null.
     */
    override val activeScope: SkillScopeUiState?
        get() = scopes.firstOrNull()

    /**
     * True only when the scopes include both a global and a project entry; duplicates of one type
     * alone do not count.
     */
    public val isMultiScope: Boolean
        get() = scopes.any { it.type == SkillScopeType.GLOBAL } && scopes.any { it.type == SkillScopeType.PROJECT }

    /** A skill the user made or uploaded, which no catalog offers: it is deleted rather than uninstalled. */
    public val isCustomSkill: Boolean
        get() = catalogId == null
}
