// Stand-in for the IDE's recorder of context compressions (com.android.tools.idea.studiobot.prompts),
// which agent invocations may be given.
package com.android.tools.idea.studiobot.prompts

interface ContextCompressionRecorder
