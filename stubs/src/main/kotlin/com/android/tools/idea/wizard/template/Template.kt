// Stand-in for the Android IDE's project templates (com.android.tools.idea.wizard.template): a template writes a plain
// Gradle Android project (one app module, with a Compose activity where it has one).
package com.android.tools.idea.wizard.template

import java.io.File

class Template(val name: String, val description: String, private val hasActivity: Boolean) {
  /** Writes the project of [appName] and [packageName] into [dir]. */
  fun render(dir: File, appName: String, packageName: String) {
    val activity = if (hasActivity) "\n    <activity android:name=\".MainActivity\" android:exported=\"true\">\n      <intent-filter>\n        <action android:name=\"android.intent.action.MAIN\"/>\n        <category android:name=\"android.intent.category.LAUNCHER\"/>\n      </intent-filter>\n    </activity>" else ""
    val files = mutableMapOf(
      "settings.gradle.kts" to "pluginManagement {\n  repositories { google(); mavenCentral(); gradlePluginPortal() }\n}\ndependencyResolutionManagement {\n  repositories { google(); mavenCentral() }\n}\nrootProject.name = \"$appName\"\ninclude(\":app\")\n",
      "build.gradle.kts" to "plugins {\n  id(\"com.android.application\") version \"8.7.0\" apply false\n  id(\"org.jetbrains.kotlin.android\") version \"2.0.21\" apply false\n  id(\"org.jetbrains.kotlin.plugin.compose\") version \"2.0.21\" apply false\n}\n",
      "app/build.gradle.kts" to "plugins {\n  id(\"com.android.application\")\n  id(\"org.jetbrains.kotlin.android\")\n  id(\"org.jetbrains.kotlin.plugin.compose\")\n}\n\nandroid {\n  namespace = \"$packageName\"\n  compileSdk = 35\n  defaultConfig {\n    applicationId = \"$packageName\"\n    minSdk = 24\n    targetSdk = 35\n    versionCode = 1\n    versionName = \"1.0\"\n  }\n  buildFeatures { compose = true }\n}\n\ndependencies {\n  implementation(platform(\"androidx.compose:compose-bom:2024.10.00\"))\n  implementation(\"androidx.activity:activity-compose:1.9.3\")\n  implementation(\"androidx.compose.material3:material3\")\n}\n",
      "app/src/main/AndroidManifest.xml" to "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application android:label=\"@string/app_name\">$activity\n  </application>\n</manifest>\n",
      "app/src/main/res/values/strings.xml" to "<resources>\n  <string name=\"app_name\">$appName</string>\n</resources>\n",
    )
    if (hasActivity) {
      files["app/src/main/java/${packageName.replace('.', '/')}/MainActivity.kt"] =
        "package $packageName\n\nimport android.os.Bundle\nimport androidx.activity.ComponentActivity\nimport androidx.activity.compose.setContent\nimport androidx.compose.material3.Text\n\nclass MainActivity : ComponentActivity() {\n  override fun onCreate(savedInstanceState: Bundle?) {\n    super.onCreate(savedInstanceState)\n    setContent { Text(\"Hello from $appName\") }\n  }\n}\n"
    }
    files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
  }

  companion object {
    @JvmField val NoActivity = Template("No Activity", "A project with an app module and no activity.", hasActivity = false)
  }
}
