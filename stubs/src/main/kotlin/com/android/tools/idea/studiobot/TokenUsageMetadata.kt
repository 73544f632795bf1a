// Stand-in for the host's token counts of a model call; the plug-in only passes it on.
package com.android.tools.idea.studiobot

class TokenUsageMetadata
