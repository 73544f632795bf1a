package com.android.studio.ml.npa.entry

/** An example prompt: the chip's [title] and the [prompt] it puts in the text area. */
data class PromptData(val title: String, val prompt: String)

/** The example prompts shown under the new-project prompt. */
val npaExamplePrompts: List<PromptData> =
  listOf(
    PromptData("Habit tracker", "A habit tracker app where I can add daily habits, check them off, and see my streaks."),
    PromptData("Recipe book", "A recipe book app with a list of recipes, a detail screen with ingredients and steps, and favorites."),
    PromptData("Workout timer", "A workout interval timer with configurable work and rest periods and a big countdown display."),
  )
