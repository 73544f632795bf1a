// Stand-in for the Android IDE's rendering configuration (com.android.tools.configurations): the
// resources a file of a module is resolved against, in the default (day) configuration, with the
// app's theme from its manifest.
package com.android.tools.configurations

import com.android.ide.common.resources.ResourceResolver
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.tools.idea.model.MergedManifestManager
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.intellij.openapi.module.Module
import org.jetbrains.android.facet.AndroidFacet

class Configuration(val module: Module) {
  val settings: ConfigurationSettings = ConfigurationSettings(module)

  /** The platform that renders: none in the stand-in host, whose resources are the app's alone. */
  val target: Any? = null

  val fullConfig: FolderConfiguration = FolderConfiguration.createDefault()

  val overlays: List<Any> = emptyList()

  /** The app's theme, or the platform's default theme. */
  val theme: String
    get() = settings.configModule.themeInfoProvider.getAppThemeName() ?: "@android:style/Theme.Material.Light"

  /** The screen a render draws on; a preview sets it to its size. */
  var device: Device? = null

  val resourceResolver: ResourceResolver
    get() = settings.resolverCache.getResourceResolver(target, theme, fullConfig, overlays)
}

/** A screen of [widthDp] by [heightDp]; the stand-in host's screens are rectangular. */
class Device(val widthDp: Int, val heightDp: Int) {
  /**
   * Always false in this stub, whereas the SDK's Device reports true when the device's screen is
   * round.
   */
  val isScreenRound: Boolean
    get() = false
}

class ConfigurationSettings(module: Module) {
  val resolverCache = ResolverCache(module)

  val configModule = ConfigurationModelModule(module)
}

class ResolverCache(private val module: Module) {
  /**
   * Ignores target and overlays and builds a new resolver on each call, unlike the IDE's cache,
   * which keeps resolvers it has built.
   */
  fun getResourceResolver(target: Any?, themeStyle: String, config: FolderConfiguration, overlays: List<Any>): ResourceResolver =
    ResourceResolver(StudioResourceRepositoryManager.getInstance(AndroidFacet.getInstance(module)!!).appResources, themeStyle, config)
}

class ConfigurationModelModule(module: Module) {
  val themeInfoProvider = ThemeInfoProvider(module)
}

/** The themes the manifest gives the app and its activities. */
class ThemeInfoProvider(private val module: Module) {
  fun getAppThemeName(): String? = MergedManifestManager.read(module).applicationTheme

  fun getThemeNameForActivity(activity: String): String? =
    MergedManifestManager.read(module).let { manifest ->
      manifest.activities.firstOrNull { it.getAttributeValue("android:name") == activity }?.getAttributeValue("android:theme") ?: manifest.applicationTheme
    }
}
