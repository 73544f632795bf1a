package com.android.studio.ml.designer.compose.preview.agents.tools

/**
 * Global application metadata.
 *
 * Contains information about the build system and a structured list of application
 * modules. This data can be rendered as text for use in a prompt.
 *
 * @param buildSystem Build system type
 * @param modules Structured metadata trees for each discovered application module
 */
data class AppMetadata(
  val buildSystem: String,
  val modules: List<ModuleMetadata>,
) {
  /**
   * Formats the app metadata into a string snapshot suitable for use in a prompt.
   *
   * Limits each category (activities, fragments, etc.) to [maxItemsPerCategory] items,
   * showing an explicit total count and "... and X more" line if the limit is reached.
   */
  fun toPromptFormat(maxItemsPerCategory: Int = 15): String {
    val builder = StringBuilder()
    builder.appendLine("## Build System: $buildSystem")
    builder.appendLine()

    if (modules.isEmpty()) {
      builder.appendLine("No application modules found.")
      // trimEnd drops the trailing newline, so both return paths end without whitespace.
      return builder.toString().trimEnd()
    }

    // Modules are written in list order with no filtering, so test modules and modules with
    // nothing collected also appear here.
    modules.forEach { module ->
      builder.appendLine("## Module: ${module.name}")
      appendCappedList(builder, maxItemsPerCategory, module.themes, "### Themes", "No themes found.") { it }
      appendCappedList(
        builder,
        maxItemsPerCategory,
        module.layoutQualifiers,
        "### Layout Qualifiers",
        "No layout qualifiers found.",
      ) { it }
      // Themes and layout qualifiers sit together with no blank line between them. Each later
      // category is preceded by a blank line.
      builder.appendLine()
      appendCappedList(
        builder,
        maxItemsPerCategory,
        module.activities,
        "### Activities",
        "No activities found.",
      ) { "${it.name} (Launcher: ${it.isLauncher})" }
      builder.appendLine()
      appendCappedList(
        builder,
        maxItemsPerCategory,
        module.fragments,
        "### Fragments",
        "No fragments found.",
      ) { it }
      builder.appendLine()
      appendCappedList(
        builder,
        maxItemsPerCategory,
        module.composables,
        "### Composable Usage",
        "No Composable functions found.",
      ) { it }
      builder.appendLine()
    }

    // This removes the blank line left after the last module.
    return builder.toString().trimEnd()
  }

  /**
   * Formats the app metadata into a highly compact format.
   * Includes a hard character budget of [maxChars] and omits test and androidTest modules
   * as well as modules without any collected items. Empty categories are skipped.
   */
  fun toCompactPromptFormat(maxItemsPerCategory: Int = 25, maxChars: Int = 15000): String {
    val builder = StringBuilder()
    builder.appendLine("## Build System: $buildSystem")
    builder.appendLine()

    // Any name ending in "test", ignoring case, is dropped. That covers "androidTest" and
    // "unitTest", and also names like "latest".
    val mainModules = modules.filter { !it.name.endsWith("test", ignoreCase = true) && !it.name.endsWith("androidTest", ignoreCase = true) }
    // Modules with every category empty would print only a header, so they are left out before the
    // empty check below.
    val relevantModules = mainModules.filter { m ->
      m.themes.isNotEmpty() ||
      m.layoutQualifiers.isNotEmpty() ||
      m.activities.isNotEmpty() ||
      m.fragments.isNotEmpty() ||
      m.composables.isNotEmpty()
    }

    if (relevantModules.isEmpty()) {
      builder.appendLine("No application modules found.")
      return builder.toString().trimEnd()
    }

    for (module in relevantModules) {
      // The budget is checked only before each module starts, so the last module written can push
      // the text past maxChars. The cut below trims that overflow.
      if (builder.length >= maxChars) {
        break
      }
      builder.appendLine("## Module: ${module.name}")
      appendCompactCappedList(builder, maxItemsPerCategory, module.themes, "### Themes") { it }
      appendCompactCappedList(builder, maxItemsPerCategory, module.layoutQualifiers, "### Layout Qualifiers") { it }
      appendCompactCappedList(builder, maxItemsPerCategory, module.activities, "### Activities") {
        "${it.name} (Launcher: ${it.isLauncher})"
      }
      appendCompactCappedList(builder, maxItemsPerCategory, module.fragments, "### Fragments") { it }
      appendCompactCappedList(builder, maxItemsPerCategory, module.composables, "### Composable Usage") { it }
      builder.appendLine()
    }

    if (builder.length > maxChars) {
      // The cut is made at maxChars before the notice is appended, so the returned string is
      // longer than maxChars by the notice's length. A cut can also land mid-line.
      return builder.substring(0, maxChars).trimEnd() + "\n\n... [Metadata truncated: Character cap reached. Explore project files directly using tools.]"
    }

    return builder.toString().trimEnd()
  }

  /**
   * Writes a titled, capped list to the StringBuilder; writes nothing for an empty list.
   */
  private fun <T> appendCompactCappedList(
    builder: StringBuilder,
    maxItemsPerCategory: Int,
    list: List<T>,
    title: String,
    formatItem: (T) -> String,
  ) {
    // Unlike appendCappedList, an empty list writes no title at all, which keeps the compact
    // output short.
    if (list.isEmpty()) return
    builder.appendLine(title)
    list.take(maxItemsPerCategory).forEach { item ->
      builder.appendLine("- ${formatItem(item)}")
    }
    // Example: 40 items with a cap of 25 give 25 item lines plus "- ... and 15 more (total: 40)".
    // A negative cap makes take throw IllegalArgumentException.
    if (list.size > maxItemsPerCategory) {
      builder.appendLine("- ... and ${list.size - maxItemsPerCategory} more (total: ${list.size})")
    }
  }

  /**
   * Helper function to write a titled, capped list of items to the StringBuilder.
   */
  private fun <T> appendCappedList(
    builder: StringBuilder,
    maxItemsPerCategory: Int,
    list: List<T>,
    title: String,
    emptyMessage: String,
    formatItem: (T) -> String,
  ) {
    // The title is always written, so an empty category still shows a heading followed by its
    // emptyMessage.
    builder.appendLine(title)
    if (list.isEmpty()) {
      builder.appendLine(emptyMessage)
    } else {
      list.take(maxItemsPerCategory).forEach { item ->
        builder.appendLine("- ${formatItem(item)}")
      }
      if (list.size > maxItemsPerCategory) {
        builder.appendLine("- ... and ${list.size - maxItemsPerCategory} more (total: ${list.size})")
      }
    }
  }
}
