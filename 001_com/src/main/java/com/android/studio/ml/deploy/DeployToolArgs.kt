/*
 * Declares the argument set for a deploy tool, with each property's ToolArgument description
 * telling the calling agent what value to supply.
 */
package com.android.studio.ml.deploy

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds these args from encoded input; because activityName and url default
 * to "" and deployMode to RUN, input may leave those fields out when the chosen launch type does
 * not use them.
 */
@Serializable
data class DeployToolArgs(
    @ToolArgument(description = "Type of Application.")
    val type: Type,
    @ToolArgument(description = "Name of the module. Most common is the module that contains an Android Activity of interest")
    val module: String,
    @ToolArgument(description = "Launch Type")
    val launchType: Launch,
    @ToolArgument(
        description = """
      Activity Name.
      If Launch Type is SPECIFIED_ACTIVITY or URL_WITH_ACTIVITY, this will be the full name of the activity.
      For other Launch Types, this field is empty string "".
      """
    )
    val activityName: String = "",
    @ToolArgument(
        description = """
      URL.
      If Launch Type is URL or URL_WITH_ACTIVITY, this will be the URL.
      For other Launch Types, this field is empty string "".
      """
    )
    val url: String = "",
    @ToolArgument(description = "Deploy Mode. Specifies whether to run or debug")
    val deployMode : DeployMode = DeployMode.RUN,
)
