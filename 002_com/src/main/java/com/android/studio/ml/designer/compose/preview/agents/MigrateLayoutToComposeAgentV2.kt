/*
 * Builds the agent setup that migrates an Android XML layout to Jetpack Compose. The setup is a
 * manager agent whose system prompt is assembled from a stored template, gathered project metadata
 * and generated phase text, with nested sub-agents for functional analysis, planning, coding and,
 * when enabled, screenshot capture and visual comparison. createAgentConfig is the entry point; it
 * calls createCoderConfig for the coder sub-agent, which in turn nests theme-extraction and
 * interaction-migration agents. One boolean from isScreenshotVerificationEnabled picks the phase
 * list, the sub-agent set and several prompt passages in both builders.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.agents.CoderAgent
import com.android.studio.ml.agents.PlannerAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.ExtractThemeAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.FunctionalAnalysisAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.InteractionMigrationAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.LayoutMigrationConstants
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.ScreenshotAgent
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.VisualCompareAgent
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadata
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadataGatherer
import com.android.studio.ml.designer.compose.preview.agents.tools.BuildSystem
import com.android.studio.ml.npa.PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES
import com.android.studio.ml.npa.PromptConstants.ANDROID_PROJECT_COMMON_PROMPT
import com.android.studio.ml.npa.PromptConstants.MANAGER_AGENT_ROLE
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.progressui.withProgressUi
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SectionOperationBuilder
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.datamodel.tools.ToolSetId.ASK_USER
import com.google.studiobot.datamodel.tools.ToolSetId.Companion.defaultAgentToolList
import com.google.studiobot.datamodel.tools.ToolSetId.FIND_FILES
import com.google.studiobot.datamodel.tools.ToolSetId.GREP
import com.google.studiobot.datamodel.tools.ToolSetId.KNOWLEDGE_BASE
import com.google.studiobot.datamodel.tools.ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS
import com.google.studiobot.datamodel.tools.ToolSetId.LIST_FILES
import com.google.studiobot.datamodel.tools.ToolSetId.LOCATE_ANDROID_RESOURCES
import com.google.studiobot.datamodel.tools.ToolSetId.READ_FILE
import com.google.studiobot.datamodel.tools.ToolSetId.RESOLVE_RESOURCE
import com.google.studiobot.datamodel.tools.ToolSetId.RUN_JOURNEY
import com.google.studiobot.datamodel.tools.ToolSetId.RUN_SHELL_TOOL
import com.google.studiobot.datamodel.tools.ToolSetId.SET_PLAN_STATE
import com.google.studiobot.datamodel.tools.ToolSetId.TASK
import com.google.studiobot.datamodel.tools.ToolSetId.UPDATE_PROGRESS_UI
import com.google.studiobot.datamodel.tools.ToolSetId.WRITE_FILE
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

/**
 * Stateless holder: every call rebuilds prompts and sub-agent configurations from the project and
 * current flag values, so nothing is cached between migrations.
 */
object MigrateLayoutToComposeAgentV2 {

  /**
   * Assembles the manager prompt in three steps: template substitution, an optional test-mode
   * override, then appending app metadata. It then wraps that prompt together with the tool set
   * and the chosen sub-agents into one task agent exposed as migrate_layout_to_compose. It
   * suspends because metadata gathering suspends.
   */
  suspend fun createAgentConfig(project: Project): AgentConfiguration {
    // Gathered once per configuration; it is used only through toPromptFormat in the system
    // instructions below, so the manager sees project structure as of this call.
    val appMetadata: AppMetadata = AppMetadataGatherer.gather(project)
    // Raw template fetched by key; it is expected to contain the {{MIGRATION_PHASES}} and
    // {{ARTIFACTS_PATH}} placeholders. String.replace leaves the text unchanged when a placeholder
    // is absent.
    val rawManagerPrompt = PromptManager.getInstance().getPrompt("migrate/manager_prompt")

    // Computed once here and reused for the phase list, the test-mode override text and the
    // sub-agent list, so these three stay consistent within one configuration.
    val screenshotVerificationEnabled = isScreenshotVerificationEnabled(project)

    // Generate phase list dynamically and inject it inside the prompt placeholder
    val phaseListContent = LayoutMigrationConstants.getPhaseList(screenshotVerificationEnabled)
    // Normalize path separators.
    val managerPromptContent =
      rawManagerPrompt
        .replace("{{MIGRATION_PHASES}}", phaseListContent)
        .replace(
          "{{ARTIFACTS_PATH}}",
          FileUtil.toSystemIndependentName(LayoutMigrationConstants
            .getArtifactsDirectory(project)
            .path
          ),
        )

    // In unit test mode the manager gets an extra "Environment Overrides" section that skips
    // planning and user approval. The ASK_USER tool set is still granted below; only the prompt
    // text forbids using it.
    val managerPrompt =
      if (ApplicationManager.getApplication().isUnitTestMode) {
        // The phase sequence spelled out here matches the sub-agent choice further down: five
        // phases when screenshot verification is on, three coder phases otherwise.
        val phaseOverrides = if (screenshotVerificationEnabled) {
          "Immediately proceed to the Baseline Screenshot Test Creation phase (calling generate_screenshot_test), followed by the Code Migration phase (calling coder_agent), the Functional Parity Adaptation phase (calling coder_agent), the Visual Parity Verification phase (calling layout_visual_compare_agent), and the Clean-up & Final Verification phase (calling coder_agent)."
        } else {
          "Immediately proceed to the Code Migration phase (calling coder_agent), followed by the Functional Parity Adaptation phase (calling coder_agent), and the Clean-up & Final Verification phase (calling coder_agent)."
        }
        // Appended after a blank line, so the override section always comes last, after every
        // substituted placeholder.
        managerPromptContent + "\n\n" +
          "### Environment Overrides\n" +
          "- **CRITICAL (Non-Interactive Test Environment):** The Planning phase is bypassed. $phaseOverrides Do NOT ask for approval. Do NOT use the ask_user tool."
      } else {
        // Outside tests the substituted template is used as is.
        managerPromptContent
      }
    // trimIndent runs after interpolation, so the common indent is measured over the inserted
    // prompt and metadata lines as well as the template's own lines.
    val systemInstructions =
      """
      $managerPrompt

      The following provides insight into the application's overall structure, including themes to gauge the styling system in use, resource layout qualifiers indicating what form factors the app supports, activities and fragments to help construct the navigation hierarchy, and current Compose usage to measure migration progress:

      ${appMetadata.toPromptFormat()}
      """
        .trimIndent()
    // First sub-agent in either list. Its report is what the planner description below asks the
    // manager to pass along by path.
    val functionalAnalysisSubAgent = FunctionalAnalysisAgent.create(project)
    // Built by createCoderConfig. That method decides on screenshot verification again by itself
    // rather than taking the value computed above.
    val coderSubAgent = createCoderConfig(project)

    // Becomes the planner's whatToDo text; it tells the manager to put the absolute layout path
    // and the analysis report path into its prompt to the planner.
    val plannerToolDescription =
      """Invokes the layout migration planner agent to analyze the project context, locate and resolve layout XML resources, review the functional analysis report, and create the layout migration plan. Pass the absolute path of the layout XML file and the functional analysis report path in the prompt."""
        .trimIndent()

    // The planner gets resource location and resolution on top of the layout migration tools. It
    // shares the manager's scoped write permissions and has validation turned on.
    val plannerSubAgent =
      PlannerAgent.getAgentConfig(
        LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
        additionalPermissions =
          setOf(ToolSetId.LOCATE_ANDROID_RESOURCES, ToolSetId.RESOLVE_RESOURCE),
        roleDescription = "Plans the migration of a legacy layout XML file to Jetpack Compose.",
        whatToDo = plannerToolDescription,
        output = "The layout XML migration plan, including leaf-node dependencies and risk analysis.",
        permissions = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
        enableValidation = true,
      )

    // List order follows the phase order given in the prompt: analysis, planning, optional
    // screenshot baseline, coding, optional visual comparison.
    val subAgents =
      if (screenshotVerificationEnabled) {
        // Screenshot and visual-compare agents are created only on this branch, so with
        // verification off neither is constructed or reachable from the manager.
        val screenshotSubAgent = ScreenshotAgent.create(project)
        val visualCompareAgent = VisualCompareAgent.create(project)
        listOf(
          functionalAnalysisSubAgent,
          plannerSubAgent,
          screenshotSubAgent,
          coderSubAgent,
          visualCompareAgent,
        )
      } else {
        // Without screenshot verification the manager can delegate to exactly three agents.
        listOf(functionalAnalysisSubAgent, plannerSubAgent, coderSubAgent)
      }

    // Used as whatToDo in the tool info below, which describes the manager when it is itself
    // offered as a tool.
    val managerDescription =
      "Orchestrates the migration of Android XML layouts to Jetpack Compose by discovering layout candidates, aligning with the user, planning, and delegating execution."

    // functionName is the name under which this whole workflow is exposed. The second, unnamed
    // argument is passed positionally between named ones.
    val agentToolInfo =
      AgentToolInfo(
        functionName = "migrate_layout_to_compose",
        "Migrates Android XML layouts to Jetpack Compose.",
        whatToDo = managerDescription,
        output = "The result of the migration workflow.",
      )

    // Combines the prompt operations, wrapped for progress UI under the title "View to Compose
    // Migration", with the manager's own tools, the nested sub-agents and the task-agent flag into
    // one configuration.
    val agentConfig =
      AgentConfigurations.customAgent(
        promptConfig =
          withProgressUi(
            PromptSectionOperationBuilder.build {
              // The persona is the common project prompt followed by the manager role text, joined
              // by a blank line.
              replace(
                PromptSectionType.PERSONA,
                ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + MANAGER_AGENT_ROLE,
              )
              // Carries the template, any test override and the app metadata built above.
              replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
              // The general Android guidelines go into the domain section, which keeps them apart
              // from the migration-specific system instructions.
              replace(PromptSectionType.DOMAIN_INSTRUCTIONS, ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
              // The default project structure and tool instruction sections are dropped, so
              // structural context reaches the manager only through the appended app metadata.
              remove(PromptSectionType.PROJECT_STRUCTURE)
              remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            "View to Compose Migration",
          ),
        toolSetIds =
          setOf(
            LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
            SET_PLAN_STATE,
            READ_FILE,
            WRITE_FILE,
            LIST_FILES,
            FIND_FILES,
            GREP,
            ASK_USER,
            KNOWLEDGE_BASE,
            UPDATE_PROGRESS_UI,
          ),
        nestedConfigs = subAgents,
        isTaskAgent = true,
        agentToolInfo = agentToolInfo,
        permissions = LayoutMigrationConstants.SCOPED_WRITE_PERMISSIONS,
      )

    // Returned unchanged, and the caller owns it. Nothing here keeps a reference to it.
    return agentConfig
  }

  /**
   * Builds the execution sub-agent that carries out one migration phase per call. Its domain
   * instructions are a raw template that embeds phase text chosen by the screenshot flag. The
   * artifacts path is then substituted, and an override section is appended when screenshot
   * verification is off. The result is handed to CoderAgent together with a trimmed default tool
   * list and two nested helper agents.
   */
  fun createCoderConfig(project: Project): AgentConfiguration {
    // Evaluated independently of createAgentConfig; both rely on the same flag and build-system
    // check to agree.
    val screenshotVerificationEnabled = isScreenshotVerificationEnabled(project)
    // `${'$'}{ARTIFACTS_PATH}` yields the literal text ${ARTIFACTS_PATH}, which is not a Kotlin
    // template, so the path can be replaced afterwards. The two `if` templates insert one-line
    // alternatives, so the line count and indentation stay the same either way.
    val coderDomainInstructions =
      """
      ## Progress UI Progress Reporting & Single-Phase Execution Scope (CRITICAL MANDATE)
      You are an execution sub-agent invoked by the manager for **one specific migration phase at a time** (Code Migration, Functional Parity Adaptation, or Clean-up & Final Verification).
      The task Progress UI structure has already been initialized by the manager agent.
      You are STRICTLY FORBIDDEN from calling `update_progress_ui` with `action = "INITIALIZE"`.
      - **Single-Phase Execution Mandate**: In each invocation, execute **ONLY the single phase assigned in the manager's prompt**, call `update_progress_ui(action = "UPDATE_STEP", stepId = "<ASSIGNED_PHASE_ID>", status = "RUNNING" | "COMPLETED")` strictly for that assigned phase, run `audit_implementation` scoped to that assigned phase and the files you created, modified, or deleted in this turn (in Clean-up & Final Verification, also pass the cumulative file list from the manager's prompt so the final audit covers the whole migration), and hand off back to the manager. Do NOT advance into subsequent phases in the same turn, and during Code Migration or Functional Parity Adaptation keep legacy XML layout files on disk.
      - **Phase-Scoped Search Budget**: The Scaffolding-First Mandate and Strict Search Budget apply only to Code Migration. In Functional Parity Adaptation, first read the existing tests, the migrated composables, and the feature flag wrapper listed in the manager's prompt before editing tests. In Clean-up & Final Verification, first search for every remaining reference to the legacy layout and View classes before deleting or editing anything.

      1. **Code Migration (`stepId = "CODE_MIGRATION"`)**: Implement the Jetpack Compose composables and branch or replace the host controller per `${'$'}{ARTIFACTS_PATH}/view_migration_plan.artifact.md`.
         - **Theme Extraction (`extract_theme`)**: Invoke the `extract_theme` sub-agent (passing the target XML layout path) to extract and map theme attributes, colors, and typography into the project's Compose theme files.
         - **Execution Order**:
           1. Upon entering Code Migration (after completing Baseline Screenshot Test Creation if enabled and running `locate_android_resources` / `resolve_resource`), immediately create and write the UI state data models (`*UiState.kt`) and core composables.
           2. Wire the host controller (`ViewHolder` / `Fragment` / `Activity` / Custom `View`).
           3. If feature flag declaration requires external multi-file GCL or remote config changes, provide a clean local boolean wrapper or parameter override first to achieve early compilation.
         - **Interactions & Animations (`migrate_interactions_and_animations`)**: If complex user interactions, gestures, drag-and-drop mechanics, or animations are present in the legacy View or documented in `${'$'}{ARTIFACTS_PATH}/view_functional_analysis.md`, invoke the `migrate_interactions_and_animations` sub-agent (passing the migrated Compose file path, legacy View class path, and `${'$'}{ARTIFACTS_PATH}/view_functional_analysis.md`) to fully implement them without stubs.
         - **Zero-Overlap Coexistence & Scoped Non-Interference Mandate**:
           - Migrations are often incremental within hybrid containers that may already host other Compose components or unmigrated sibling Views.
           - Mutual exclusivity and non-interference apply strictly between the **specific legacy View representation being migrated** and its **new Compose counterpart**.
           - For the migrated unit, ensure only one representation is active, measured, laid out, or drawn at any time (e.g., by branching subtree inflation, isolating/detaching/hiding only the target legacy views, or bypassing the target component's custom `onMeasure`/`onLayout`/`onDraw` paths). Do NOT wipe or disrupt unrelated sibling Views or pre-existing Compose components in the container.
           - Scope controller and binding branching (`if/else`) around the migrated unit so its legacy binding/listener logic does not execute in parallel when Compose is active, while preserving shared container setup and binding for unmigrated sibling components.
         - **Strict Model-to-State Data Flow (No View-Scraping)**: Populate every field the legacy view rendered, deriving each `*UiState` property from domain models and method arguments, never from dummy empty strings or null placeholders. You are FORBIDDEN from reading getters (`view.getText()`, `view.getDrawable()`) off legacy View widgets: when Compose is active those views are bypassed or hidden and return empty, null, or stale values.
         - **Async Asset, Icon & Custom Canvas Handling**: Map static drawables to `painterResource`. Never render empty `Box(Modifier.size(...))` placeholders for visible icons (such as attachment, star, badge, or status icons)—always render an `Icon` or `Image` using `painterResource` or Material `Icons.*`. Never call `.toBitmap()` on an unresolved or asynchronously loaded drawable at bind time; when converting an already-resolved `Drawable` inside `@Composable`, wrap `drawable.toBitmap(width = drawable.intrinsicWidth.coerceAtLeast(1), height = drawable.intrinsicHeight.coerceAtLeast(1)).asImageBitmap()` inside `remember(drawable)`, or wrap custom canvas drawables in `AndroidView`. Handle blank strings when deriving monogram initials.
         - **Resource & Asset Verification (No Hallucinated Resources)**: Do NOT guess resource IDs (`R.drawable.*`, `R.string.*`). Every referenced resource must already exist in the XML layout or module resources; otherwise use standard Compose Material icons (`androidx.compose.material.icons.Icons.*`).
         - **First-Pass Build Definition Reuse**: Before modifying build configuration files, ALWAYS read the host controller's existing module or package build file first. Prefer adding new Compose source files directly within the existing module/package (reusing its verified build configuration and dependency declarations) rather than creating new sub-modules or sub-packages with guessed dependency names.
         - **Linter-Safe Feature Flag Wrapper (`AtomicBoolean`) & Kotlin Lint Hygiene**: When providing a local feature flag helper or test override in Kotlin/Java, use `java.util.concurrent.atomic.AtomicBoolean` (e.g., `private val override = AtomicBoolean(false)`) instead of mutable `static var` boolean fields (which fail `StaticField` static analysis checks), and do NOT modify shared external test rules or remote experiment codegen files. In Kotlin source and test files, never use the `!!` operator (`DoubleHashbangsProhibited`; use safe calls `?.` or `checkNotNull(...)`) and never write Java-style `/* param= */` parameter comments (`ParameterName` lint check; use Kotlin named arguments `param = value` when calling Kotlin functions, and plain positional arguments without `/* param= */` comments when calling Java methods/constructors).
         - **Accessibility (`CustomAccessibilityAction`), Click Forwarding & RecyclerView Lifecycle Hygiene**: When a row/card uses `clickable` or `combinedClickable` (which merges descendant semantics) and contains secondary interactive controls (e.g., Star/Favorite toggle, Avatar selection, or Overflow button), expose `CustomAccessibilityAction` via `Modifier.semantics { customActions = listOf(...) }` on the row so TalkBack/accessibility services can invoke secondary actions on the merged node, and forward primary row clicks/long-clicks to `composeView.performClick()` / `composeView.performLongClick()` (never leave no-op click lambdas). When instantiating a `ComposeView` inside a `RecyclerView.ViewHolder` or pooled adapter, explicitly configure `setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)` (or `DisposeOnViewTreeLifecycleDestroyed`).
         - **Java-Compose Interoperability (Inline Value Classes)**: When `*UiState` models are constructed from Java host controllers, do NOT require `@JvmInline` value classes (`Color`, `Dp`) in Java-accessible constructors. Provide secondary constructors or factory methods taking `@ColorInt int`, `float` dp values, or `String`.
         - **Guava vs. Java 8 Optional**: Check imports before generating `Optional` handling. For `com.google.common.base.Optional`, use `.isPresent()`/`.get()`, `.orNull()`, or `.or(fallback)`; never `.ifPresent()`.
         - **Anti-Stall Constraint**: Do NOT hunt for existing migration examples or unrelated feature flags. Adhere strictly to the design in `${'$'}{ARTIFACTS_PATH}/view_migration_plan.artifact.md`.
         - **Search Budget**: Excluding mandatory resource discovery tools (`locate_android_resources`, `resolve_resource`) and reading the migration plan artifacts, limit exploratory source file reads to at most 3 targeted file inspections within the target module directory before writing the first composable.
      2. **Functional Parity Adaptation (`stepId = "FUNCTIONAL_PARITY"`)**: Load the `adapt-view-tests` skill, adapt existing functional/unit tests for Compose, and verify they pass.
         - **Dual-State Host Integration Test Requirement**: In host integration tests for the containing component (`Activity`, `Fragment`, `ViewGroup`, `ViewHolder`, or `Dialog`), verify behavior under both flag states:
           - `flag = false`: For the migrated component, only the legacy View representation is active and rendered with domain data, without Compose interference. Surrounding hybrid/sibling components remain intact.
           - `flag = true`: For the migrated component, only the Compose representation is active and rendered with domain data, without legacy View rendering or layout interference. Surrounding hybrid/sibling components remain intact.
         - **Flag Lifecycle & Active Execution Verification**: Enable the flag BEFORE the host component is constructed (or re-instantiate it after toggling), then assert the `ComposeView` is attached and that Compose semantics (`onNodeWithText`, `onNodeWithTag`) render real domain data, so a test cannot silently pass on the legacy path.
         ${if (screenshotVerificationEnabled) {"""- **Visual Suite Exemption**: Because visual screenshot tests are verified separately by the manager during Visual Parity Verification, you MUST NOT execute, modify, or rerun visual screenshot and golden test suites during this phase."""} else {"""- **Pre-existing Screenshot Test Adaptation**: Because Visual Parity Verification is skipped in this environment, you MUST adapt pre-existing screenshot test files in the project (such as *ScreenshotTest.kt) for Compose during this phase per the `adapt-view-tests` skill."""}}
      3. **Clean-up & Final Verification (`stepId = "CLEANUP_VERIFICATION"`)**: ${if (screenshotVerificationEnabled) {"""Execute Clean-up & Final Verification (`stepId = "CLEANUP_VERIFICATION"`) only when explicitly assigned by the manager after Visual Parity Verification completes (never delete legacy XML layout files during Code Migration or Functional Parity Adaptation so Visual Parity Verification has the original XML layout files on disk): remove legacy XML/View references if direct replacement was used, re-verify functional parity tests if Compose files were refined during visual comparison, and run a full application build check."""} else {"""When assigned Clean-up & Final Verification (`stepId = "CLEANUP_VERIFICATION"`), remove legacy XML/View references if direct replacement was used, and run a full application build check."""}}
         - **Strict Build Verification (No Sync as Build Bypass)**: You MUST run a real build tool (`blaze_build` or `BUILD_PROJECT`) and test tool (`blaze_test` or `TEST_PROJECT`) to verify compilation. Project sync (`blaze_sync` or `SYNC_PROJECT`) only resolves external dependencies and NEVER compiles local sources; treating a sync as proof of compilation is strictly forbidden.
      """
        .trimIndent()

    // Tool set is the default list minus the excluded tools, plus the resource, skill,
    // test-output, file, progress and preview tools.
    val coderToolList =
      run {
        // Removes shell, task, journey and ask-user access from the coder. With ASK_USER gone,
        // only the manager can talk to the user.
        val toolsNotNeeded =
          setOf(
            RUN_SHELL_TOOL,
            TASK,
            RUN_JOURNEY,
            ASK_USER,
          )
        // Subtraction happens inside run, before the additions. None of the added IDs is in the
        // excluded set, so the order does not change the result.
        defaultAgentToolList - toolsNotNeeded
      } + setOf(
        LOCATE_ANDROID_RESOURCES,
        RESOLVE_RESOURCE,
        LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
        ToolSetId.EXTRACT_TEST_OUTPUTS,
        ToolSetId.DELETE_FILE,
        ToolSetId.COPY_BINARY_FILE,
        UPDATE_PROGRESS_UI,
        ToolSetId.RENDER_COMPOSE_PREVIEW,
      )

    // Created without the project, unlike the other sub-agents here.
    val extractThemeSubAgent = ExtractThemeAgent.create()
    val interactionMigrationSubAgent = InteractionMigrationAgent.create(project)
    // Both helpers are nested whatever the screenshot setting is; the coder prompt refers to theme
    // extraction and interaction migration as sub-agents it can invoke.
    val coderSubAgents = listOf(extractThemeSubAgent, interactionMigrationSubAgent)

    // Normalize path separators.
    val artifactsPath = FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)
    // Matches the literal ${ARTIFACTS_PATH} left in the template. For example, an artifacts
    // directory of C:\p\art on Windows becomes C:/p/art, giving
    // C:/p/art/view_migration_plan.artifact.md. The manager template instead uses the
    // {{ARTIFACTS_PATH}} form.
    val resolvedCoderDomainInstructions =
      coderDomainInstructions.replace("\${ARTIFACTS_PATH}", artifactsPath)

    // When verification is on, the substituted instructions are used unchanged; when it is off, a
    // configuration override section is appended.
    val finalDomainInstructions =
      if (screenshotVerificationEnabled) {
        resolvedCoderDomainInstructions
      } else {
        // The result is the resolved text, a blank line, then the trimmed "Configuration
        // Overrides" section, which therefore comes after all phase instructions.
        buildString {
          append(resolvedCoderDomainInstructions)
          append("\n\n")
          append(
            """
            ### Configuration Overrides
            - **Screenshot Verification Disabled:** Automated visual baseline generation tools and image comparison subagents are disabled in this environment. Do NOT create temporary VisualBaselineTest baseline classes, do NOT copy legacy XML View `.png` files to fake `<golden_name>_compose.png` files, and do NOT invoke pixel-diff golden matchers (`matchesGolden` / `viewMatchesGolden`) inside newly added `_compose` test methods (because Compose text/layout rendering differs at the pixel level from XML Views when no golden recording environment is enabled). Keep all pre-existing legacy View test methods (including their golden checks under `flag = false`) 100% intact, and in corresponding `_compose` (`flag = true`) host integration test methods verify `ComposeView` attachment, non-interference with legacy views, and Compose semantic tree state (`onNodeWithTag`, `onNodeWithText`, callbacks) so all tests compile and pass cleanly on the first run."""
              .trimIndent()
          )
        }
      }

    // Coder permissions come from EXECUTION_SUBAGENT_PERMISSIONS, a separate constant from the
    // scoped write permissions given to the manager and planner.
    return CoderAgent.getAgentConfig(
      LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
      extraToolSetIds = coderToolList,
      additionalToolsInstructions = finalDomainInstructions,
      additionalSubAgents = coderSubAgents,
      permissions = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
    )
  }

  /**
   * Returns true only when the Studio flag is on and the project's detected build system is not
   * Blaze. For example, flag on with a Blaze project gives false, and flag off gives false
   * whatever the build system is.
   */
  fun isScreenshotVerificationEnabled(project: Project): Boolean {
    // Checked first, so with the flag off the build system is never detected.
    if (!StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION.get()) {
      return false
    }
    // Reached only with the flag on; any build system other than BLAZE enables verification.
    return !isBlazeProject(project)
  }

  /**
   * True exactly when AppMetadataGatherer reports BuildSystem.BLAZE; every other detected value
   * counts as not Blaze.
   */
  fun isBlazeProject(project: Project): Boolean {
    return AppMetadataGatherer.detectBuildSystem(project) == BuildSystem.BLAZE
  }
}
