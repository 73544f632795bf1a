/*
 * Models the ACP registry's JSON: the agent list, each agent's details, and how it is distributed.
 * Defaults let entries without a given key still decode. Search queries become lowercase words,
 * and entries are filtered and ranked by those words, with ties broken by official-first, then
 * name order.
 */
package com.google.aiplugin.acp.config

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The ACP registry's list of agents (its registry.json). */
@Serializable
data class AcpAgentRegistry(val version: String? = null, val agents: List<AcpRegistryEntry> = emptyList())

/**
 * An agent of the ACP registry: who makes it, its icon (a URL or `resource:` path) and how it is
 * installed ([distribution]); [requiresInstall] and [isOfficial] are this plug-in's own marks.
 */
@Serializable
data class AcpRegistryEntry(
  val id: String,
  val name: String,
  val version: String? = null,
  val description: String? = null,
  val website: String? = null,
  val repository: String? = null,
  val authors: List<String> = emptyList(),
  val license: String? = null,
  val icon: String? = null,
  val isMonochromaticIcon: Boolean = false,
  val distribution: AcpDistribution? = null,
  val requiresInstall: Boolean = true,
  val isOfficial: Boolean = false,
  /** Environment variables that hold the agent's key or home, kept when it is launched. */
  val apiKeyEnvVars: List<String> = emptyList(),
) {
  companion object {
    /** Official agents first, then by name. */
    val OFFICIAL_NAME_COMPARATOR: Comparator<AcpRegistryEntry> =
      compareByDescending<AcpRegistryEntry> { it.isOfficial }.thenBy { it.name.lowercase(Locale.ROOT) }
  }
}

/** How an agent is installed: an npm package run by npx, a Python package run by uvx, or an archive per platform. */
@Serializable
data class AcpDistribution(
  val npx: PackageDistribution? = null,
  val uvx: PackageDistribution? = null,
  /** By platform key, such as `linux-x86_64` or `darwin-aarch64`. */
  val binary: Map<String, BinaryTarget>? = null,
)

/**
 * The JSON key package is read into pkg, since package is a Kotlin keyword.
 */
@Serializable
data class PackageDistribution(
  @SerialName("package") val pkg: String,
  val args: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
)

/** An archive to download and unpack, and the command [cmd] in it that starts the agent. */
@Serializable
data class BinaryTarget(
  val archive: String,
  val cmd: String,
  val args: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
  val sha256: String? = null,
)

/** The lower-case words of a search query; none for a blank or null one. */
fun String?.toWords(): List<String> = this?.lowercase(Locale.ROOT)?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()

/** The entries whose id, name or description hold every word, those with words in their name first. */
fun List<AcpRegistryEntry>.filterAndSort(words: List<String>): List<AcpRegistryEntry> {
  // An entry without a description contributes an empty string.
  fun AcpRegistryEntry.text() = "$id $name ${description.orEmpty()}".lowercase(Locale.ROOT)
  // Words match as substrings, so cod matches code. An empty word list keeps every entry.
  return filter { entry -> words.all { it in entry.text() } }
    .sortedWith(compareByDescending<AcpRegistryEntry> { entry -> words.count { it in entry.name.lowercase(Locale.ROOT) } }.then(AcpRegistryEntry.OFFICIAL_NAME_COMPARATOR))
}
