package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.SdkConstants
import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.resources.ResourceRepository
import com.android.ide.common.resources.ResourceResolver
import com.android.resources.ResourceUrl
import com.android.tools.configurations.Configuration
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.model.MergedManifestManager
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.run.activity.DefaultActivityLocator
import com.android.tools.idea.uibuilder.type.LayoutFileType
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import kotlinx.coroutines.guava.await
import org.jetbrains.android.facet.AndroidFacet
import java.util.concurrent.CancellationException

object AndroidResourceResolver {
  private val LOG = Logger.getInstance(AndroidResourceResolver::class.java)

  /**
   * Resolves each reference in [references] in the context of [contextFile].
   *
   * The relevant themes are looked up once, and every reference is then resolved against them
   * in its own read action.
   */
  suspend fun resolveBatch(
    project: Project,
    contextFile: VirtualFile,
    references: List<String>,
  ): Map<String, ResolveResult> {
    // Every failure before resolution starts maps all references to the same error, so the result
    // always has one entry per input.
    val module = ModuleUtilCore.findModuleForFile(contextFile, project)
                  ?: return references.associateWith {
                    ResolveResult.Error("Android module not found for file: ${contextFile.path}")
                  }

    val moduleRepository = StudioResourceRepositoryManager.getInstance(module)
                            ?: return references.associateWith {
                              ResolveResult.Error("Resource repository manager not available for module: ${module.name}")
                            }

    // 1. Setup the context (PSI, Configuration, Themes)
    val path = contextFile.path
    val psiFile =
      readAction {
          val file = PsiManager.getInstance(project).findFile(contextFile) as? XmlFile ?: return@readAction null
          // Only layout XML files are accepted, because themes are taken from the layout's root
          // tag and from the activities that use it.
          if (LayoutFileType.isResourceTypeOf(file)) file else null
        }
        ?: return references.associateWith {
          ResolveResult.Error("Context file is not a supported layout resource: $path")
        }

    val configuration = ConfigurationManager.getOrCreateInstance(module).getConfiguration(contextFile)
    // Themes are found once for the whole batch, so every reference is resolved against the same
    // set.
    val relevantThemes = findThemes(project, psiFile, module, configuration)

    // 2. Resolve each reference in its own read action
    return references.associateWith { refString ->
      val resourceUrl = ResourceUrl.parse(refString) ?: return@associateWith ResolveResult.Success(emptyList())
      readAction {
        // The namespace resolver reads the PSI of the file, so it has to run inside the read
        // action.
        val resolverNamespace = IdeResourcesUtil.getNamespaceResolver(psiFile)
        val resourceRef =
          resourceUrl.resolve(moduleRepository.namespace, resolverNamespace)
            ?: return@readAction ResolveResult.Success(emptyList())
        val appRepository = moduleRepository.appResources

        // Theme attribute references such as "?attr/x" are looked up inside each theme, while
        // "@type/name" references are looked up in the repository.
        if (resourceUrl.isTheme) {
          ResolveResult.Success(
            resolveThemeAttr(
              resourceRef,
              moduleRepository.namespace,
              configuration,
              appRepository,
              relevantThemes,
              project,
            )
          )
        } else {
          ResolveResult.Success(
            resolveNormalResource(
              resourceRef,
              moduleRepository,
              appRepository,
              configuration,
              relevantThemes,
              project,
            )
          )
        }
      }
    }
  }

  /**
   * Resolves a single resource reference string (e.g., "@string/name", "?attr/colorPrimary") in the context of [contextFile].
   * Returns a list of resolved values for each relevant context (config, theme, etc.).
   */
  suspend fun resolve(
    project: Project,
    contextFile: VirtualFile,
    reference: String,
  ): ResolveResult =
    resolveBatch(project, contextFile, listOf(reference))[reference] ?: ResolveResult.Error("Unknown error")

  /**
   * Normalizes a theme name to a valid Android resource reference.
   *
   * @param themeName The theme name to normalize (e.g., "MyTheme", "android:Theme.Material").
   * @return The normalized theme reference (e.g., "@style/MyTheme", "@android:style/Theme.Material").
   */
  private fun normalizeThemeReference(themeName: String): String =
    when {
      // References that already start with "@" or "?" are passed through unchanged, so normalizing
      // twice gives the same result.
      themeName.startsWith("@") || themeName.startsWith("?") -> themeName
      // For example "android:Theme.Material" becomes "@android:style/Theme.Material".
      themeName.startsWith("android:") -> "@android:style/${themeName.removePrefix("android:")}"
      else -> "@style/$themeName"
    }

  /**
   * Resolves a regular resource reference (e.g., `@string/app_name`, `@color/primary`).
   *
   * It iterates over all matching resource items (from different directories/configurations)
   * and resolves them using the appropriate theme resolver if the value is an attribute reference (`?attr/...`).
   */
  private fun resolveNormalResource(
    resourceReference: ResourceReference,
    repoManager: StudioResourceRepositoryManager,
    appRepository: ResourceRepository,
    configuration: Configuration,
    relevantThemes: Set<String>,
    project: Project,
  ): List<ResolvedValue> {
    val repository =
      if (resourceReference.namespace == ResourceNamespace.ANDROID) {
        // Framework references fall back to the app repository when no framework repository is
        // available.
        repoManager.getFrameworkResources(emptySet()) ?: appRepository
      } else {
        appRepository
      }

    val resourceItems = repository.getResources(resourceReference)
    val resolverCache = configuration.settings.resolverCache

    return resourceItems.flatMap { item ->
      val config = item.configuration.qualifierString.ifEmpty { "default" }
      val file = IdeResourcesUtil.getSourceAsVirtualFile(item)
      val relativePath = file?.projectRelativePath(project)
      val contextLabel = if (relativePath != null) "$config ($relativePath)" else config

      val resourceValue = item.resourceValue
      val resourceValueString = resourceValue?.value

      // An attribute value depends on the theme, so it yields one entry per relevant theme instead
      // of a single entry.
      if (resourceValueString != null && resourceValueString.startsWith("?")) { // Attribute reference
        // Resolve against all relevant themes
        relevantThemes.map { themeName ->
          val finalThemeName = normalizeThemeReference(themeName)
          val themeResolver = resolverCache.getResourceResolver(configuration.target, finalThemeName, item.configuration, configuration.overlays)
          val resolved = themeResolver.resolveResValue(resourceValue)
          // Fallback to raw value if resolution fails
          val finalValue = resolved?.value ?: resourceValueString
          ResolvedValue("Theme: $themeName, Config: $contextLabel", finalValue)
        }
      } else {
        // Not an attribute reference, resolve using the configuration's theme
        val defaultTheme = normalizeThemeReference(configuration.theme)
        val defaultThemeResolver = resolverCache.getResourceResolver(configuration.target, defaultTheme, item.configuration, configuration.overlays)
        val resolved = defaultThemeResolver.resolveResValue(resourceValue)
        val finalValue = resolved?.value ?: resourceValueString
        listOf(ResolvedValue(contextLabel, finalValue))
      }
    }
  }

  /**
   * Resolves a theme attribute reference (e.g., `?attr/colorPrimary`) by searching within each of the
   * relevant theme styles.
   */
  private fun resolveThemeAttr(
    resourceReference: ResourceReference,
    moduleNamespace: ResourceNamespace,
    configuration: Configuration,
    appRepository: ResourceRepository,
    relevantThemes: Set<String>,
    project: Project,
  ): List<ResolvedValue> {
    val resolverCache = configuration.settings.resolverCache
    return relevantThemes.flatMap { themeName ->
      val normalizedTheme = normalizeThemeReference(themeName)
      val themeUrl = ResourceUrl.parse(normalizedTheme) ?: return@flatMap emptyList()
      val themeRef = themeUrl.resolve(moduleNamespace, ResourceNamespace.Resolver.EMPTY_RESOLVER) ?: return@flatMap emptyList()

      val themeResources = appRepository.getResources(themeRef)

      // When the theme has no item in the app repository, such as a framework theme, it is
      // resolved once against the full current configuration.
      if (themeResources.isEmpty()) {
        val themeResolver = resolverCache.getResourceResolver(configuration.target, normalizedTheme, configuration.fullConfig, configuration.overlays)
        listOfNotNull(resolveAttrInTheme(themeResolver, resourceReference, "Theme: $themeName, Config: default"))
      } else {
        themeResources.mapNotNull { themeItem ->
          val themeConfig = themeItem.configuration.qualifierString.ifEmpty { "default" }
          val file = IdeResourcesUtil.getSourceAsVirtualFile(themeItem)
          val relativePath = file?.projectRelativePath(project)
          val contextLabel = if (relativePath != null) "$themeName ($relativePath)" else themeName

          // Each theme definition is resolved under its own qualifiers, so values and values-night
          // variants of a theme give separate results.
          val themeResolver = resolverCache.getResourceResolver(configuration.target, normalizedTheme, themeItem.configuration, configuration.overlays)

          resolveAttrInTheme(themeResolver, resourceReference, "Theme: $contextLabel, Config: $themeConfig")
        }
      }
    }
  }

  private fun resolveAttrInTheme(
    resourceResolver: ResourceResolver,
    resourceReference: ResourceReference,
    contextName: String,
  ): ResolvedValue? {
    val themeItem = resourceResolver.findItemInTheme(resourceReference) ?: return null
    val resolvedItem = resourceResolver.resolveResValue(themeItem)
    // The resolved value is preferred, then the raw theme value; a theme item with neither
    // produces no entry.
    val finalValue = (resolvedItem?.value ?: themeItem.value) ?: return null
    return ResolvedValue(contextName, finalValue)
  }

  /**
   * Heuristically finds all themes relevant to the [psiFile].
   *
   * It looks for themes in the following order:
   * 1. `theme` attribute in the layout XML itself (e.g., `tools:theme="..."`).
   * 2. Activities that use this layout.
   * 3. If no theme is found yet, falls back to the default launcher activity.
   * 4. If nothing is found, falls back to the project's App Theme, or the current preview theme.
   */
  private suspend fun findThemes(project: Project, psiFile: XmlFile, module: Module, configuration: Configuration): Set<String> {
    val themes = mutableSetOf<String>()
    val themeProvider = configuration.settings.configModule.themeInfoProvider

    readAction {
      // The tools namespace is checked first, so a preview-only theme wins over android: and app:
      // theme attributes on the root tag.
      psiFile.rootTag?.let { rootTag ->
        (rootTag.getAttributeValue("theme", SdkConstants.TOOLS_URI)
          ?: rootTag.getAttributeValue("theme", SdkConstants.ANDROID_URI)
          ?: rootTag.getAttributeValue("theme", SdkConstants.AUTO_URI))
          ?.let { themes.add(it) }
      }
    }

    // Finding the activities that use the layout needs indexes, so this waits for smart mode
    // rather than running during indexing.
    smartReadAction(project) {
      LayoutUsageFinder.findActivities(psiFile, module).forEach { activityName ->
        themeProvider.getThemeNameForActivity(activityName)?.let { themes.add(it) }
      }
    }

    // The merged manifest is only consulted when the layout and its activities gave no theme, and
    // only for modules with an Android facet.
    if (themes.isEmpty() && AndroidFacet.getInstance(module) != null) {
      try {
        val supplier = MergedManifestManager.getMergedManifestSupplier(module)
        // Awaiting the supplier suspends instead of blocking, which is why this step sits outside
        // any read action.
        val snapshot = supplier.get().await()
        val defaultActivity =
          DefaultActivityLocator.computeDefaultActivity(snapshot.activities.map { DefaultActivityLocator.ActivityWrapper.get(it) })
        if (defaultActivity != null) {
          val themeString = themeProvider.getThemeNameForActivity(defaultActivity)
          if (themeString != null) {
            themes.add(themeString)
          }
        }
      } catch (e: CancellationException) {
        // Cancellation must propagate rather than be logged as a manifest failure; it is caught
        // before the generic Exception handler so the coroutine still stops.
        throw e
      } catch (e: ProcessCanceledException) {
        // The platform requires ProcessCanceledException to be rethrown, never swallowed, so it is
        // handled ahead of the broad catch.
        throw e
      } catch (e: Exception) {
        LOG.warn("Failed to find themes in merged manifest", e)
      }
    }

    // Each fallback runs only while the set is still empty, so an earlier source always takes
    // precedence.
    if (themes.isEmpty()) {
      themeProvider.getAppThemeName()?.let { themes.add(it) }
    }

    if (themes.isEmpty()) {
      // This last step guarantees a non-empty result, so callers always have at least one theme to
      // resolve against.
      themes.add(configuration.theme)
    }

    // Sorting makes the order of per-theme results stable between calls, since a mutable set keeps
    // insertion order and themes arrive from several sources.
    return themes.toSortedSet()
  }
}
