/*
 * Fetches the agent list from a remote ACP registry, caches it for the whole application, and
 * shapes it for display. fetchAgents reads the configured URL, downloads and parses the registry
 * once (or again on forced refresh), then hands the cached list to processResponse.
 * processResponse applies local overrides, appends built-in placeholder agents and sorts or
 * filters by the query. On failure the error carries a friendly message, a diagnostic report with
 * proxy details, and placeholder-only fallback agents. The companion resolves single agent ids to
 * entries and normalizes registry URLs for comparison.
 */
package com.google.aiplugin.acp.config

import com.google.aiplugin.acp.AcpHostBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.HttpRequests
import com.intellij.util.net.ProxySettings
import java.net.ProxySelector
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

/**
 * Centralized service for interacting with the remote ACP Registry.
 * Handles data fetching, normalization rules (e.g., Antigravity icons and built-in agents),
 * and data filtering/searching.
 */
@Service(Service.Level.APP)
class RemoteAcpRegistryService @JvmOverloads constructor(
    initialCache: List<AcpRegistryEntry>? = null
) {

    /**
     * Success holds the processed list; Error always carries a displayable message, and its
     * fallbackAgents let the caller still show the built-in placeholders.
     */
    sealed class FetchResult {
        data class Success(
            val agents: List<AcpRegistryEntry>
        ) : FetchResult()

        data class Error(
            val message: String,
            val details: String? = null,
            val url: String? = null,
            val fallbackAgents: List<AcpRegistryEntry> = emptyList()
        ) : FetchResult()
    }

    @Volatile
    private var officialAgentsCache: List<AcpRegistryEntry>? = initialCache
    private val cacheMutex: Mutex = Mutex()

    /**
     * Unknown keys and lenient syntax are tolerated so that extra or loosely formatted registry
     * fields do not turn into a SerializationException.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    suspend fun fetchAgents(
        query: String? = null,
        forceRefresh: Boolean = false
    ): FetchResult = withContext(Dispatchers.IO) {
        // A blank stored setting falls back to DEFAULT_REGISTRY_URL, so a request is never made to
        // an empty URL.
        val url = AcpRegistryUrlSettings.getInstance().getUrl().ifBlank { DEFAULT_REGISTRY_URL }

        // Lock-free fast path: with a cached list and no forced refresh, no lock is taken and no
        // network request is made.
        var cachedAgents = officialAgentsCache
        if (forceRefresh || cachedAgents == null) {
            cacheMutex.withLock {
                // Double-checked locking pattern for coroutines/IO threads
                cachedAgents = officialAgentsCache
                if (forceRefresh || cachedAgents == null) {
                    try {
                        // The request is blocking, which is why the whole method runs on
                        // Dispatchers.IO.
                        val registry = HttpRequests.request(url).connect { request ->
                            json.decodeFromString<AcpAgentRegistry>(request.readString())
                        }

                        cachedAgents = registry.agents
                        // The cache is replaced only after a successful parse, so a failed refresh
                        // leaves any earlier list in place for later calls.
                        officialAgentsCache = cachedAgents

                        // Cache remote icon file using service
                        val iconService = AcpIconService.getInstance()
                        // Icons are cached for every agent in the raw registry list, before the
                        // overrides in processResponse are applied.
                        registry.agents.forEach { agent ->
                            iconService.cacheRemoteIcon(agent)
                        }
                    } catch (e: Exception) {
                        logger<RemoteAcpRegistryService>().warn("Failed to fetch ACP registry from $url", e)
                        val (friendlyMessage, detailedDetails) = formatExceptionToFriendlyMessage(e, url)
                        // Returning from inside withLock still releases the mutex. The fallback is
                        // built from an empty list, so it holds only the placeholders, even when
                        // an older cached list exists.
                        return@withContext FetchResult.Error(
                            message = friendlyMessage,
                            details = detailedDetails,
                            url = url,
                            fallbackAgents = processResponse(emptyList(), query)
                        )
                    }
                }
            }
        }

        FetchResult.Success(
            agents = processResponse(cachedAgents ?: emptyList(), query)
        )
    }

    @VisibleForTesting
    fun processResponse(agents: List<AcpRegistryEntry>, query: String?): List<AcpRegistryEntry> {
        // If the query yields no words, the result is sorted without filtering; otherwise
        // filterAndSort does both.
        val searchWords = query.toWords()
        val patchedList = agents.map { agent ->
            if (agent.id == ANTIGRAVITY_AGENT_ID) {
                // The remote Antigravity entry is rewritten to use the bundled icon and to be
                // official and preinstalled, whatever the registry says.
                agent.copy(
                    icon = "resource:/icons/antigravity.png",
                    requiresInstall = false,
                    isOfficial = true
                )
            } else {
                agent
            }
        }

        val remoteIds = patchedList.map { it.id }.toHashSet()
        // Placeholders fill in only missing ids. If the registry has antigravity-acp and
        // claude-acp, only android-studio-agent-v2 is added, giving three entries.
        val withPlaceholders = patchedList + PLACEHOLDER_RECOMMENDED_AGENTS.filter {
            it.id !in remoteIds
        }

        return if (searchWords.isEmpty()) {
            withPlaceholders.sortedWith(AcpRegistryEntry.OFFICIAL_NAME_COMPARATOR)
        } else {
            withPlaceholders.filterAndSort(searchWords)
        }
    }

    private fun formatExceptionToFriendlyMessage(e: Exception, url: String): Pair<String, String> {
        val msg = e.message ?: ""
        // Checks run in order: unknown host first, then any 404 (status or message text), then
        // parse errors, then a blank message; otherwise the raw exception message is shown.
        val friendlyMsg = when {
            e is UnknownHostException -> AcpHostBundle.message("acp.registry.error.cant.connect")
            (e is com.intellij.util.io.HttpRequests.HttpStatusException && e.statusCode == 404) ||
                msg.contains("404") -> AcpHostBundle.message("acp.registry.error.not.found")
            e is SerializationException -> AcpHostBundle.message("acp.registry.error.invalid.response")
            msg.isBlank() -> AcpHostBundle.message("acp.registry.error.unknown")
            else -> msg
        }

        // The details text holds the URL, exception class and message, proxy diagnostics and the
        // full stack trace, for display or copying.
        val details = buildString {
            append("Target URL: ").append(url).append("\n")
            append("Error: ").append(e.javaClass.name).append(": ").append(msg).append("\n\n")
            append("Diagnostics:\n").append(getProxyDiagnosticsInfo(url)).append("\n\n")
            append("Stacktrace:\n").append(e.stackTraceToString())
        }
        return friendlyMsg to details
    }

    fun getProxyDiagnosticsInfo(urlStr: String? = null): String {
        val sb = StringBuilder()
        // Every probe catches Throwable and records the failure as text, so building diagnostics
        // never throws while an error is being reported.
        try {
            val proxySettings = ApplicationManager.getApplication()?.service<ProxySettings>()
            proxySettings?.let {
                sb.append("ProxySettings: ").append(it.proxyConfiguration).append("\n")
            }
        } catch (e: Throwable) {
            sb.append("ProxySettings error: ").append(e.message).append("\n")
        }

        // Proxy resolution is tried only for a non-blank URL; an invalid URI string is reported
        // through the catch below.
        if (!urlStr.isNullOrBlank()) {
            try {
                val uri = URI(urlStr)
                val selector = ProxySelector.getDefault()
                val proxies = selector?.select(uri)
                sb.append("ProxySelector resolved: ").append(proxies).append("\n")
            } catch (e: Throwable) {
                sb.append("ProxySelector resolution error: ").append(e.message).append("\n")
            }
        }

        // trimEnd drops the final newline so the caller's separators control the spacing.
        return sb.toString().trimEnd()
    }

    companion object {
        const val DEFAULT_REGISTRY_URL =
            "https://cdn.agentclientprotocol.com/registry/v1/latest/registry.json"
        const val ANTIGRAVITY_AGENT_ID = "antigravity-acp"
        const val ANTIGRAVITY_AGENT_NAME = "Google Antigravity"
        val SEEDED_ON_DEMAND_AGENT_IDS = setOf(
            ANTIGRAVITY_AGENT_ID
        )
        const val INTERNAL_LOCAL_AGENT_ICON_URL = "resource:/icons/internal.svg"

        /**
         * Used both as list fillers in processResponse and as lookup entries in resolveAgentEntry.
         */
        val PLACEHOLDER_RECOMMENDED_AGENTS: List<AcpRegistryEntry> = listOf(
            AcpRegistryEntry(
                id = "android-studio-agent-v2",
                name = "Built-in Agent",
                version = "2.0.0",
                description = "Android Studio Autonomous Coding Agent Harness v2",
                authors = listOf("Google", "Android Studio"),
                license = "Proprietary",
                icon = "resource:/icons/android-head.svg",
                requiresInstall = false,
                isOfficial = true
            ),
            AcpRegistryEntry(
                id = ANTIGRAVITY_AGENT_ID,
                name = ANTIGRAVITY_AGENT_NAME,
                version = "1.0.0",
                description = "Google’s AI coding agent",
                website = "https://antigravity.google/docs/ide/extensions",
                authors = listOf("Google LLC"),
                license = "proprietary",
                icon = "resource:/icons/antigravity.png",
                requiresInstall = false,
                isOfficial = true,
                apiKeyEnvVars = listOf("GEMINI_HOME", "GEMINI_API_KEY")
            )
        )

        /**
         * Includes ids that have no placeholder, such as claude-acp and junie; only the first two
         * also appear in PLACEHOLDER_RECOMMENDED_AGENTS.
         */
        val RECOMMENDED_AGENT_IDS: List<String> = listOf(
            "android-studio-agent-v2",
            ANTIGRAVITY_AGENT_ID,
            "claude-acp",
            "codex-acp",
            "github-copilot-cli",
            "junie"
        )

        @JvmStatic
        fun getInstance(): RemoteAcpRegistryService {
            return service<RemoteAcpRegistryService>()
        }

        // Internal agent ids are recognized by their length and string hash.
        private fun isInternalLocalAgent(agentId: String): Boolean {
            // The length check runs first, so only six-character ids are hashed.
            if (agentId.length != 6) return false
            val hash = agentId.hashCode()
            return hash == -1163431976 || hash == -2079564808
        }

        /**
         * Makes equivalent URLs compare equal: the scheme and host are lowercased, an explicit
         * port is kept, one trailing slash is removed from the path, and the raw query and
         * fragment are kept. User info is not carried over.
         */
        fun normalizeUrl(url: String): String {
            val trimmed = url.trim()
            if (trimmed.isBlank()) return ""
            return runCatching {
                val uri = URI(trimmed)
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                val host = uri.host?.lowercase(Locale.ROOT)

                if (scheme != null && host != null) {
                    val port = if (uri.port != -1) ":${uri.port}" else ""
                    val path = uri.rawPath.orEmpty().removeSuffix("/")
                    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
                    val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
                    "$scheme://$host$port$path$query$fragment"
                } else {
                    // Inputs without both scheme and host, such as relative paths, and inputs that
                    // fail to parse only lose one trailing slash.
                    trimmed.removeSuffix("/")
                }
            }.getOrElse { trimmed.removeSuffix("/") }
        }

        /**
         * Lookup order is: an exact key in knownEntries, the "antigravity" alias mapped to
         * ANTIGRAVITY_AGENT_ID, a matching placeholder, and finally a new local entry.
         */
        fun resolveAgentEntry(
            agentId: String,
            knownEntries: Map<String, AcpRegistryEntry> = emptyMap()
        ): AcpRegistryEntry {
            knownEntries[agentId]?.let { return it }
            if (agentId == "antigravity") {
                knownEntries[ANTIGRAVITY_AGENT_ID]?.let { return it }
            }

            val placeholderMatch = PLACEHOLDER_RECOMMENDED_AGENTS.find { placeholder ->
                placeholder.id == agentId || (agentId == "antigravity" && placeholder.id == ANTIGRAVITY_AGENT_ID)
            }
            if (placeholderMatch != null) return placeholderMatch

            val isOfficial = agentId == ANTIGRAVITY_AGENT_ID || agentId == "android-studio-agent-v2"
            // Example: "junie" with no known entry gives name "junie", no icon unless the internal
            // check matches, not official and no install needed.
            return AcpRegistryEntry(
                id = agentId,
                name = when (agentId) {
                    ANTIGRAVITY_AGENT_ID, "antigravity" -> ANTIGRAVITY_AGENT_NAME
                    "android-studio-agent-v2" -> "Built-in Agent"
                    else -> agentId
                },
                icon = when {
                    agentId == ANTIGRAVITY_AGENT_ID || agentId == "antigravity" -> {
                        "resource:/icons/antigravity.png"
                    }

                    isInternalLocalAgent(agentId) -> INTERNAL_LOCAL_AGENT_ICON_URL
                    else -> null
                },
                description = AcpHostBundle.message("acp.registry.local.description"),
                requiresInstall = false,
                isOfficial = isOfficial
            )
        }
    }
}
