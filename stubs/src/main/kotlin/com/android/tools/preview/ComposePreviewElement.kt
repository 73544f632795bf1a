// Stand-in for the Android IDE's Compose preview model (com.android.tools.preview): a @Preview of a
// composable method, with its display name and size, and the layout that hosts it in a render.
package com.android.tools.preview

import com.android.tools.configurations.Configuration
import com.android.tools.configurations.Device

data class PreviewDisplaySettings(val name: String, val background: Background = Background.Default) {
  enum class Background { Default, None }
}

/** The size of a preview in dp, as its @Preview sets it. */
data class PreviewConfiguration(val widthDp: Int, val heightDp: Int)

/** A @Preview of the method [methodFqn]; [previewElementDefinition] points at its annotation. */
open class ComposePreviewElement<T>(
  val methodFqn: String,
  val displaySettings: PreviewDisplaySettings,
  val configuration: PreviewConfiguration,
  val previewElementDefinition: T?,
) {
  /** The previews it stands for: itself (a preview without parameters). */
  open fun resolve(): Sequence<ComposePreviewElementInstance<T>> =
    sequenceOf(ComposePreviewElementInstance(methodFqn, displaySettings, configuration, previewElementDefinition))
}

/** A preview as rendered: [previewBody] points at the composable's body. */
interface PreviewElementInstance<T> {
  val previewBody: T?
}

class ComposePreviewElementInstance<T>(methodFqn: String, displaySettings: PreviewDisplaySettings, configuration: PreviewConfiguration, definition: T?) :
  ComposePreviewElement<T>(methodFqn, displaySettings, configuration, definition), PreviewElementInstance<T> {
  override val previewBody: T? get() = previewElementDefinition

  override fun resolve(): Sequence<ComposePreviewElementInstance<T>> = sequenceOf(this)

  fun createDerivedInstance(displaySettings: PreviewDisplaySettings, configuration: PreviewConfiguration): ComposePreviewElementInstance<T> =
    ComposePreviewElementInstance(methodFqn, displaySettings, configuration, previewElementDefinition)

  /** The layout that hosts the composable in a render. */
  fun toPreviewXml(): PreviewXmlBuilder =
    PreviewXmlBuilder(
      """<androidx.compose.ui.tooling.ComposeViewAdapter xmlns:android="http://schemas.android.com/apk/res/android" xmlns:tools="http://schemas.android.com/tools" """ +
        """android:layout_width="${configuration.widthDp}dp" android:layout_height="${configuration.heightDp}dp" tools:composableName="$methodFqn" """ +
        """tools:previewName="${displaySettings.name}" tools:transparentBackground="${displaySettings.background == PreviewDisplaySettings.Background.None}"/>"""
    )
}

class PreviewXmlBuilder(private val text: String) {
  fun buildString(): String = text
}

/** Sets [configuration] to the preview's size. */
fun ComposePreviewElementInstance<*>.applyTo(configuration: Configuration) {
  configuration.device = Device(this.configuration.widthDp, this.configuration.heightDp)
}
