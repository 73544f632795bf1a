package com.android.studio.ml.bot.skills

/**
 * A skill catalog: a zip of a repository at [url], whose skills are the folders
 * `repoRoot/skillsRelativePath/<name>/SKILL.md` in it.
 */
data class GitHubSkillRepository(
  val id: String,
  val catalogName: String,
  val url: String,
  val repoRoot: String,
  val skillsRelativePath: String,
)
