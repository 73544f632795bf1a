// Stand-in for the Android IDE's launcher activity lookup (com.android.tools.idea.run.activity): the
// first activity of the manifest with the MAIN action and the LAUNCHER category.
package com.android.tools.idea.run.activity

import org.jdom.Element

object DefaultActivityLocator {
  class ActivityWrapper private constructor(val element: Element) {
    val qualifiedName: String?
      get() = element.getAttributeValue("android:name")

    fun hasAction(action: String): Boolean = filters().any { f -> f.children.any { it.name == "action" && it.getAttributeValue("android:name") == action } }

    fun hasCategory(category: String): Boolean = filters().any { f -> f.children.any { it.name == "category" && it.getAttributeValue("android:name") == category } }

    private fun filters() = element.children.filter { it.name == "intent-filter" }

    companion object {
      @JvmStatic fun get(element: Element): ActivityWrapper = ActivityWrapper(element)
    }
  }

  @JvmStatic
  fun computeDefaultActivity(activities: List<ActivityWrapper>): String? =
    activities.firstOrNull { it.hasAction("android.intent.action.MAIN") && it.hasCategory("android.intent.category.LAUNCHER") }?.qualifiedName
}
