// Stand-in for the Android tools' resource values (com.android.ide.common.rendering.api): a resource's
// text as written in its values file, and a style with its parent and items.
package com.android.ide.common.rendering.api

open class ResourceValue(val reference: ResourceReference, val value: String?) {
  val name: String
    get() = reference.name
}

/** A style or theme: its parent's name as written (or implied by a dotted name) and its items by attribute name. */
class StyleResourceValue(reference: ResourceReference, val parentStyleName: String?, val items: Map<String, String>) :
  ResourceValue(reference, null)
