/*
 * Pairs an attached directory with its skill folders; content joins each SKILL.md with blank
 * lines, using the folder name where that file is missing.
 */
package com.android.studio.ml.npa.entry

import java.io.File

/** A directory the user attached and the skill directories (each holding a SKILL.md) found in it. */
data class UserSkillAttachment(val directory: File, val skills: List<File>) {
  val name: String
    get() = directory.name

  /** The skills' SKILL.md texts. */
  val content: String
    get() = skills.joinToString("\n\n") { File(it, "SKILL.md").takeIf(File::isFile)?.readText() ?: it.name }
}
