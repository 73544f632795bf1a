/*
 * Builds the skills and tool sets for an agent-driven migration from an optional source profile to
 * a target profile, which defaults to Android. Each property is a getter, so every access rebuilds
 * its value from the current profiles. The coder and critic tool sets differ: the coder set drops
 * device and user-interaction tools, while the critic set keeps device tools.
 */
package com.android.studio.ml.npa.import_

import com.google.studiobot.datamodel.tools.ToolSetId

data class MigrationConfiguration(
  val source: SourceMigrationProfile?,
  val target: TargetMigrationProfile = AndroidTargetMigrationProfile,
) {
  val skills: List<MigrationSkillCategory>
    get() =
      buildList {
        add(MigrationSkillCategory.COMMON)
        // A null source adds no skills; this is a list, so a skill shared with the target appears
        // twice.
        addAll(source?.skills ?: emptyList())
        addAll(target.skills)
      }

  /**
   * Removal runs after all additions, so an id such as DEPLOY stays out even if source coder
   * extensions add it.
   */
  val coderTools: Set<ToolSetId>
    get() =
      buildSet {
        addAll(ToolSetId.defaultAgentToolList)
        addAll(
          setOf(
            ToolSetId.NPA_GENERATE_IMAGE,
            ToolSetId.WEB_SEARCH,
            ToolSetId.KNOWLEDGE_BASE,
            ToolSetId.NPA_RECALL,
            ToolSetId.DELETE_FILE,
            ToolSetId.CHECK_TODOS_AND_FIXMES,
            ToolSetId.RUN_TEST_WITH_COVERAGE,
          )
        )
        // Tech stack specific tools from source extensions
        source?.coderExtensions?.toolSetIds?.let { addAll(it) }

        // Remove device and user interaction tools
        removeAll(
          setOf(
            ToolSetId.RENDER_COMPOSE_PREVIEW,
            ToolSetId.DEPLOY,
            ToolSetId.LIST_DEVICES,
            ToolSetId.CONNECT_DEVICE,
            ToolSetId.SCREENSHOT,
            ToolSetId.ADB_SHELL_INPUT,
            ToolSetId.LOGCAT,
            ToolSetId.UI_STATE,
            ToolSetId.ASK_USER,
            ToolSetId.WAIT,
            ToolSetId.TASK,
          )
        )
      }
  /**
   * There is no removal step, so any tool from source critic extensions is kept.
   */
  val criticTools: Set<ToolSetId>
    get() = buildSet {
      addAll(
        setOf(
          ToolSetId.LIST_DEVICES,
          ToolSetId.CONNECT_DEVICE,
          ToolSetId.LOGCAT,
          ToolSetId.UI_STATE,
          ToolSetId.ADB_SHELL_INPUT,
          ToolSetId.DEPLOY,
          ToolSetId.WAIT,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.LIST_FILES,
          ToolSetId.FIND_FILES,
          ToolSetId.GREP,
          ToolSetId.BUILD_PROJECT,
          ToolSetId.TEST_PROJECT,
          ToolSetId.RUN_SHELL_TOOL,
          ToolSetId.SYNC_PROJECT,
          ToolSetId.NPA_RECALL,
          ToolSetId.RENDER_COMPOSE_PREVIEW,
          ToolSetId.RUN_TEST_WITH_COVERAGE,
          ToolSetId.CHECK_TODOS_AND_FIXMES,
        )
      )

      // Tech stack specific tools from source extensions
      source?.criticExtensions?.toolSetIds?.let { addAll(it) }
    }

  /**
   * A target description "X" yields "- X".
   */
  val targetExplanationBullet: String
    get() = "- ${target.description}"
}
