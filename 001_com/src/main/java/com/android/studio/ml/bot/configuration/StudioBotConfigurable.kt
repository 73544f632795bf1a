/*
 * Builds the application-level Gemini settings page: a user account header followed by UI supplied
 * by every registered ConfigurableContributor. While the panel is built, the authenticator's state
 * flow and the StudioBot availability flow are collected into boolean properties on a coroutine
 * scope tied to the base class's disposable. Login or authorization changes refresh the header and
 * call update on every contribution. Main-area components are laid out first, grouped by groupId,
 * then section components follow as collapsible groups, titled separators with trailing text, or
 * plain titled groups.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

@Suppress("UnstableApiUsage")
class StudioBotConfigurable(val project: Project) :
  BoundSearchableConfigurable(displayName, "Gemini", CONFIGURABLE_ID),
  Configurable.VariableProjectAppLevel,
  Disposable {

    companion object {
        const val CONFIGURABLE_ID = "com.android.studio.ml.bot.mainConfigurable"

        /**
         * Computed on every read from the first-party branding provider; the same text is passed
         * to the superclass as the display name.
         */
        val displayName: String
            get() {
                val brandingProvider = DefaultBrandingProviderFactory.forFirstParty()
                return brandingProvider.settingsMenuText
            }
    }

    private val logger = Logger.getInstance(StudioBotConfigurable::class.java)

    private val authenticator = Authenticator.current()
    /**
     * Lazy so the scope is only created on first use inside createPanel; checkNotNull throws if
     * the disposable is still null then.
     */
    private val scope: CoroutineScope by lazy {
        createCoroutineScope(checkNotNull(disposable))
    }

    /**
     * Seeded with the current values so the header is correct before the first flow emission.
     */
    private val isLoggedIn = AtomicBooleanProperty(authenticator.isLoggedIn())
    private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized())
    private val onboardingCompleted = AtomicBooleanProperty(StudioBot.getInstance().isAvailable())

    /**
     * Assigned in createPanel before userAccountGroup registers the listeners that iterate it;
     * reading it earlier throws.
     */
    private lateinit var allConfigurableContributions: List<ConfigurableContributorComponent>

    // Creates display panel
    override fun createPanel(): DialogPanel {
        return panel {
            // These collectors only set properties, so starting them before the contributions
            // exist is fine: the listeners that touch the contributions are registered later.
            observeAuthState()
            observeOnboardingCompleted()

            allConfigurableContributions = ConfigurableContributor.contributors
              .flatMap {
                  it.getContributionComponents(project)
              }

            userAccountGroup()

            // Main area contributions are visible directly in the main configuration page.
            val mainAreaContributors = allConfigurableContributions
              .filterIsInstance<MainConfigurableContributorComponent>()
              .filter { it.isVisible }
            // groupBy keeps first-appearance order, so groupIds null, "A", "A" give two entries:
            // null-group components go straight into the page, both "A" components share one group
            // titled "A".
            mainAreaContributors
              .groupBy { it.groupId }
              .forEach { (groupId, contributors) ->
                  if (groupId.isNullOrEmpty()) {
                      contributors.forEach { it.setupUi(this) }
                  } else {
                      group(groupId) { contributors.forEach { it.setupUi(this) } }
                  }
              }
            if (mainAreaContributors.isNotEmpty()) {
                // The empty row only adds a medium gap between the main area and the sections, and
                // is skipped when nothing was added.
                row {}.bottomGap(BottomGap.MEDIUM)
            }

            // Certain part of features are hidden and require users to click on chevron buttons to
            // be visible.
            allConfigurableContributions
              .filterIsInstance<SectionConfigurableContributorComponent>()
              .filter { it.isVisible }
              .forEach {
                  if (it.isCollapsible) {
                      collapsibleGroup(it.title) { it.setupUi(this) }
                  } else {
                      val trail = it.titleRightText
                      if (trail != null) {
                          // Add a title-like separator and trailing text at its right
                          row {
                              cell(TitledSeparator(it.title)).align(AlignX.FILL).resizableColumn()
                              label(trail)
                                .applyToComponent { foreground = UIUtil.getContextHelpForeground() }
                                .align(AlignX.RIGHT)
                          }
                          // setupUi runs on the outer panel, so the section's rows follow the
                          // separator row directly instead of inside a group.
                          it.setupUi(this)
                      } else {
                          group(it.title) { it.setupUi(this) }
                      }
                  }
              }
        }
    }

    /**
     * Returning false keeps this page application-level for the VariableProjectAppLevel contract.
     */
    override fun isProjectLevel(): Boolean {
        return false
    }

    override fun dispose() {}

    private fun observeAuthState() {
        authenticator
          .authenticationState
          .onStart { logger.debug("Listening to auth state...") }
          .onEach { newState ->
              logger.debug("Auth state changed: $newState")
              // with(AuthState) brings its extension functions into scope; logged-in here means
              // the state carries profile info.
              isLoggedIn.set(with(AuthState) { newState.hasProfileInfo() })
              isAuthorized.set(with(AuthState) { newState.isAuthorized() })
          }
          .flowOn(Dispatchers.Default)
          .launchIn(scope)
    }

    private fun observeOnboardingCompleted() {
        StudioBot.getInstance()
          .isAvailableFlow()
          .onEach {
              logger.debug("Availability changed: $it")
              onboardingCompleted.set(it)
          }
          .flowOn(Dispatchers.Default)
          .launchIn(scope)
    }

    private fun Panel.userAccountGroup() {
        val headerPanel = UserAccountPanel(checkNotNull(disposable), scope)
        headerPanel.updateState(authenticator.authenticationState.value)
        // The listener is bound to the disposable so it is removed with the panel; it re-reads the
        // full auth state instead of the boolean, since the header needs more than one flag.
        isLoggedIn.afterChange(disposable) {
            headerPanel.updateState(authenticator.authenticationState.value)
            allConfigurableContributions.forEach { it.update() }
        }
        // Same refresh as for login, so a change to either flag updates the header and all
        // contributions.
        isAuthorized.afterChange(disposable) {
            headerPanel.updateState(authenticator.authenticationState.value)
            allConfigurableContributions.forEach { it.update() }
        }
        row { cell(headerPanel) }.bottomGap(BottomGap.MEDIUM)
    }
}
