/*
 * Reads a React Native project's package.json on the IO dispatcher and collects its dependency
 * names. For monorepos, or roots that do not list react-native, it also collects names from
 * sub-package package.json files. It resolves the combined set against the target project's
 * version catalog and a bundled mapping file. The run method first posts a progress payload, then
 * sets at most one response: a file-not-found error, a serialized ResultPayload, or a generic
 * error. Cancellation is rethrown rather than reported.
 */
package com.android.studio.ml.npa.tools.import_.reactnative

import com.android.studio.ml.npa.tools.ReactNativeWorkspaceUtils
import com.android.studio.ml.npa.tools.import_.common.VersionCatalogReader
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Handler that collects React Native dependencies from package.json files and maps them to version catalog entries.
 */
class ReactNativeDependencyMapperHandler(
  private val args: ReactNativeDependencyMapperTool.Args,
  private val context: ToolContext,
  private val tool: ReactNativeDependencyMapperTool,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(
      SimplePayload(
        args = args,
        thinking = "Mapping dependencies for ${args.sourcePackageJsonPath}",
        progressText = "Dependencies mapped."
      )
    )

    withContext(Dispatchers.IO) {
      val packageJson = VersionCatalogReader.resolveSourceFile(
        args.sourcePackageJsonPath,
        "package.json",
        args.targetProjectPath,
        context.project
      )
      // Uses isFile, so a missing path and a directory both end here with ERR_FILE_NOT_FOUND,
      // before any catalog or mapping loading.
      if (!packageJson.isFile) {
        step.setResponse(Response.error(
          "Cannot find package.json at ${args.sourcePackageJsonPath}",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND
        ))
        return@withContext
      }

      try {
        val isKmp = VersionCatalogReader.isKmpTarget(context.project)
        val catalog = VersionCatalogReader.load(args.targetProjectPath, context.project)
        val mappings = VersionCatalogReader.loadDependencyMappings("react_native_dependencies_mapping.json")

        // A set, so a dependency named in several package.json files is listed and resolved only
        // once.
        val allDeps = mutableSetOf<String>()
        val rootPkgContent = packageJson.readText()
        val rootDeps = tool.extractDependenciesFromPackageJson(rootPkgContent)
        allDeps.addAll(rootDeps)

        val rootDir = packageJson.parentFile
        // Sub-packages are scanned when the root is a monorepo or the root lists no react-native
        // dependency, such as a workspace root whose app lives in a subfolder; a null parent skips
        // the scan.
        if (rootDir != null && (ReactNativeWorkspaceUtils.isMonorepo(rootDir, rootPkgContent) || !rootDeps.contains("react-native"))) {
          ReactNativeWorkspaceUtils.findSubpackageDirectories(rootDir).forEach { subDir ->
            val subPkgJson = java.io.File(subDir, "package.json").takeIf { it.isFile }
            if (subPkgJson != null) {
              // A sub-package whose file fails to read or parse is skipped, so one bad file does
              // not fail the whole mapping.
              try {
                val subPkgContent = subPkgJson.readText()
                allDeps.addAll(tool.extractDependenciesFromPackageJson(subPkgContent))
              } catch (_: Exception) {
                // Ignore unreadable sub-package files
              }
            }
          }
        }

        // Splits the combined names into catalog-resolved entries and names the mapping could not
        // place; isKmp is passed through unchanged.
        val (resolvedDeps, unmapped) = VersionCatalogReader.resolveDependencies(
          allDeps,
          mappings,
          catalog,
          isKmp
        )

        val result = ReactNativeDependencyMapperTool.ResultPayload(
          packageJson.path,
          allDeps.toList(),
          resolvedDeps,
          unmapped
        )

        step.setResponse(Response.success(
          ReactNativeDependencyMapperTool.jsonInstance.encodeToString(
            ReactNativeDependencyMapperTool.ResultPayload.serializer(), result
          )
        ))
      } catch (e: CancellationException) {
        throw e // Re-throw CancellationException to ensure proper coroutine cancellation
      } catch (e: Exception) {
        // Any other failure, including catalog or mapping load errors, becomes an ERROR_OCCURRED
        // response carrying the exception message instead of propagating.
        step.setResponse(Response.error(
          "Failed to parse package.json or map dependencies: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED
        ))
      }
    }
  }
}
