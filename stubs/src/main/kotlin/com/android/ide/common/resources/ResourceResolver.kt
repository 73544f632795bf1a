// Stand-in for the Android tools' resource resolver (com.android.ide.common.resources): looks styles up
// in the app's resources by name, following their parents.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.resources.ResourceType

class ResourceResolver(private val repository: ResourceRepository) {
  /** Whether [style] is a theme: it or a style it inherits from is named `Theme` or `Theme.…` (the platform's themes). */
  fun isTheme(style: StyleResourceValue, cache: MutableMap<StyleResourceValue, Boolean>?): Boolean =
    generateSequence<Pair<String, StyleResourceValue?>>(styleName(style.name) to style) { (_, current) ->
        current?.parentStyleName?.let(::styleName)?.let { parent -> parent to findStyle(parent) }
      }
      .take(MAX_DEPTH)
      .any { (name, _) -> name == "Theme" || name.startsWith("Theme.") }

  private fun findStyle(name: String): StyleResourceValue? =
    repository.getResources(ResourceReference(ResourceNamespace.RES_AUTO, ResourceType.STYLE, name)).firstNotNullOfOrNull { it.resourceValue as? StyleResourceValue }

  private fun styleName(reference: String): String = reference.substringAfter("style/").removePrefix("android:")

  companion object {
    private const val MAX_DEPTH = 32
  }
}
