/*
 * An agent framework can call this tool by its name, using the payload serializer to decode
 * RunTestWithCoverageArgs; each call then gets a handler that does the work.
 */
package com.android.studio.ml.testgeneration.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

/**
 * Runs unit tests with coverage attached and returns a combined JSON summary
 * of the test results and line coverage metrics.
 */
@ToolDescription(
  summary = "Executes unit tests with coverage attached and returns test results combined with line coverage metrics.",
  examples = ["run_test_with_coverage(\"app/src/test/java/com/example/MyTest.kt\", \"app/src/main/java/com/example/MyClass.kt\")"]
)
@ToolResult(description = "Combined JSON summary of test execution and coverage metrics.")
class RunTestWithCoverageTool : Tool<RunTestWithCoverageArgs> {
  /**
   * The name the agent uses to invoke the tool, and the one the description example calls.
   */
  override val name: String = "run_test_with_coverage"
  override val serializationId: String = "RunTestWithCoveragePayload_v2"
  /**
   * Wraps the argument serializer in SimplePayload; as a getter, it is re-evaluated on every
   * access.
   */
  override val payloadSerializer get() = SimplePayload.serializer(RunTestWithCoverageArgs.serializer())

  /**
   * Builds a new handler for each call, passing it the context and arguments.
   */
  override fun createHandler(context: ToolContext, args: RunTestWithCoverageArgs): ToolHandler {
    return RunTestWithCoverageHandler(context, args)
  }
}
