/*
 * Models the rows of the skills tree as a sealed hierarchy: a skill at the root, with directory
 * and file items beneath it. Each item carries a string id and its parent's id, so a flat list of
 * items can describe the tree. The "skill:", "dir:" and "file:" prefixes stop a skill, a directory
 * and a file with matching text from sharing an id.
 */
package com.android.studio.ml.bot.skills.ui.compose

import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import java.nio.file.Path

/** Represents one node in the skills tree. */
sealed interface SkillsTreeItem {
  val id: String
  val parentId: String?
  val skillName: String

  companion object {
    /** Delimiter character (null byte) separating [skillName] from the file path in the item id. */
    const val DELIMITER = "\u0000"

    fun skillId(name: String) = "skill:$name"

    /**
     * The path is inserted through its toString, so dirId("a", path "x/y") gives "dir:a", then the
     * delimiter, then "x/y".
     */
    fun dirId(skillName: String, path: Path) = "dir:$skillName${DELIMITER}$path"

    fun fileId(skillName: String, path: Path) = "file:$skillName${DELIMITER}$path"
  }

  data class Skill(val node: SkillNode) : SkillsTreeItem {
    override val id = skillId(node.name)
    /**
     * Skills are the only roots. Directory and file items take their parentId from the caller
     * rather than deriving it.
     */
    override val parentId: String? = null
    override val skillName: String = node.name
  }

  data class Directory(
    override val skillName: String,
    val directory: SkillFileNode.Directory,
    override val parentId: String,
  ) : SkillsTreeItem {
    override val id = dirId(skillName, directory.path)
  }

  data class File(
    override val skillName: String,
    val file: SkillFileNode.File,
    override val parentId: String,
  ) : SkillsTreeItem {
    override val id = fileId(skillName, file.path)
  }
}
