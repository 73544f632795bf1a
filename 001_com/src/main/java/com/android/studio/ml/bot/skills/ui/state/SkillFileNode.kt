package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

import com.android.studio.ml.bot.ui.compose.KnownIcon

import java.nio.file.Path

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Represents a node in the skill file tree (directory or file).
 * Used for lazy-loading nested directory structure.
 */
@Immutable
public sealed interface SkillFileNode {
    /**
     * Shared by files and directories so tree code can label and locate either kind without
     * checking which it is.
     */
    public val name: String
    /**
     * Identifies the node on disk; for files, the text shown to the user may come from displayPath
     * instead.
     */
    public val path: Path

    /**
     * A file within the skill.
     *
     * @property displayPath The human-readable path to show to the user.
     *   May differ from [path].
     * @property icon The icon to display for this file.
     */
    @Immutable
    public data class File(
        override val name: String,
        override val path: Path,
        public val displayPath: String? = null,
        public val icon: KnownIcon? = null,
    ) : SkillFileNode

    /**
     * A directory within the skill.
     *
     * @property children The loaded children of this directory. Empty if not yet loaded.
     * @property hasChildren Whether this directory contains any children (loaded or not).
     */
    @Immutable
    public data class Directory(
        override val name: String,
        override val path: Path,
        public val children: PersistentList<SkillFileNode> = persistentListOf(),
        public val hasChildren: Boolean = children.isNotEmpty(),
    ) : SkillFileNode {

        /** Whether this directory needs children to be loaded. */
        public val needsChildrenLoad: Boolean
            get() = hasChildren && children.isEmpty()
    }
}
