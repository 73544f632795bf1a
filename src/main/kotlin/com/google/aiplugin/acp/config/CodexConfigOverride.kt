/*
 * Builds the Codex configuration JSON and lays it over any configuration already present.
 * createDefault with false gives
 * {"approval_policy":"on-request","features":{"unified_exec":false}}. Merging goes into keys where
 * both sides are objects; everywhere else the override's value replaces the existing one.
 */
package com.google.aiplugin.acp.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The settings the IDE gives Codex through its `CODEX_CONFIG` variable (a JSON object of Codex
 * configuration keys): Codex asks the IDE before it acts, and uses its own interactive shell only
 * when the IDE's is on.
 */
object CodexConfigOverride {
  fun createDefault(interactiveShellEnabled: Boolean): String =
    buildJsonObject {
      put("approval_policy", "on-request")
      putJsonObject("features") { put("unified_exec", interactiveShellEnabled) }
    }.toString()

  /** [override] laid over the [existing] configuration, object by object; an existing one that is not a JSON object is dropped. */
  fun mergeWithExisting(existing: String?, override: String): String {
    // A null existing value, an unparsable one or one that is not an object makes the override be
    // returned unchanged.
    val base = existing?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() } ?: return override
    return merge(base, Json.parseToJsonElement(override) as JsonObject).toString()
  }

  private fun merge(base: JsonObject, over: JsonObject): JsonObject =
    JsonObject(base + over.mapValues { (key, value) -> (base[key] as? JsonObject)?.let { b -> (value as? JsonObject)?.let { merge(b, it) } } ?: value })
}
