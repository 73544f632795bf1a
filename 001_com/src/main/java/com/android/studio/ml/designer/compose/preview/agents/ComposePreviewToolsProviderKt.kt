/*
 * Holds the agent guidance attached to the find-material-symbols tool. It tells the agent to check
 * for existing project icons first, call the find tool once with all keywords, and then pass its
 * results to the download tool.
 */
@file:JvmName("ComposePreviewToolsProviderKt")

package com.android.studio.ml.designer.compose.preview.agents

/**
 * trimIndent removes the shared indentation and the first and last blank lines of the raw string.
 */
internal val MATERIAL_SYMBOLS_INSTRUCTIONS: String =
  """
When the user needs an icon:
- Note that `androidx.compose.material.icons` is deprecated.
- Unless the user asks not to use existing project icons or specifically asks for a new Material Symbol, check for existing icon files in the project first (e.g., `*Icon.kt`, `ic_*.xml`) using file search tools (`find_files`, `code_search`).
- To let the user browse and select a Material Symbol interactively, call `find_material_symbols_tool` at most ONCE per icon intent with all candidate keywords combined in `keywords`. Do not call it repeatedly with synonyms or retry if empty/cancelled.
- Then call `download_material_symbol_tool` passing the `name`, `settings`, and `color` returned by `find_material_symbols_tool`, and use the returned Kotlin (`ImageVector`) or XML (`VectorDrawable`) code verbatim.
"""
    .trimIndent()
