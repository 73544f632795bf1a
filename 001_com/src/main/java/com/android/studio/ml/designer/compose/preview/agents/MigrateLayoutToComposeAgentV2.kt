/*
 * Assembles the configuration for the agent that migrates XML layouts and Views to Jetpack
 * Compose, combining a stored manager prompt, inline rule blocks, project metadata and a fixed
 * tool set. createAgentConfig is the single assembly path: it gathers metadata, fills
 * placeholders, appends rule blocks in a fixed order, registers a progress step validator and
 * passes everything to AgentConfigurations.customAgent. One boolean, from
 * isScreenshotVerificationEnabled, combines a Studio flag with the detected build system and
 * decides which phases, phase rules and trailing guideline block go into the prompt. The object
 * keeps no mutable state; its only shared data is the guideline template constant, and its only
 * side effect is the validator registration on the project's ProgressUiService.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.LayoutMigrationConstants
import com.android.studio.ml.designer.compose.preview.agents.layoutmigration.MigrationSessionState
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadata
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadataGatherer
import com.android.studio.ml.designer.compose.preview.agents.tools.BuildSystem
import com.android.studio.ml.npa.PromptConstants
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.progressui.ProgressUiService
import com.google.studiobot.agentsdk.progressui.withProgressUi
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SectionOperationBuilder
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

/**
 * Dynamically configures and provides the Agent for migrating XML layouts/Views to Jetpack Compose.
 */
object MigrateLayoutToComposeAgentV2 {

  /**
   * Template that is appended to the system instructions only when screenshot verification is on,
   * and never when it is off. Because it is a fixed constant, it cannot interpolate a per-project
   * path. It carries the {{ARTIFACTS_PATH}} placeholder instead, and createAgentConfig replaces
   * that placeholder on every call with the current project's artifacts path. The constant itself
   * is never modified. trimIndent runs once when the object initializes and strips the shared
   * leading indentation, so the Markdown headings and nested bullets keep their relative depth.
   */
  private val VISUAL_VERIFICATION_GUIDELINES =
    """
    # Baseline Screenshot Capture Guidelines
    - **Analyze Testing Infrastructure**: Understand how the project currently tests UI and reuse it whenever possible.
      - **Existing UI/Screenshot Tests (Primary Approach)**: If the project already has an existing UI or screenshot test (e.g., `MyExistingUITest.kt` or `*ScreenshotTest.kt`):
        - **Leave Test Files Untouched**: Leave original test classes 100% untouched during baseline capture. Do NOT duplicate test classes to `VisualBaselineTest.kt`, do NOT comment out pre-existing golden assertions, and do NOT insert temporary screenshot recording code.
        - **Targeted Baseline Execution**: Execute original XML View test methods as-is using target method filters (e.g. `--tests "<TestClass>.<method_name>"`).
        - **Matching Filename Extraction**: Harvest the rendered output bitmap from the test output directory or archive, and save it into `{{ARTIFACTS_PATH}}/before_screenshots/` flat as `<view_method_name>_compose.png` (appending `_compose` to the filename so baseline and Compose verification image paths match 1:1, e.g. `sampleView_looksCorrect_compose.png`). You are strictly FORBIDDEN from calling `copy_binary_file` to copy files from project directories into `{{ARTIFACTS_PATH}}/before_screenshots/`. `{{ARTIFACTS_PATH}}/before_screenshots/` MUST be populated exclusively by running the test runner and extracting rendered output bitmaps. Corresponding `_compose` test methods are generated later during Phase 3/4 (Code Migration & Test Adaptation) when feature flag coexistence is added.
      - **Missing Tests Fallback**: If NO pre-existing UI tests exist in the project, generate a new standard screenshot test from scratch named `VisualBaselineTest.kt` using `generate-screenshot-robolectric-test` that exercises the layout across representative states and records screenshots during execution.
    - **Streamlined Milestone Captures (CRITICAL - MAX 5 to 8 PER TEST)**: Do not remove, disable, or bypass any existing functional checks or assertions in the test code. However, to avoid creating massive visual verification bottlenecks and AI timeout issues during automated comparison, you MUST streamline screenshot captures to focus on representative key UI milestones (typically **no more than 5 to 8 screenshots per test method / page**):
      - **Initial State**: Capture a screenshot at the very beginning of each test method (before interactions).
      - **Key Milestone States**: Capture screenshots after major UI transitions or significant state mutations (e.g., submitting a form, drawing a card, opening a dialog, or reaching a populated data state). Do NOT capture screenshots after every single repetitive micro-interaction or loop iteration (such as every individual click in a 20-step sequence).
      - **Final / Edge States**: Capture final completion states, error states, or multi-line wrapping states.
    - **Strict Assertion & Check Preservation (CRITICAL)**: When generating a new baseline test (`VisualBaselineTest.kt`) from scratch because no tests existed, ensure it includes comprehensive assertions to check button visibility (`isDisplayed()`), enablement (`isEnabled()`), text matches, list counts, or any other UI elements/properties. Under no circumstances are you allowed to generate tests with dummy/empty assertions.
    - **Unique Screenshot Naming (CRITICAL)**: Every single screenshot taken MUST have a unique, highly descriptive name indicating the test method and the exact state sequence. Use the format: `<TestMethodName>_<StepNumber>_<StateDescription>` (e.g., `testUserFlow_01_initial`, `testUserFlow_02_afterClickSubmit`, `testUserFlow_03_afterShowSuccessDialog`).
    - **Capture Multi-State Visuals (CRITICAL)**: To ensure visual parity across all runtime scenarios, the screenshot test MUST capture the UI across multiple interactive states. Do not just capture the default idle state. You MUST explicitly trigger and capture screenshots for:
      - **Interactive View States**: E.g., capturing buttons/inputs in their active/enabled state, disabled state, pressed state, and checked/unchecked/selected state.
      - **Custom Drawings and Renderings**: E.g., configuring mock data or invoking helper functions that trigger specific drawing paths (such as a custom circular progress bar at 0%, 50%, and 100%, custom status indicators with different styles/colors, or custom canvas-drawn components).
      - **Layout and Wrapping Adjustments**: E.g., testing wrapping behavior with small vs. large datasets (such as a single item in a list vs. multiple items wrapping to multiple lines or rows) to prevent horizontal overflowing or unexpected vertical clipping.
    - **Run All Tests & Preservation (CRITICAL)**: When executing the copied or newly generated test class, you **MUST run all test cases/methods** within the class to capture a complete suite of screenshots across all scenarios. Visual baseline generation is considered incomplete if any test method is skipped, simplified, or omitted.
    - **Storage Cleanup / Clearing Logic (CRITICAL)**: When configuring screenshot storage and directory cleanup in a test class with multiple test methods, **DO NOT** clear or delete the screenshot directory before each individual test method (e.g., inside a `@Before` or `@BeforeEach` method), as this will overwrite or delete screenshots captured by prior test methods. Any directory clearing or setup MUST be performed exactly once per test run/class (e.g., inside `@BeforeClass` or `@BeforeAll`).
    - **Comprehensive Mock Data (CRITICAL)**: Identify all dynamic elements in the layout (e.g., RecyclerViews, TextViews with variable text, ImageViews) and generate a comprehensive mock dataset that populates *all* of them in your first test draft. Do not iteratively discover missing data.
    - **Dynamic Resolution Lookup (CRITICAL)**: Ensure tests run on a modern flagship phone display released within the last 2 years (e.g., 1080x2400 px at `xxhdpi` / `xxxhdpi`). Do NOT hardcode or omit qualifiers (which defaults to obsolete `470x320` hdpi). For Robolectric tests, you MUST strictly follow the display configuration, unit rules (e.g. dp vs physical px), and dynamic lookup guidelines specified in the `generate-screenshot-robolectric-test` skill. Write the entire test first before attempting to run it.
    - **Prepare Baseline Directory**: Verify if `{{ARTIFACTS_PATH}}/before_screenshots/` exists using `list_files`. If it does not exist, use `write_file` to create `{{ARTIFACTS_PATH}}/before_screenshots/README.md` to initialize the directory.
    - **Expected Non-Fatal Test Outcomes**: Missing golden file errors or visual assertion failures in test logs during initial baseline execution are expected test outcomes when goldens do not yet exist on disk. Do NOT treat test failure exit status or missing golden logs as fatal execution errors, and proceed directly to retrieve rendered screenshots following the loaded test environment skill.
    - **Baseline Extraction Protocol**: Follow the extraction protocol provided by the loaded test environment skill to save aligned baseline screenshots flat into `{{ARTIFACTS_PATH}}/before_screenshots/` as `<method_name>_compose.png`.
    - **IDE Virtual File System (VFS) Sync (CRITICAL)**: Because external processes or tools write files directly to the OS disk outside of the IDE runtime, the IDE's Virtual File System (VFS) cache often misses the newly written files. If `list_files` shows only a subset of files (or only `README.md`) after pulling or extracting, **do not assume the files failed to copy!** Call `list_files` again or perform non-content file metadata checks to trigger a VFS refresh to index all pulled screenshots. Do NOT invoke `read_file` on binary `.png` files, as reading raw binary files inflates prompt token context.

    # Visual Parity Verification Rules
    - **Diagnostic Only (CRITICAL)**: During visual parity verification, your goal is to act as a diagnostic verifier. You are **FORBIDDEN** from modifying production `@Composable` UI files or host controllers during this verification step. You must only read them to diagnose the root cause of the visual differences.
    - **Test Generation & Adaptation**: Follow `adapt-view-tests` in `<skills>`. If the project already has a pre-existing screenshot test (e.g., `*ScreenshotTest.kt`), adapt it in-place by adding `_compose` test methods (and seeding `<golden_tag>_compose.png` via `copy_binary_file` per the skill); otherwise, create or update the Compose screenshot test harness (e.g., `*ComposeVisualBaselineTest.kt`). Ensure the generated after-screenshots use the **exact same `<name>.png` filenames** as the baseline screenshots in `{{ARTIFACTS_PATH}}/before_screenshots/` so before/after pairs match 1:1.
    - **Execution & Extraction**: Follow `test-build-environment` in `<skills>`, run the Compose screenshot test using `TEST_PROJECT`, and save/extract the "after" screenshots flat into `{{ARTIFACTS_PATH}}/after_screenshots/` with filenames matching `{{ARTIFACTS_PATH}}/before_screenshots/` 1:1.
    - **Comparison**: Use `verify_batch_visual_parity` (passing `beforeDirectoryPath = "{{ARTIFACTS_PATH}}/before_screenshots"`, `afterDirectoryPath = "{{ARTIFACTS_PATH}}/after_screenshots"`, and `reportOutputPath = "{{ARTIFACTS_PATH}}/visual_audit_report.md"`) or `compare_images` to compare the newly generated Compose screenshots in `{{ARTIFACTS_PATH}}/after_screenshots/` against the baseline screenshots in `{{ARTIFACTS_PATH}}/before_screenshots/`.
    - **Diagnosis & Fix Instructions**: If visual differences are found, diagnose the exact root cause in the Compose code (e.g., missing padding, incorrect color/theme token, text styling, icon sizing, or alignment). Produce a structured diagnosis:
      - **Verdict:** `PASS` or `FAIL`
      - **Differences:** (If FAIL) List the specific UI elements that differ (e.g., "The 'Submit' button padding is too small").
      - **Root Causes & Fix Instructions:** (If FAIL) Provide specific, file-level fix instructions for the Compose implementation (e.g., "In `SubmitButton.kt` line 42, change `padding(8.dp)` to `padding(16.dp)`").
    - **Apply Remediations**: Once the diagnostic report is generated, switch back to execution, edit the Compose code according to the fix instructions, re-run tests, and re-verify until visual parity passes.
    - **Use Agnostic Build Tools**: NEVER use `adb shell rm -rf` or raw `./gradlew` shell commands. Always use `TEST_PROJECT` or `BUILD_PROJECT`.
    - **No Legacy Test Refactoring**: Do NOT attempt to refactor or migrate legacy unit or instrumentation tests during visual comparison.
    """
      .trimIndent()

  /**
   * Builds the [AgentConfiguration] for migrating View to Compose.
   *
   * @param project The IntelliJ project context.
   * @param options Configuration options for the migration.
   * @return The configured [AgentConfiguration].
   */
  suspend fun createAgentConfig(
    project: Project,
    options: MigrationOptions = MigrationOptions(),
  ): AgentConfiguration {
    // Gather app metadata and assemble system instructions
    val appMetadata = AppMetadataGatherer.gather(project)
    // Loaded by key from PromptManager. The template is expected to carry the {{MIGRATION_PHASES}}
    // and {{ARTIFACTS_PATH}} placeholders filled below; if either is absent, String.replace leaves
    // the text unchanged and no error is raised.
    val rawManagerPrompt = PromptManager.getInstance().getPrompt("migrate/manager_prompt")

    // Evaluated once and reused for the phase list, the auto-approve wording, the Functional
    // Parity test rule, the Code Migration prefix and the choice of trailing guideline block.
    // Every part of the prompt therefore describes the same workflow, even if the flag changes
    // while this method runs.
    val screenshotVerificationEnabled = isScreenshotVerificationEnabled(project)
    // The phase list text depends on the same boolean, so the listed phases agree with whether the
    // Baseline Screenshot and Visual Parity phases are mentioned elsewhere in the prompt.
    val phases = LayoutMigrationConstants.getPhaseList(screenshotVerificationEnabled)

    // FileUtil.toSystemIndependentName turns backslashes into forward slashes; for example, a\b\c
    // becomes a/b/c. The path embedded in prompts therefore has one separator style on every OS.
    // This same value fills every {{ARTIFACTS_PATH}} placeholder and every $artifactsDir
    // interpolation below.
    val artifactsDir = FileUtil.toSystemIndependentName(LayoutMigrationConstants.getArtifactsDirectory(project).path)

    // String.replace substitutes every occurrence of each placeholder, so a template that mentions
    // {{ARTIFACTS_PATH}} several times gets the path at each spot.
    val baseManagerPrompt =
      rawManagerPrompt
        .replace("{{MIGRATION_PHASES}}", phases)
        .replace("{{ARTIFACTS_PATH}}", artifactsDir)
    // When autoApprovePlan is set, an override paragraph is appended after the filled template,
    // telling the model to skip plan approval. Otherwise the filled template is used with no
    // override section.
    val managerPrompt =
      if (options.autoApprovePlan) {
        // The phase order named here mirrors the two workflows. With screenshot verification on,
        // five phases follow Planning: Baseline first, then Code Migration and Functional Parity,
        // then Visual Parity, then Clean-up. With it off, the three phases are Code Migration,
        // Functional Parity and Clean-up.
        val nextPhasesInstruction =
          if (screenshotVerificationEnabled) {
            "Immediately proceed to the Baseline Screenshot Test Creation phase, followed by the Code Migration phase, the Functional Parity Adaptation phase, the Visual Parity Verification phase, and the Clean-up & Final Verification phase."
          } else {
            "Immediately proceed to the Code Migration phase, followed by the Functional Parity Adaptation phase, and the Clean-up & Final Verification phase."
          }

        // This text is appended after placeholder replacement has already run, so any placeholder
        // written into it would reach the model unfilled. The final sentence bars ask_user through
        // prompt text only; ASK_USER stays in the tool set passed to customAgent.
        baseManagerPrompt +
          "\n\n" +
          "### Environment Overrides\n" +
          "- **CRITICAL (Non-Interactive Test Environment):** The Planning phase is bypassed. " +
          nextPhasesInstruction +
          " Do NOT ask for approval. Do NOT use the ask_user tool."
      } else {
        baseManagerPrompt
      }

    // Looked up per project, so the validator registration below is scoped to this project's
    // service instance.
    val progressUiService = ProgressUiService.getInstance(project)
    // Registers MigrationSessionState.validator under the literal "View to Compose Migration", the
    // same title later passed to withProgressUi. The two literals are written separately, so keep
    // them identical when renaming either. Registration happens on every call, before the
    // configuration is returned.
    progressUiService.registerStepValidator("View to Compose Migration", MigrationSessionState.validator)

    // Exactly one of these two bullets is interpolated at the end of the Functional Parity
    // section. With verification on, screenshot suites are left to Visual Parity Verification.
    // With it off, this phase must adapt existing screenshot tests, since no later phase covers
    // them.
    val visualSuitePhase4Rule =
      if (screenshotVerificationEnabled) {
        "- **Visual Suite Exemption**: Because visual screenshot tests are verified separately during Visual Parity Verification, you MUST NOT execute, modify, or rerun visual screenshot and golden test suites during this phase."
      } else {
        "- **Pre-existing Screenshot Test Adaptation**: Because Visual Parity Verification is skipped in this environment, you MUST adapt pre-existing screenshot test files in the project (such as *ScreenshotTest.kt) for Compose during this phase per the `adapt-view-tests` skill."
      }

    // Spliced into the first Execution Order step. With verification on, the step reads "(after
    // completing Baseline Screenshot Test Creation and running `locate_android_resources` ...)".
    // With it off, it reads "(running `locate_android_resources` ...)". The trailing space inside
    // the prefix keeps the words separated.
    val baselineCompletionPrefix = if (screenshotVerificationEnabled) "after completing Baseline Screenshot Test Creation and " else ""

    // A Kotlin raw string, so $artifactsDir, $baselineCompletionPrefix and $visualSuitePhase4Rule
    // are interpolated when it is built, and trimIndent then runs on the result. The interpolated
    // rule is placed after the template's own indentation on its line, so the minimal common
    // indent stays that of the template. The stepId values named inside appear only as prompt text
    // here.
    val executionDomainInstructions =
      """
      ## Compose Migration Execution Guidelines

      1. **Code Migration (`stepId = "CODE_MIGRATION"`)**:
         - Consult the `xml-to-compose-migration` skill (and `feature-flag-coexistence-wiring` when migrating behind a feature flag) in `<skills>`, implement the Jetpack Compose composables, and branch or replace the host controller per `$artifactsDir/view_migration_plan.artifact.md`.
         - **Theme Extraction**: If the project does not already provide a Compose theme wrapper, extract and map theme attributes, colors, and typography into the project's Compose theme files per the `android-theme-extraction` skill.
         - **Phase-Scoped Search Budget & Scaffolding-First Mandate**: Limit exploratory searches before writing in Code Migration (at most 3 search/read calls before writing, excluding skill, plan, target XML layout, host controller, and module build file reads). Never call `find_declaration` or `grep` for planned greenfield symbols (such as new `*UiState` models or `@Composable` functions that do not exist yet), and always scope `find_files` and `grep` calls to a concrete subdirectory path rather than the repository root.
         - **Execution Order**:
           1. Upon entering Code Migration (${baselineCompletionPrefix}running `locate_android_resources` / `resolve_resource`), immediately create and write the UI state data models (`*UiState.kt`) and core composables.
           2. Wire the host controller (`ViewHolder` / `Fragment` / `Activity` / Custom `View`).
           3. If feature flag declaration requires external multi-file GCL or remote config changes, provide a clean local boolean wrapper or parameter override first to achieve early compilation.
         - **Interactions & Animations**: If complex user interactions, gestures, drag-and-drop mechanics, or animations are present in the legacy View or documented in `$artifactsDir/view_functional_analysis.md`, implement them fully without stubs per the `migrate-view-interactions` skill.
         - **Zero-Overlap Coexistence & Scoped Non-Interference Mandate**:
           - Migrations are often incremental within hybrid containers that may already host other Compose components or unmigrated sibling Views.
           - Mutual exclusivity and non-interference apply strictly between the **specific legacy View representation being migrated** and its **new Compose counterpart**.
           - For the migrated unit, ensure only one representation is active, measured, laid out, or drawn at any time (e.g., by branching subtree inflation, isolating/detaching/hiding only the target legacy views, or bypassing the target component's custom `onMeasure`/`onLayout`/`onDraw` paths). Do NOT wipe or disrupt unrelated sibling Views or pre-existing Compose components in the container.
           - Scope controller and binding branching (`if/else`) around the migrated unit so its legacy binding/listener logic does not execute in parallel when Compose is active, while preserving shared container setup and binding for unmigrated sibling components.
         - **Strict Model-to-State Data Flow (No View-Scraping)**: Map all visible data fields directly from the underlying domain/data models into `*UiState`. Never read values from legacy `View` getters (`view.getText()`, `view.getVisibility()`) when the legacy view binding path is bypassed, and never pass placeholder empty strings (`""`) or `null` for fields populated in the legacy view.
         - **Async Asset, Icon & Custom Canvas Handling**: Map static drawables to `painterResource`. Never render empty `Box(Modifier.size(...))` placeholders for visible icons (such as attachment, star, badge, or status icons)—always render an `Icon` or `Image` using `painterResource` or Material `Icons.*`. Never call `.toBitmap()` on an unresolved or asynchronously loaded drawable at bind time; when converting an already-resolved `Drawable` inside `@Composable`, wrap `drawable.toBitmap(width = drawable.intrinsicWidth.coerceAtLeast(1), height = drawable.intrinsicHeight.coerceAtLeast(1)).asImageBitmap()` inside `remember(drawable)`, or wrap custom canvas drawables in `AndroidView`. Handle blank strings when deriving monogram initials.
         - **Resource & Asset Verification (No Hallucinated Resources)**: Do NOT guess resource IDs (`R.drawable.*`, `R.string.*`). Every referenced resource must already exist in the XML layout or module resources; otherwise use standard Compose Material icons (`androidx.compose.material.icons.Icons.*`).
         - **First-Pass Build Definition Reuse**: Before modifying build configuration files, ALWAYS read the host controller's existing module or package build file first. Prefer adding new Compose source files directly within the existing module/package (reusing its verified build configuration and dependency declarations) rather than creating new sub-modules or sub-packages with guessed dependency names.
         - **Linter-Safe Feature Flag Wrapper (`AtomicBoolean`) & Kotlin Lint Hygiene**: When providing a local feature flag helper or test override in Kotlin/Java, use `java.util.concurrent.atomic.AtomicBoolean` (e.g., `private val override = AtomicBoolean(false)`) instead of mutable `static var` boolean fields (which fail `StaticField` static analysis checks), and do NOT modify shared external test rules or remote experiment codegen files. In Kotlin source and test files, never use the `!!` operator (`DoubleHashbangsProhibited`; use safe calls `?.` or `checkNotNull(...)`) and never write Java-style `/* param= */` parameter comments (`ParameterName` lint check; use Kotlin named arguments `param = value` when calling Kotlin functions, and plain positional arguments without `/* param= */` comments when calling Java methods/constructors).
         - **Accessibility (`CustomAccessibilityAction`), Click Forwarding & RecyclerView Lifecycle Hygiene**: When a row/card uses `clickable` or `combinedClickable` (which merges descendant semantics) and contains secondary interactive controls (e.g., Star/Favorite toggle, Avatar selection, or Overflow button), expose `CustomAccessibilityAction` via `Modifier.semantics { customActions = listOf(...) }` on the row so TalkBack/accessibility services can invoke secondary actions on the merged node, and forward primary row clicks/long-clicks to `composeView.performClick()` / `composeView.performLongClick()` (never leave no-op click lambdas). When instantiating a `ComposeView` inside a `RecyclerView.ViewHolder` or pooled adapter, explicitly configure `setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)` (or `DisposeOnViewTreeLifecycleDestroyed`).
         - **Java-Compose Interoperability (Inline Value Classes)**: When `*UiState` models are constructed from Java host controllers, do NOT require `@JvmInline` value classes (`Color`, `Dp`) in Java-accessible constructors. Provide secondary constructors or factory methods taking `@ColorInt int`, `float` dp values, or `String`.
         - **Guava vs. Java 8 Optional**: Check imports before generating `Optional` handling. For `com.google.common.base.Optional`, use `.isPresent()`/`.get()`, `.orNull()`, or `.or(fallback)`; never `.ifPresent()`.
         - **Anti-Stall Constraint**: Do NOT hunt for existing migration examples or unrelated feature flags. Adhere strictly to the design in `$artifactsDir/view_migration_plan.artifact.md`.

      2. **Functional Parity Adaptation (`stepId = "FUNCTIONAL_PARITY"`)**:
         - Consult the `adapt-view-tests` and `test-build-environment` skills in `<skills>`, adapt existing functional/unit tests for Compose, and verify they pass.
         - **Dual-State Host Integration Test Requirement**: In host integration tests for the containing component (`Activity`, `Fragment`, `ViewGroup`, `ViewHolder`, or `Dialog`), verify behavior under both flag states:
           - `flag = false`: For the migrated component, only the legacy View representation is active and rendered with domain data, without Compose interference. Surrounding hybrid/sibling components remain intact.
           - `flag = true`: For the migrated component, only the Compose representation is active and rendered with domain data, without legacy View rendering or layout interference. Surrounding hybrid/sibling components remain intact.
         - **Flag Lifecycle & Active Execution Verification**: Enable the flag BEFORE the host component is constructed (or re-instantiate it after toggling), then assert the `ComposeView` is attached and that Compose semantics (`onNodeWithText`, `onNodeWithTag`) render real domain data, so a test cannot silently pass on the legacy path.
         $visualSuitePhase4Rule

      3. **Clean-up & Final Verification (`stepId = "CLEANUP_VERIFICATION"`)**:
         - When executing Clean-up & Final Verification, remove legacy XML/View references if direct replacement was used, and run a full application build check.
         - **Anti-TODO & Stub Verification (`check_todos_and_fixmes`)**: Never leave `TODO` or `FIXME` stubs in migrated code or tests, and run `check_todos_and_fixmes` before completing execution phases.
         - **Strict Build Verification (No Sync as Build Bypass)**: You MUST run a real build tool (`blaze_build` or `BUILD_PROJECT`) and test tool (`blaze_test` or `TEST_PROJECT`) to verify compilation. Project sync (`blaze_sync` or `SYNC_PROJECT`) only resolves external dependencies and NEVER compiles local sources; treating a sync as proof of compilation is strictly forbidden.
      """
        .trimIndent()
    // Blocks are joined in a fixed order, each separated by a blank line. The order is: the
    // manager prompt, the execution guidelines, then either the visual guidelines or the
    // disabled-verification override (never both), and finally the app metadata.
    val systemInstructions = buildString {
      append(managerPrompt)
      append("\n\n")
      append(executionDomainInstructions)
      // Uses the same boolean as the phase list, so the model never receives visual guidelines
      // while the phase list omits visual phases, or the reverse.
      if (screenshotVerificationEnabled) {
        append("\n\n")
        // Only this copy gets the placeholder replaced; VISUAL_VERIFICATION_GUIDELINES keeps its
        // placeholder for the next call, which may use a different project's path.
        append(VISUAL_VERIFICATION_GUIDELINES.replace("{{ARTIFACTS_PATH}}", artifactsDir))
      } else {
        append("\n\n")
        // Tells the model that baseline and image comparison tooling is off. In this mode, Compose
        // coverage comes from _compose host integration tests rather than copied goldens. This
        // pairs with the Pre-existing Screenshot Test Adaptation bullet chosen for
        // visualSuitePhase4Rule in the same branch.
        append(
          "### Configuration Overrides\n" +
            "- **Screenshot Verification Disabled:** Automated visual baseline generation tools and image comparison subagents are disabled in this environment. " +
            "Do NOT create temporary VisualBaselineTest baseline classes and do NOT copy legacy XML View `.png` files to fake `<golden_name>_compose.png` files. " +
            "Keep all pre-existing legacy View test methods (including their golden checks under `flag = false`) 100% intact, and in corresponding `_compose` (`flag = true`) host integration test methods verify `ComposeView` attachment, non-interference with legacy views, and Compose semantic tree state (`onNodeWithTag`, `onNodeWithText`, callbacks) so all tests compile and pass cleanly on the first run."
        )
      }
      // A fixed lead-in explaining how to read the metadata that follows; it is appended in both
      // branches.
      append(
        "\n\nThe following provides insight into the application's overall structure, including themes to gauge the styling system in use, resource layout qualifiers indicating what form factors the app supports, activities and fragments to help construct the navigation hierarchy, and current Compose usage to measure migration progress:\n\n"
      )
      // Metadata from AppMetadataGatherer.gather goes last, after all rule text. Since
      // PROJECT_STRUCTURE is removed from the prompt sections below, this is the part of the
      // prompt that describes the project's structure.
      append(appMetadata.toCompactPromptFormat())
    }

    // Used as the toolInfo description, the longer counterpart to shortDescription.
    val managerDescription =
      "Orchestrates the migration of Android XML layouts to Jetpack Compose by discovering layout candidates, aligning with the user, planning, and delegating execution."

    // The tool set, the subagent list and the permissions are identical in every branch; only the
    // prompt text varies with the screenshot flag and autoApprovePlan. withProgressUi wraps the
    // section operations under the same title used for the validator registration.
    return AgentConfigurations.customAgent(
      systemInstructions =
        withProgressUi(
          PromptSectionOperationBuilder.build {
            // PERSONA is replaced with the common Android project prompt followed by the manager
            // role, joined by a blank line.
            replace(
              PromptSectionType.PERSONA,
              PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.MANAGER_AGENT_ROLE,
            )
            // The assembled text replaces the whole SYSTEM_INSTRUCTIONS section rather than adding
            // to it, so everything built above must be complete before this call.
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
            // DOMAIN_INSTRUCTIONS takes the shared Android agent guidelines. These are separate
            // from the migration-specific rules already inside systemInstructions.
            replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
            // Removed while the app metadata appended at the end of systemInstructions carries the
            // project description.
            remove(PromptSectionType.PROJECT_STRUCTURE)
            // Removed while the rules for using each tool, such as the build, test and search
            // limits, are written into systemInstructions.
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
          },
          "View to Compose Migration",
        ),
      tools =
        setOf(
          ToolSetId.SET_PLAN_STATE,
          ToolSetId.READ_FILE,
          ToolSetId.READ_FILE_OUTLINE,
          ToolSetId.WRITE_FILE,
          ToolSetId.REPLACE_TEXT,
          ToolSetId.MULTI_REPLACE_FILE_CONTENT,
          ToolSetId.DELETE_FILE,
          ToolSetId.COPY_BINARY_FILE,
          ToolSetId.LIST_FILES,
          ToolSetId.FIND_FILES,
          ToolSetId.GREP,
          ToolSetId.FIND_DECLARATION,
          ToolSetId.BUILD_PROJECT,
          ToolSetId.TEST_PROJECT,
          ToolSetId.SYNC_PROJECT,
          ToolSetId.EXTRACT_TEST_OUTPUTS,
          ToolSetId.LOCATE_ANDROID_RESOURCES,
          ToolSetId.RESOLVE_RESOURCE,
          ToolSetId.RENDER_COMPOSE_PREVIEW,
          ToolSetId.CHECK_TODOS_AND_FIXMES,
          ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE,
          ToolSetId.ASK_USER,
          ToolSetId.KNOWLEDGE_BASE,
          ToolSetId.UPDATE_PROGRESS_UI,
          ToolSetId.VERSION_LOOKUP,
        ),
      subagentNames = emptyList(),
      supportSkills = true,
      toolInfo =
        AgentToolInfo(
          name = "migrate_layout_to_compose",
          shortDescription = "Migrates Android XML layouts to Jetpack Compose.",
          description = managerDescription,
          resultDescription = "The result of the migration workflow.",
        ),
      toolPermissions = LayoutMigrationConstants.EXECUTION_SUBAGENT_PERMISSIONS,
    )
  }

  /**
   * Screenshot verification requires both the Studio flag and a build system other than BLAZE. If
   * the flag is off, the result is false; if the flag is on and the project is BLAZE, it is false;
   * if the flag is on and the project uses any other BuildSystem, it is true. createAgentConfig
   * calls this once per configuration.
   */
  fun isScreenshotVerificationEnabled(project: Project): Boolean {
    val flagEnabled = StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLE_SCREENSHOT_VERIFICATION.get()
    // Returning here skips build-system detection entirely when the flag is off.
    if (!flagEnabled) return false
    return !isBlazeProject(project)
  }

  /**
   * Compares the result of AppMetadataGatherer.detectBuildSystem with BuildSystem.BLAZE, so every
   * other value yields false. detectBuildSystem is called on each invocation; nothing is cached in
   * this object.
   */
  fun isBlazeProject(project: Project): Boolean {
    return AppMetadataGatherer.detectBuildSystem(project) == BuildSystem.BLAZE
  }
}
