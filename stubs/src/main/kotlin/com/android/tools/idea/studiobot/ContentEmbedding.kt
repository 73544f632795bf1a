// Stand-in for the IDE's embedding type of its AI plug-in API: the vector of one content.
package com.android.tools.idea.studiobot

data class ContentEmbedding(val values: List<Float>)
