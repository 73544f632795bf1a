/*
 * Models a catalog skill as an immutable UI item, deriving a lookup key and exposing its scope as
 * the active one.
 */
package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

/**
 * Immutable tree node for a catalog skill.
 */
@Immutable
public data class CatalogSkillNode(
    override val name: String,
    override val description: String,
    public val action: SkillManagementAction? = null,
    override val catalogId: String? = null,
    override val author: String? = null,
    public val isInstalled: Boolean = false,
    public val scope: SkillScopeUiState? = null,
) : SkillUiItem {

    /**
     * Joins catalog id and name with a colon, e.g. "c1" and "lint" give "c1:lint"; a null id gives
     * ":lint".
     */
    public val key: String
        get() = "${catalogId ?: ""}:$name"

    /**
     * Null when no scope was given.
     */
    override val activeScope: SkillScopeUiState?
        get() = scope
}
