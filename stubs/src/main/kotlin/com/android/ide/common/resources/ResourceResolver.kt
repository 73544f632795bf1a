// Stand-in for the Android tools' resource resolver (com.android.ide.common.resources): resolves
// references in the app's resources for one folder configuration and theme, following styles' parents.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import com.android.resources.ResourceUrl

class ResourceResolver(
  private val repository: ResourceRepository,
  private val themeName: String? = null,
  private val config: FolderConfiguration = FolderConfiguration.createDefault(),
) {
  /** Whether [style] is a theme: it or a style it inherits from is named `Theme` or `Theme.…` (the platform's themes). */
  fun isTheme(style: StyleResourceValue, cache: MutableMap<StyleResourceValue, Boolean>?): Boolean =
    styleChain(style.name, style).any { (name, _) -> name == "Theme" || name.startsWith("Theme.") }

  /** The value of the theme's item for [attr], from the theme or the nearest parent that sets it. */
  fun findItemInTheme(attr: ResourceReference): ResourceValue? {
    val key = if (attr.namespace == ResourceNamespace.ANDROID) "android:${attr.name}" else attr.name
    val theme = themeName?.let(::styleName) ?: return null
    return styleChain(theme, findStyle(theme)).firstNotNullOfOrNull { (_, style) -> style?.items?.get(key) }?.let { ResourceValue(attr, it) }
  }

  /** [value] with its references (`@color/x`, `?attr/y`) followed to the value they end in, or null if one leads nowhere. */
  fun resolveResValue(value: ResourceValue?): ResourceValue? {
    var current = value ?: return null
    repeat(MAX_DEPTH) {
      val url = current.value?.let { ResourceUrl.parse(it) } ?: return current
      val reference = url.resolve(ResourceNamespace.RES_AUTO, ResourceNamespace.Resolver.EMPTY_RESOLVER) ?: return current
      current = (if (url.isTheme) findItemInTheme(reference) else bestMatch(reference)?.resourceValue) ?: return null
    }
    return null
  }

  private fun styleChain(name: String, style: StyleResourceValue?): Sequence<Pair<String, StyleResourceValue?>> =
    generateSequence(styleName(name) to style) { (_, current) ->
        current?.parentStyleName?.let(::styleName)?.let { parent -> parent to findStyle(parent) }
      }
      .take(MAX_DEPTH)

  /**
   * Only the app's styles are searched, so a chain stops at a framework parent such as
   * `android:Theme.Material`, which the Android tools' resolver would look up in the framework's
   * resources.
   */
  private fun findStyle(name: String): StyleResourceValue? =
    bestMatch(ResourceReference(ResourceNamespace.RES_AUTO, ResourceType.STYLE, name))?.resourceValue as? StyleResourceValue

  /** The definition whose folder qualifiers all hold in the configuration, the most specific first. */
  private fun bestMatch(reference: ResourceReference): ResourceItem? =
    repository.getResources(reference).filter { it.configuration.isMatchFor(config) }.maxByOrNull { it.configuration.qualifierCount }

  private fun styleName(reference: String): String = reference.substringAfter("style/").removePrefix("android:")

  companion object {
    private const val MAX_DEPTH = 32
  }
}
