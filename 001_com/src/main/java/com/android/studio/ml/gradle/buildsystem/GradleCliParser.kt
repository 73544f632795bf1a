package com.android.studio.ml.gradle.buildsystem

import org.jetbrains.plugins.gradle.util.cmd.node.GradleCommandLine

class GradleCliParser {
  /**
   * Only leading tokens are dropped, so a later task whose name ends in gradle or gradlew is kept.
   */
  fun parse(commandLine: String): GradleArgs {
    val cmds = GradleCommandLine.parse(commandLine)
    // Skip the leading gradle / gradlew executable tokens so only the tasks remain.
    val tasks =
      cmds.tasks.tokens
        .dropWhile { it == "gradle" || it == "gradlew" || it.endsWith("gradle") || it.endsWith("gradlew") }
    val options = cmds.options.tokens
    return GradleArgs(tasks, options)
  }
}
