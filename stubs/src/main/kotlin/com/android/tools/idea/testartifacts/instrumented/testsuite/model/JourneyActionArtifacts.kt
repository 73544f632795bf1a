// Stand-in for the Android IDE's journey test results (com.android.tools.idea.testartifacts.
// instrumented.testsuite.model.JourneyActionArtifacts): one turn of an action, its screenshot file
// and what the run said about it.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

data class JourneyActionArtifacts(val screenshotImage: String? = null, val reasoning: String? = null)
