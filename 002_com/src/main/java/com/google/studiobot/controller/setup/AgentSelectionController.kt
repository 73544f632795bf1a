package com.google.studiobot.controller.setup

import com.google.studiobot.agentsdk.acp.AcpSetupService
import com.google.studiobot.agentsdk.acp.AgentInstallResult
import com.google.studiobot.agentsdk.acp.AgentRegistryMetadata
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.ui.AgentSelectionCardUiState
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

private val LOG = Logger.getInstance(AgentSelectionController::class.java)

/**
 * Drives the setup flow for agents that still need setup: it publishes the agent list, routes a
 * selection to Studio onboarding, a terms step or an install, and tracks the running install.
 *
 * The `init` block fetches registry metadata asynchronously so agents that are not built in get
 * a registry-supplied name and icon instead of the provider's own.
 *
 * The supported action types are [AgentSetupAction.Install] (install, optionally gated on a
 * Terms step) and [AgentSetupAction.StudioOnboarding] (Studio onboarding).
 */
internal class AgentSelectionController(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val agentSetupProviders: Iterable<AgentSetupProvider> =
        AgentSetupProvider.EP_NAME.extensionList,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /** Flow: a [AgentSetupAction.StudioOnboarding] provider was selected. */
    private val onStudioOnboardingRequested: () -> Unit,
    /** Flow: the [AgentSetupAction.Install] provider has a terms notice. Show the terms step. */
    private val onAgentTermsRequested: () -> Unit = {},
    /** Flow: an install just started. */
    private val onAgentInstallingRequested: () -> Unit = {},
    /** Flow: an install completed successfully. */
    internal val onAgentInstalled: (AgentDescriptor) -> Unit,
) {

    /**
     * Starts as the providers' own descriptors; the init block replaces it with registry names
     * and icons once the background fetch completes.
     */
    internal var setupOptions: List<AgentDescriptor> = agentSetupProviders.map { it.toDescriptor() }
        private set

    private val _cardState = MutableStateFlow<AgentSelectionCardUiState>(
        AgentSelectionCardUiState.AgentList(setupOptions)
    )
    val cardState: StateFlow<AgentSelectionCardUiState> = _cardState.asStateFlow()

    // Written from the caller's thread and from install coroutines on the default dispatcher, so
    // reads must see the latest handle.
    @Volatile
    private var activeInstallJob: Job? = null

    init {
        coroutineScope.launch(defaultDispatcher) {
            try {
                val registryByProviderId: Map<String, AgentRegistryMetadata> =
                    AcpSetupService.fetchRegistryMetadata()
                // An empty registry map leaves setupOptions and the card unchanged.
                if (registryByProviderId.isEmpty()) return@launch

                setupOptions = agentSetupProviders.map { provider ->
                    if (provider.isBuiltIn) {
                        // Built-in agents keep their own name and icon.
                        provider.toDescriptor()
                    } else {
                        val registryMetadata = registryByProviderId[provider.id]
                        // A blank registry name, or one equal to the provider id, is treated as
                        // absent so the provider's display name is shown instead.
                        val descriptorName = registryMetadata?.name
                            ?.takeIf { it.isNotBlank() && it != provider.id }
                            ?: provider.displayName
                        provider.toDescriptor().copy(
                            displayName = descriptorName,
                            icon = registryMetadata?.icon ?: provider.icon,
                        )
                    }
                }
                // Only republish the list while the card is showing it.
                if (_cardState.value is AgentSelectionCardUiState.AgentList) {
                    _cardState.value = AgentSelectionCardUiState.AgentList(setupOptions)
                }
            } catch (e: Exception) {
                // Cancellation and IDE control-flow exceptions must propagate; swallowing them
                // would break coroutine cancellation and the platform's control flow. Anything
                // else only logs, and the provider descriptors stay in place.
                if (e is CancellationException || e is ControlFlowException) throw e
                LOG.warn("Failed to enrich agent setup options from registry metadata", e)
            }
        }
    }

    /**
     * Entry point invoked when the user picks an agent in the list. Dispatches to the right
     * flow based on the provider's [AgentSetupAction].
     *
     * For [AgentSetupAction.StudioOnboarding] the onboarding callback fires. For
     * [AgentSetupAction.Install] without a terms notice the install starts in the background;
     * with a terms notice the card shows the Terms step and waits for the user to accept.
     */
    fun selectAgentForSetup(agentId: String) {
        // An unknown id is ignored and the card stays as it is.
        val provider = agentSetupProviders.firstOrNull { it.id == agentId } ?: return
        when (val action = provider.action) {
            is AgentSetupAction.StudioOnboarding -> {
                onStudioOnboardingRequested()
            }
            is AgentSetupAction.Install -> {
                val termsNotice = action.termsNotice
                if (termsNotice != null) {
                    // Prefers the registry-enriched icon when the background fetch has finished,
                    // otherwise the provider's own.
                    val optionIcon = setupOptions.find { it.id == provider.id }?.icon
                        ?: provider.icon
                    _cardState.value = AgentSelectionCardUiState.Terms(
                        pendingProviderId = provider.id,
                        title = termsNotice.title,
                        description = termsNotice.description,
                        pendingAgentIcon = optionIcon,
                    )
                    onAgentTermsRequested()
                } else {
                    // Fires before the card switches to Installing.
                    onAgentInstallingRequested()
                    installAgent(provider)
                }
            }
        }
    }

    /**
     * Cancels any in-flight install and returns the card to the agent list. Safe to call from
     * any state.
     */
    fun cancelAgentSetup() {
        activeInstallJob?.cancel()
        // Cleared here so a later finally block sees a different handle and leaves the field
        // alone.
        activeInstallJob = null
        _cardState.value = AgentSelectionCardUiState.AgentList(setupOptions)
    }

    /**
     * User accepted the terms for a setup-required agent — start installing. No-op while an
     * install is already running.
     */
    fun installAgent(agentId: String) {
        // Guards against a second accept, such as a double click, restarting the install that is
        // already running.
        if (_cardState.value is AgentSelectionCardUiState.Installing) return
        val provider = agentSetupProviders.firstOrNull { it.id == agentId } ?: return
        installAgent(provider)
    }

    /** Shared install path used by [selectAgentForSetup] (direct) and [installAgent] (after terms). */
    private fun installAgent(provider: AgentSetupProvider) {
        // Starting a new install always cancels the previous one so at most one install job writes
        // to the card.
        activeInstallJob?.cancel()
        _cardState.value = AgentSelectionCardUiState.Installing(displayName = provider.displayName)

        activeInstallJob = coroutineScope.launch(defaultDispatcher) {
            try {
                val result = provider.install(project)
                // A cancel that lands after install returns leaves the job inactive; returning
                // here keeps a cancelled install from overwriting the list that cancelAgentSetup
                // already showed.
                if (!isActive) return@launch
                when (result) {
                    is AgentInstallResult.Success -> {
                        _cardState.value = AgentSelectionCardUiState.AgentList(setupOptions)
                        // The card returns to the list before the callback runs. The descriptor
                        // passed on is the provider's own, not the registry-enriched entry.
                        onAgentInstalled(provider.toDescriptor())
                    }
                    is AgentInstallResult.Failure -> {
                        _cardState.value = AgentSelectionCardUiState.InstallFailed(
                            providerId = provider.id,
                            displayName = provider.displayName,
                            errorMessage = result.message,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ControlFlowException) throw e
                // After a cancel the card already shows the list, so the failure is only published
                // while this job is still active.
                if (isActive) {
                    _cardState.value = AgentSelectionCardUiState.InstallFailed(
                        providerId = provider.id,
                        displayName = provider.displayName,
                        errorMessage = e.message ?: "Installation failed.",
                    )
                }
            } finally {
                // Only the job that is still current clears the field; an older job finishing
                // after a newer install started must not null out the newer job's handle.
                if (activeInstallJob == coroutineContext[Job]) {
                    activeInstallJob = null
                }
            }
        }
    }
}
