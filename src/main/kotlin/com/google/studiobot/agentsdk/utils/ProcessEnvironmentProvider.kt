/*
 * Builds the environment for processes that agents start. It copies this process's environment and
 * lets each registered provider edit it in extension order, so a later provider can overwrite what
 * an earlier one set.
 */
package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Adds to the environment of the processes that agents start, such as the SDK's tools on the PATH; registered on [EP_NAME]. */
interface ProcessEnvironmentProvider {
  /**
   * Edits env in place. project may be null.
   */
  fun populateEnvironment(env: MutableMap<String, String>, project: Project?)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProcessEnvironmentProvider> = ExtensionPointName.create("com.android.sml.processEnvironmentProvider")

    /** The environment of this process, as every provider adds to it. */
    fun environment(project: Project?): MutableMap<String, String> =
      HashMap(System.getenv()).also { env -> EP_NAME.extensionList.forEach { it.populateEnvironment(env, project) } }
  }
}
