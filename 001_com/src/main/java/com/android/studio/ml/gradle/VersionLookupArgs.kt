/*
 * Defines the serializable argument object a tool receives, which is just a list of artifact
 * strings to look up.
 */
package com.android.studio.ml.gradle

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the serialized type name independent of the class's package.
 */
@Serializable
@SerialName("VersionLookupArgs")
data class VersionLookupArgs(
  @ToolArgument(
    description =
      "The artifacts to look up, or '--help' for a list of supported artifacts and arguments"
  )
  val artifacts: List<String>
)
