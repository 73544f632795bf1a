// Stand-in for the Gradle plug-in's command-line parser (org.jetbrains.plugins.gradle.util.cmd.node.GradleCommandLine):
// splits a Gradle command line into tasks and options; an option's value ("--tests X") stays with the option.
package org.jetbrains.plugins.gradle.util.cmd.node

class GradleCommandLine private constructor(val tasks: Tokens, val options: Tokens) {
  class Tokens(val tokens: List<String>)

  companion object {
    /** Options whose value is the next word. */
    private val WITH_VALUE = setOf("--tests", "-x", "--exclude-task", "-p", "--project-dir", "-b", "--build-file", "-c", "--settings-file", "-g", "--gradle-user-home", "-I", "--init-script")

    @JvmStatic fun parse(commandLine: String): GradleCommandLine {
      val words = Regex("""'([^']*)'|"([^"]*)"|(\S+)""").findAll(commandLine).map { m -> m.groupValues.drop(1).first { it.isNotEmpty() } }.toList()
      val tasks = mutableListOf<String>()
      val options = mutableListOf<String>()
      var i = 0
      while (i < words.size) {
        val word = words[i++]
        if (!word.startsWith("-")) tasks += word
        else {
          options += word
          // Only WITH_VALUE options keep the next word, so another option's separate value becomes
          // a task, unlike the plug-in's full option table.
          if (word in WITH_VALUE && i < words.size) options += words[i++]
        }
      }
      return GradleCommandLine(Tokens(tasks), Tokens(options))
    }
  }
}
