/*
 * Collects a snapshot of an Android project: its build system and, for each module with an Android
 * facet, its themes, layout folder qualifiers, manifest activities, Fragment subclasses and
 * Composable functions. gather runs all lookups inside one read action. It narrows the module list
 * to targetModule when one is given, then calls each per-module gatherer in turn and packs the
 * results into ModuleMetadata. Build-system detection matches the first applicable project-system
 * extension by id. Every list except activities is deduplicated or sorted, so the output order
 * does not depend on index order.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.AndroidXConstants
import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.model.AndroidManifestIndexQueryUtils
import com.android.tools.idea.projectsystem.EP_NAME
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.util.androidFacet
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch
import com.intellij.psi.search.searches.ClassInheritorsSearch
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.android.facet.AndroidFacet

object AppMetadataGatherer {
  /**
   * Suspends until read access is granted; the PSI, index and resource lookups below all run under
   * that single readAction.
   */
  suspend fun gather(project: Project, targetModule: Module? = null): AppMetadata {
    return readAction {
      val buildSystem = detectProjectSystem(project)
      val modules =
          ModuleManager.getInstance(project).modules.let {
            // If targetModule is not one of the project's modules, the filter yields nothing and
            // the result has no modules.
            if (targetModule != null) it.filter { m -> m == targetModule } else it.toList()
          }
      val moduleMetadataList =
          modules.mapNotNull { module ->
            val facet = module.androidFacet ?: return@mapNotNull null
            val themes = gatherThemes(module)
            val qualifiers = gatherQualifiers(facet)
            val activities = gatherActivities(facet)
            val fragments = gatherFragments(project, module)
            val composables = gatherComposables(project, module)

            ModuleMetadata(
                name = module.name,
                themes = themes,
                layoutQualifiers = qualifiers,
                activities = activities,
                fragments = fragments,
                composables = composables,
            )
          }

      AppMetadata(buildSystem = buildSystem, modules = moduleMetadataList)
    }
  }

  fun detectBuildSystem(project: Project): BuildSystem {
    // The first provider whose isApplicable returns true wins; if none matches, the id is null and
    // the when falls through to UNKNOWN.
    val projectSystem = EP_NAME.extensionList.find { it.isApplicable(project) }
    return when (projectSystem?.id) {
      "com.android.tools.idea.GradleProjectSystem" -> BuildSystem.GRADLE
      "com.android.tools.asfp.projectSystem.AsfpProjectSystemProvider" -> BuildSystem.BAZEL
      "com.android.tools.idea.LightbuildProjectSystem" -> BuildSystem.LUME
      "com.google.idea.blaze.BlazeProjectSystem" -> BuildSystem.BLAZE
      "com.google.idea.blaze.BazelProjectSystem" -> {
        val path = project.basePath
        if (path != null) {
          // A Bazel provider maps to BAZEL only when .bazelproject exists and .blazeproject does
          // not; with both files present, neither file, or no basePath, the result is BLAZE.
          if (!Files.exists(Path.of(path, ".blazeproject")) &&
              Files.exists(Path.of(path, ".bazelproject"))) {
            BuildSystem.BAZEL
          } else {
            BuildSystem.BLAZE
          }
        } else {
          BuildSystem.BLAZE
        }
      }
      else -> BuildSystem.UNKNOWN
    }
  }

  /**
   * Returns the detected build system's display name when known; otherwise the applicable
   * provider's id, and finally the project system's simple class name.
   */
  fun detectProjectSystem(project: Project): String {
    val buildSystem = detectBuildSystem(project)
    if (buildSystem != BuildSystem.UNKNOWN) {
      return buildSystem.displayName
    }
    // Fall back to the applicable provider's id, then to the project system's class name.
    val provider = EP_NAME.extensionList.find { it.isApplicable(project) }
    provider?.id?.takeIf { it.isNotEmpty() }?.let { return it }
    val projectSystemUtil = project.getProjectSystem()
    return projectSystemUtil.javaClass.simpleName
  }

  private fun gatherThemes(module: Module): List<String> {
    val facet = module.androidFacet ?: return emptyList()
    val themeNames = mutableSetOf<String>()

    val moduleResources = StudioResourceRepositoryManager.getModuleResources(facet)
    val styleMap = moduleResources.getResources(ResourceNamespace.RES_AUTO, ResourceType.STYLE)

    // The manifest file only anchors the configuration whose resource resolver decides theme
    // status; with neither a manifest nor a project file, no themes are reported.
    val manifestFile =
        SourceProviderManager.getInstance(facet).mainManifestFile
            ?: module.project.projectFile
            ?: return emptyList()

    val config = ConfigurationManager.getOrCreateInstance(module).getConfiguration(manifestFile)
    val resolver = config.resourceResolver

    // Collecting into a set merges styles that share a name, and sorting gives a stable order.
    for (r in styleMap.values()) {
      val sv = r.resourceValue as? StyleResourceValue ?: continue
      if (resolver.isTheme(sv, null)) {
        themeNames.add(r.name)
      }
    }
    return themeNames.sorted()
  }

  private fun gatherQualifiers(facet: AndroidFacet): List<String> {
    val qualifiers = mutableSetOf<String>()
    val sourceProviders = SourceProviderManager.getInstance(facet).sources
    for (resDir in sourceProviders.resDirectories) {
      resDir.children?.forEach { child ->
        if (child.isDirectory && child.name.startsWith("layout")) {
          val folderConfig = FolderConfiguration.getConfigForFolder(child.name)
          val qualifierString = folderConfig?.qualifierString
          if (!qualifierString.isNullOrEmpty()) {
            qualifiers.add(qualifierString)
          }
        }
      }
    }
    return qualifiers.sorted()
  }

  private fun gatherActivities(facet: AndroidFacet): List<ActivityMetadata> {
    val activities = mutableListOf<ActivityMetadata>()
    val indexResults = AndroidManifestIndexQueryUtils.queryActivitiesFromManifestIndex(facet)
    for (activityInfo in indexResults.activities) {
      val fqn = activityInfo.qualifiedName ?: continue
      // An activity counts as a launcher only if it declares both the LAUNCHER category and the
      // MAIN action; entries without a qualified name are skipped, and the index order is kept.
      val isLauncher =
          activityInfo.hasCategory("android.intent.category.LAUNCHER") &&
              activityInfo.hasAction("android.intent.action.MAIN")
      activities.add(ActivityMetadata(fqn, isLauncher))
    }
    return activities
  }

  private fun gatherFragments(project: Project, module: Module): List<String> {
    // The Fragment base class is looked up across all scopes, including libraries, but inheritors
    // are searched only in the module. If the class cannot be found, the result is empty.
    val fragmentBaseClass =
        JavaPsiFacade.getInstance(project).findClass(
            AndroidXConstants.CLASS_V4_FRAGMENT.newName(), GlobalSearchScope.allScope(project)) ?: return emptyList()

    val query =
        ClassInheritorsSearch.search(
            fragmentBaseClass, GlobalSearchScope.moduleScope(module), true)
    // Passing true makes the search include indirect subclasses, and anonymous classes with no
    // qualified name are dropped.
    return query.asSequence().mapNotNull { it.qualifiedName }.sorted().toList()
  }

  private fun gatherComposables(project: Project, module: Module): List<String> {
    val composableAnnotation =
        JavaPsiFacade.getInstance(project).findClass(
            "androidx.compose.runtime.Composable", GlobalSearchScope.allScope(project)) ?: return emptyList()

    val query =
        AnnotatedElementsSearch.searchPsiMethods(
            composableAnnotation, GlobalSearchScope.moduleScope(module))

    // Each Composable is named "containingClass.method", or just the method name when there is no
    // containing class; distinct collapses overloads that share a name.
    return query
        .asSequence()
        .map { method ->
          val containingClass = method.containingClass?.qualifiedName
          if (containingClass != null) {
            "$containingClass.${method.name}"
          } else {
            method.name
          }
        }
        .distinct()
        .sorted()
        .toList()
  }
}
