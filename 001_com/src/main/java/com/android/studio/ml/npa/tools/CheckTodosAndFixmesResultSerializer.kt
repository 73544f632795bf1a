/*
 * Binds the generic search result serializer to these result and match types via the generated
 * serializer.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchToolResultSerializer

object CheckTodosAndFixmesResultSerializer : SearchToolResultSerializer<
  CheckTodosAndFixmesResult.ResultInPath,
  CheckTodosAndFixmesResult>(CheckTodosAndFixmesResult.serializer())
