/*
 * Creates a ModelsConfigurable for the settings framework from the project and a flags supplier,
 * which the one-argument constructor binds to StudioBotFlags.getInstance.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project

internal class ModelProviderConfigurableProvider(
  private val project: Project,
  private val studioBotFlags: () -> StudioBotFlags,
) : ConfigurableProvider() {
  constructor(project: Project) : this(project, StudioBotFlags.Companion::getInstance)

  override fun createConfigurable(): ModelsConfigurable {
    return ModelsConfigurable(project, studioBotFlags)
  }
}
