// Stand-in for the Android IDE's Compose render error reader (com.android.tools.idea.rendering.errors):
// the errors a render logged with their exceptions, and hints for them.
package com.android.tools.idea.rendering.errors

import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderLogger
import java.lang.reflect.InvocationTargetException

object ComposeRenderErrorContributor {
  class ComposeError(val summary: String, val htmlContent: String, val throwable: Throwable?)

  /** The errors thrown by composable code (those that come with an exception). */
  fun reportComposeErrors(logger: RenderLogger): List<ComposeError> =
    logger.messages.filter { it.severity == ProblemSeverity.ERROR && it.throwable != null }.map {
      val cause = unwrapIfInvocationTargetException(it.throwable!!)
      ComposeError(cause.toString(), cause.message.orEmpty(), cause)
    }

  fun getHint(throwable: Throwable): String? = null

  fun unwrapIfInvocationTargetException(throwable: Throwable): Throwable =
    (throwable as? InvocationTargetException)?.targetException ?: throwable
}
