// Stand-in for the Android IDE's project-type enums of its AI plug-in API (com.android.tools.idea.gemini):
// the platform an imported project comes from and the kind of project it becomes.
package com.android.tools.idea.gemini

enum class SourceProjectType { IOS, FLUTTER, REACT_NATIVE, UNKNOWN }

enum class TargetProjectType { ANDROID, KMP }
