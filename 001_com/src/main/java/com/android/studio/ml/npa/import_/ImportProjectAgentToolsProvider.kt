package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.import_.tools.QueryAssetMappingsTool
import com.android.studio.ml.npa.tools.CheckTodosAndFixmesTool
import com.android.studio.ml.npa.tools.import_.flutter.DartPackageAliasResolverTool
import com.android.studio.ml.npa.tools.import_.flutter.DartToComposeTranspilerTool
import com.android.studio.ml.npa.tools.import_.flutter.FlutterAssetMigratorTool
import com.android.studio.ml.npa.tools.import_.flutter.FlutterDependencyMapperTool
import com.android.studio.ml.npa.tools.import_.ios.AnalyzePbxProjTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateInfoPlistTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateStringsTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateXcassetsTool
import com.android.studio.ml.npa.tools.import_.ios.SummarizeStoryboardTool
import com.android.studio.ml.npa.tools.import_.reactnative.ReactNativeAssetMigratorTool
import com.android.studio.ml.npa.tools.import_.reactnative.ReactNativeDependencyMapperTool
import com.android.studio.ml.testgeneration.tools.RunTestWithCoverageTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

class ImportProjectAgentToolsProvider : AbstractToolsProvider() {
  /**
   * Registration runs in the initializer, so every id is in place before the instance can be used.
   */
  init {
    register(ToolSetId.CHECK_TODOS_AND_FIXMES, CheckTodosAndFixmesTool::class)
    // The iOS group also includes QueryAssetMappingsTool, which comes from this feature's own
    // tools package rather than the iOS one.
    register(
      ToolSetId.IMPORT_IOS_TOOLS,
      AnalyzePbxProjTool::class,
      SummarizeStoryboardTool::class,
      MigrateXcassetsTool::class,
      MigrateInfoPlistTool::class,
      MigrateStringsTool::class,
      QueryAssetMappingsTool::class
    )
    register(ToolSetId.RUN_TEST_WITH_COVERAGE, RunTestWithCoverageTool::class)
    register(
      ToolSetId.IMPORT_REACT_NATIVE_TOOLS,
      ReactNativeAssetMigratorTool::class,
      ReactNativeDependencyMapperTool::class
    )
    register(
      ToolSetId.IMPORT_FLUTTER_TOOLS,
      FlutterDependencyMapperTool::class,
      FlutterAssetMigratorTool::class,
      DartPackageAliasResolverTool::class,
      DartToComposeTranspilerTool::class
    )
  }
}
