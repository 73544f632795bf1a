/*
 * Loads three onboarding SVG icons as JVM static fields of the nested Onboarding object, resolving
 * each path against that object's class.
 */
package icons

import com.intellij.openapi.util.IconLoader

import kotlin.jvm.JvmField

object SmlAndroidIcons {
  object Onboarding {
    @JvmField val FeatureQuickFixes = IconLoader.getIcon("/icons/feature-quickfixes.svg", SmlAndroidIcons.Onboarding::class.java)
    @JvmField val FeatureCompletion = IconLoader.getIcon("/icons/feature-completion.svg", SmlAndroidIcons.Onboarding::class.java)
    @JvmField val FeatureChat = IconLoader.getIcon("/icons/feature-chat.svg", SmlAndroidIcons.Onboarding::class.java)
  }
}
