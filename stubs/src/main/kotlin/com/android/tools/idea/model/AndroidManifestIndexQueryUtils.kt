// Stand-in for the Android IDE's manifest index queries (com.android.tools.idea.model): the activities
// of the module's manifest, read as the merged manifest stand-in reads it, with their intent filters.
package com.android.tools.idea.model

import org.jdom.Element
import org.jetbrains.android.facet.AndroidFacet

class ActivityIndexEntry(private val element: Element) {
  val qualifiedName: String?
    get() = element.getAttributeValue("android:name")

  fun hasAction(name: String): Boolean = filters("action").any { it == name }

  fun hasCategory(name: String): Boolean = filters("category").any { it == name }

  private fun filters(kind: String): List<String> =
    element.children.filter { it.name == "intent-filter" }.flatMap { it.children }.filter { it.name == kind }.mapNotNull { it.getAttributeValue("android:name") }
}

class ActivitiesAndAliases(val activities: List<ActivityIndexEntry>)

object AndroidManifestIndexQueryUtils {
  /**
   * Each call reads the module's manifest file rather than querying the IDE's manifest index, and
   * keeps only activity elements, so aliases are never returned.
   */
  @JvmStatic
  fun queryActivitiesFromManifestIndex(facet: AndroidFacet): ActivitiesAndAliases =
    ActivitiesAndAliases(MergedManifestManager.read(facet.module).activities.filter { it.name == "activity" }.map(::ActivityIndexEntry))
}
