/*
 * Works out whether AI can run from the configured models and the sign-in state, and an app-level
 * service publishes the result as eagerly shared state flows. Models take precedence over sign-in.
 */
package com.android.studio.ml.bot.agents

import com.android.studio.ml.Authenticator
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Whether AI features can run now, and if not, why. */
sealed interface AiAvailability {
  /** At least one model is configured. */
  data object Available : AiAvailability

  /** No model is configured and no account is signed in, so no backend offers one. */
  data object SignedOut : AiAvailability

  /** An account is signed in, but no provider offers a model. */
  data object NoModels : AiAvailability

  companion object {
    /**
     * For example, models present while signed out still give Available; with no models, the
     * result is NoModels when signed in and SignedOut otherwise.
     */
    fun of(hasModels: Boolean, isSignedIn: Boolean): AiAvailability =
      when {
        hasModels -> Available
        isSignedIn -> NoModels
        else -> SignedOut
      }
  }
}

/** Keeps [AiAvailability] up to date from the configured models and the sign-in state. */
@Service(Service.Level.APP)
class AiAvailabilityService(scope: CoroutineScope) {
  /**
   * Read afresh at each use: the first registered Authenticator, or null when none is registered.
   */
  private val authenticator: Authenticator? get() = Authenticator.EP_NAME.extensionList.firstOrNull()

  /**
   * The sign-in flow serves only as a trigger: its value is ignored and isLoggedIn() is asked
   * again. Without an Authenticator, flowOf(null) emits once, so only changes to the models
   * recompute the value.
   */
  val availability: StateFlow<AiAvailability?> =
    combine(ModelApiProvider.createModelsFlow(), authenticator?.authenticationState ?: flowOf(null)) { models, _ ->
      AiAvailability.of(models.isNotEmpty(), authenticator?.isLoggedIn() == true)
    }.stateIn(scope, SharingStarted.Eagerly, AiAvailability.of(ModelApiProvider.getModels().isNotEmpty(), authenticator?.isLoggedIn() == true))

  private val isAvailable: StateFlow<Boolean> =
    availability.map { it is AiAvailability.Available }.stateIn(scope, SharingStarted.Eagerly, availability.value is AiAvailability.Available)

  fun isAvailableFlow(): StateFlow<Boolean> = isAvailable

  companion object {
    fun getInstance(): AiAvailabilityService = service()
  }
}
