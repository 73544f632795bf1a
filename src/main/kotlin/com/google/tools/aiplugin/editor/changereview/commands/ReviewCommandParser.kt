/*
 * Turns the words after `/review` into which changes to review, or into an error message that ends
 * with the usage line.
 */
package com.google.tools.aiplugin.editor.changereview.commands

/** The changes a `/review` command names. */
internal sealed interface ReviewCommandArgs {
  /** Uncommitted changes, only those under [paths] when some are given. */
  data class Local(val paths: List<String>) : ReviewCommandArgs

  /** The changes of the commits [references] name. */
  data class Git(val references: List<String>) : ReviewCommandArgs

  /** The changes the agents of the conversation made. */
  data object AgentChanges : ReviewCommandArgs
}

/**
 * Outcome of parse: Success carries the arguments, Failure a message to show the user.
 */
internal sealed interface ReviewCommandParseResult {
  data class Success(val args: ReviewCommandArgs) : ReviewCommandParseResult

  data class Failure(val message: String) : ReviewCommandParseResult
}

/** Reads the arguments of `/review`: `--local [path...]`, `--git ref...` or `--agentchanges`. */
internal object ReviewCommandParser {
  /**
   * Appended to each specific error so the user always sees the accepted forms.
   */
  private const val USAGE = "Usage: /review (--local [<path>...] | --git <git_ref...> | --agentchanges)"

  fun parse(arguments: List<String>): ReviewCommandParseResult {
    // The flag must come first; a flag written later is kept as a path or reference.
    val rest = arguments.drop(1)
    // Matching is exact and case-sensitive; an empty list has no first word and fails with the
    // usage text. `--local` with no paths gives an empty list, meaning all uncommitted changes.
    return when (arguments.firstOrNull()) {
      "--local" -> ReviewCommandParseResult.Success(ReviewCommandArgs.Local(rest))
      "--git" ->
        if (rest.isEmpty()) ReviewCommandParseResult.Failure("--git needs at least one Git reference. $USAGE")
        else ReviewCommandParseResult.Success(ReviewCommandArgs.Git(rest))
      "--agentchanges" ->
        if (rest.isNotEmpty()) ReviewCommandParseResult.Failure("--agentchanges takes no arguments. $USAGE")
        else ReviewCommandParseResult.Success(ReviewCommandArgs.AgentChanges)
      else -> ReviewCommandParseResult.Failure(USAGE)
    }
  }
}
