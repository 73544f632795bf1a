package com.android.studio.ml.deploy

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.device.DeviceToolHandler
import com.android.studio.ml.device.onTheRunningDevice
import com.android.studio.ml.gradle.buildsystem.GradleArgs
import com.android.studio.ml.gradle.buildsystem.GradleTaskExecutor
import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermission
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** What is deployed: an Android app. */
@Serializable
enum class Type { APP }

/** What is started once the app is installed. */
@Serializable
enum class Launch { DEFAULT_ACTIVITY, SPECIFIED_ACTIVITY, URL, URL_WITH_ACTIVITY, NOTHING }

/**
 * DEBUG adds the -D flag to am start, which starts the app with debugging enabled; RUN starts it
 * plainly.
 */
@Serializable
enum class DeployMode { RUN, DEBUG }

@ToolDescription(
  summary = "Builds an app module, installs it on the running device and launches it (run or debug).",
  instructions = "Call list_devices first: the app goes to the one running device of the device selector.",
)
/**
 * Gives the agent a "deploy" tool whose arguments arrive as a serialized SimplePayload. Each call
 * gets its own handler on the shared Gradle executor.
 */
class DeployTool : Tool<DeployToolArgs> {
  override val name = "deploy"
  override val serializationId = "SimplePayload_DeployTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<DeployToolArgs>> get() = SimplePayload.serializer(DeployToolArgs.serializer())

  override fun createHandler(context: ToolContext, args: DeployToolArgs): ToolHandler = DeployToolHandler(context, args, GradleTaskExecutor.instance)
}

internal class DeployToolHandler(context: ToolContext, private val args: DeployToolArgs, private val executor: GradleTaskExecutor) :
  DeviceToolHandler(context) {
  /**
   * Holds the call's arguments and the texts shown while deploying and once deployed.
   */
  override val payload = SimplePayload(args, null, "Deploying ${args.module}", "Deployed ${args.module}")

  /**
   * Asks for the shared device-access permission before handle runs.
   */
  override suspend fun getPermissionRequest(): PermissionRequest = SimplePermission.SimplePermissionRequest(SharedPermissions.DEVICE_ACCESS)

  override suspend fun handle(): Response = onTheRunningDevice(context.project) { session, device ->
    val path = if (args.module.startsWith(":")) args.module else ":${args.module}"
    val model = context.project.buildModulesMap()[path]?.rootModule?.module?.let { GradleAndroidModel.get(it) }
    // Fails unless the path names a module whose Android model is an app project; a missing module
    // or model fails here too.
    if (model?.androidProject?.projectType != GradleAndroidModel.ProjectType.PROJECT_TYPE_APP) {
      return@onTheRunningDevice Response.error("$path is not an Android app module.", ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND)
    }
    // Builds the task name from the selected variant with a capital first letter: variant "debug"
    // of ":app" gives ":app:installDebug".
    val task = "$path:install${model.selectedVariant.name.replaceFirstChar { it.uppercase() }}"
    val console = mutableListOf<String>()
    // Every output line is collected, and only the last 50 go into the error if the build fails.
    val result = executor.execute(context.project, GradleArgs(listOf(task), emptyList())) { console += it }
    if (result.status != Status.FinishedSuccessfully) {
      return@onTheRunningDevice Response.error("$task failed:\n" + console.takeLast(50).joinToString("\n"), ToolExecutionStatus.BUILD_FAILED)
    }
    val app = model.applicationId
    // Builds the am start arguments for the launch type, and NOTHING ends the call after the
    // install with no launch.
    val intent = when (args.launchType) {
      Launch.DEFAULT_ACTIVITY -> "-a android.intent.action.MAIN -c android.intent.category.LAUNCHER -p $app"
      Launch.SPECIFIED_ACTIVITY -> "-n $app/${args.activityName}"
      Launch.URL -> "-a android.intent.action.VIEW -d ${args.url} -p $app"
      Launch.URL_WITH_ACTIVITY -> "-a android.intent.action.VIEW -d ${args.url} -n $app/${args.activityName}"
      Launch.NOTHING -> return@onTheRunningDevice Response.success("Installed $app on ${device.serialNumber}.")
    }
    val debug = if (args.deployMode == DeployMode.DEBUG) "-D " else ""
    val output = session.deviceServices.shellAsText(device, "am start $debug$intent").stdout.trim()
    // am start's stdout is checked only for a leading "Error"; any other output counts as a
    // successful start and is passed back.
    if (output.startsWith("Error")) Response.error(output) else Response.success("Installed $app on ${device.serialNumber} and started it: $output")
  }
}
