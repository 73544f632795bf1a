// Stand-in for the Android IDE's template registry (com.android.tools.idea.npw.template): its project templates.
package com.android.tools.idea.npw.template

import com.android.tools.idea.wizard.template.Template

object TemplateResolver {
  /**
   * A fixed list here, unlike the IDE, which collects its templates from provider extensions.
   */
  private val templates =
    listOf(
      Template("Empty Activity", "A project with an app module and an activity that shows a Compose text.", hasActivity = true),
      Template("AI Starter", "A Compose app to start from when the AI agents build it.", hasActivity = true),
      Template.NoActivity,
    )

  @JvmStatic fun getAllTemplates(): List<Template> = templates
}
