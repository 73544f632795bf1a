// Stand-in for the Android IDE's list of AI features that its advertiser dialogs promote
// (com.android.tools.idea.studiobot.ads): the plug-in names it only as a type.
package com.android.tools.idea.studiobot.ads

enum class GeminiFeature
