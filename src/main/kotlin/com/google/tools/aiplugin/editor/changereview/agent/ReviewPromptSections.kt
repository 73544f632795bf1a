package com.google.tools.aiplugin.editor.changereview.agent

/** The Code Review Checklist of the review prompt, its sections as the instructions name them; starts on a new section. */
internal fun getCodeReviewChecklist(): String =
  """


  # Code Review Checklist
  *   **Correctness:** logic errors, off-by-one errors, inverted conditions, unhandled return values, missing branches.
  *   **Defensive Programming:** null and empty inputs, failed lookups, invalid states, error paths that leave flags or progress set.
  *   **Architecture:** layering, encapsulation, API contracts, misplaced constants, scope drift.
  *   **Concurrency:** shared mutable state, races, coroutine scopes and dispatchers, cancellation handling.
  *   **Resource Lifecycles:** listeners, subscriptions, files, streams and jobs that are started and never released.
  *   **Language-Specific Rules:** the idioms of the language of each file (such as Kotlin null safety and immutability).
  """
    .trimIndent()
    .let { "\n\n$it" }

/** How the review's texts link to code symbols and files; starts on a new section. */
internal fun getSymbolLinkInstructions(): String =
  """
  # Links to Code
  When you name a file or a code location in a summary or description, write its absolute path with the line, such as `/path/to/Foo.kt:12`, so that it becomes a link.
  """
    .trimIndent()
    .let { "\n\n$it" }
