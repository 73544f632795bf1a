/*
 * Stands in for models that have no onboarding: its state is fixed at ONBOARDED and both setters
 * only log, so callers always treat the user as onboarded. pageCount is zero and createPage always
 * throws, so callers must check pageCount before asking for any page.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NoOnboardingProvider : OnboardingProvider {

    private object NoOnboardingState : OnboardingState {

        private val logger = thisLogger()

        /**
         * The mutable flow is built once with ONBOARDED and exposed only as a read-only StateFlow,
         * so nothing here can ever move it to another state.
         */
        override val currentState: StateFlow<OnboardingState.State> =
            MutableStateFlow(OnboardingState.State.ONBOARDED)

        override fun setUserHasCompletedOnboarding() {
            logger.info(
                "Ignoring setOnboardingCompleted() call, the current model has no onboarding."
            )
        }

        override fun setUserHasNotCompletedOnboarding() {
            logger.info(
                "Ignoring setOnboardingNotCompleted() call, the current model has no onboarding."
            )
        }

        // There are no onboarding settings to clear.
        override fun clearOnboardingRelatedSettings(project: Project) {}
    }

    override val onboardingState: OnboardingState = NoOnboardingState

    override val pageCount: Int = 0

    override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage {
        throw UnsupportedOperationException(
            "This provider states the onboarding should never be shown, so no pages should be requested."
        )
    }
}
