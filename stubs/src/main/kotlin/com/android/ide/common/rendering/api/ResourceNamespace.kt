// Stand-in for the Android tools' resource namespaces (com.android.ide.common.rendering.api): the app's
// own (RES_AUTO) or the framework's (ANDROID).
package com.android.ide.common.rendering.api

class ResourceNamespace private constructor(val packageName: String?) {
  /** The namespace URIs of an XML file's prefixes. */
  fun interface Resolver {
    fun prefixToUri(prefix: String): String?

    companion object {
      @JvmField val EMPTY_RESOLVER = Resolver { null }
    }
  }

  companion object {
    @JvmField val RES_AUTO = ResourceNamespace(null)
    @JvmField val ANDROID = ResourceNamespace("android")
  }
}
