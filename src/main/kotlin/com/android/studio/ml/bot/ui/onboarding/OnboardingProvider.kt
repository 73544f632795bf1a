/*
 * Describes a model's onboarding: the pages it shows, built one at a time for a project, and a
 * state flow of whether the user has completed it, set by the two setters.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** A model's onboarding: whether its user has gone through it, and its pages. */
interface OnboardingProvider {
  val onboardingState: OnboardingState

  val pageCount: Int

  fun createPage(index: Int, project: Project): OnboardingPage

  /** One page of the onboarding. */
  interface OnboardingPage
}

/** Whether the user has completed a model's onboarding. */
interface OnboardingState {
  val currentState: StateFlow<State>

  fun setUserHasCompletedOnboarding()

  fun setUserHasNotCompletedOnboarding()

  fun clearOnboardingRelatedSettings(project: Project)

  /**
   * The only two values that currentState takes.
   */
  enum class State { NOT_ONBOARDED, ONBOARDED }
}
