/*
 * Declares an extension point for plugins that supply banners for a chat. Each banner flow follows
 * the chat's current model, and the panel controller combines the flows of every registered
 * provider.
 */
package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/** A source of banners over the chat's query box, for the model the chat uses; registered on [EP_NAME]. */
interface TimelineBannerProvider {
  /** The banner to show while [activeModelApi] is the chat's model, or null for none. */
  fun banner(project: Project, activeModelApi: Flow<ModelApi>): Flow<Banner?>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<TimelineBannerProvider> = ExtensionPointName.create("com.android.sml.timelineBannerProvider")
  }
}
