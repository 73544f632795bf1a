/*
 * Configures the image balloon for the "match UI to image" flow by supplying its title and
 * description. A submitted image blob goes to the skill invoker on a pooled thread. Image loading
 * defaults to ImageLoaderImp for the project.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.ImageLoader
import com.android.studio.ml.designer.compose.preview.ImageLoaderImp
import com.android.studio.ml.designer.compose.preview.agents.ComposePreviewSkillInvoker
import com.android.tools.idea.concurrency.executeOnPooledThread
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class MatchUiToImageController(
  project: Project,
  scope: CoroutineScope,
  private val skillInvoker: ComposePreviewSkillInvoker,
  imageLoader: ImageLoader = ImageLoaderImp(project),
) : AbstractMockupToCodeBalloonController(project, scope, imageLoader) {

  override val title = StudioGeminiBundle.message("image.to.code.balloon.match.ui.title")

  override val description = StudioGeminiBundle.message("image.to.code.balloon.match.ui.description")

  override fun onBlobSubmit(imageBlob: Blob) {
    // Moving the call to a pooled thread lets onBlobSubmit return at once, without waiting for the
    // skill call.
    executeOnPooledThread { skillInvoker.invokeMatchUiToTargetImage(imageBlob) }
  }
}
