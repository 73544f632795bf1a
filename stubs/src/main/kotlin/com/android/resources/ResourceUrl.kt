// Stand-in for the Android tools' resource URLs (com.android.resources.ResourceUrl): `@[pkg:]type/name`
// and `?[pkg:][type/]name` references.
package com.android.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference

class ResourceUrl private constructor(val type: ResourceType, val name: String, val namespace: String?, val isTheme: Boolean) {
  /** The resource it names: `android:` names the framework's, any other prefix or none the app's own (a non-namespaced app). */
  fun resolve(contextNamespace: ResourceNamespace, resolver: ResourceNamespace.Resolver): ResourceReference? {
    val uri = namespace?.let { resolver.prefixToUri(it) }
    val ns = if (namespace == "android" || uri == ANDROID_URI) ResourceNamespace.ANDROID else contextNamespace
    return ResourceReference(ns, type, name)
  }

  companion object {
    private const val ANDROID_URI = "http://schemas.android.com/apk/res/android"

    @JvmStatic
    fun parse(url: String): ResourceUrl? {
      val isTheme = url.startsWith("?")
      if (!isTheme && !url.startsWith("@")) return null
      val body = url.substring(1).removePrefix("+")
      // A `*` for private access, as in `@*android:string/x`, stays in the prefix here, so it
      // resolves to the app's namespace, while the Android tools' parser reads it as a
      // private-access flag.
      val prefix = body.substringBefore('/').substringBefore(':', "").ifEmpty { null }
      val rest = if (prefix != null) body.substringAfter(':') else body
      val typeName = if ('/' in rest) rest.substringBefore('/') else if (isTheme) "attr" else return null
      val name = rest.substringAfter('/')
      val type = ResourceType.fromClassName(typeName) ?: return null
      return if (name.isEmpty()) null else ResourceUrl(type, name, prefix, isTheme)
    }
  }
}
