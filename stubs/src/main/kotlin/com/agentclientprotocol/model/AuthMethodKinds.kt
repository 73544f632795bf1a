// Stand-in for the kinds of auth method of newer ACP SDKs (terminal and environment-variable sign-in,
// com.agentclientprotocol.model.AuthMethod.TerminalAuth / EnvVarAuth / AuthEnvVar), which the served
// acp-jvm 0.13.1 lacks: its AuthMethod is one class, so a kind is carried in the method's _meta, the
// way agents of that protocol version mark it ("terminal-auth": {"args": [...]}, "env-vars": [...]).
package com.agentclientprotocol.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** An environment variable an auth method sets; a [secret] one holds a key the user types. */
data class AuthEnvVar(val name: String, val label: String? = null, val secret: Boolean = false)

/** A method that signs in by running the agent's command with [args] in a terminal. */
fun AuthMethod.Companion.TerminalAuth(
  id: AuthMethodId,
  name: String,
  description: String? = null,
  args: List<String>? = null,
  _meta: JsonElement? = null,
): AuthMethod {
  val meta = _meta as? JsonObject ?: JsonObject(emptyMap())
  val terminal = meta[TERMINAL_AUTH] as? JsonObject ?: JsonObject(emptyMap())
  val withArgs = JsonObject(terminal + ("args" to JsonArray(args.orEmpty().map(::JsonPrimitive))))
  return AuthMethod(id, name, description, JsonObject(meta + (TERMINAL_AUTH to withArgs)))
}

/** A method that signs in through the environment variables [vars]. */
fun AuthMethod.Companion.EnvVarAuth(id: AuthMethodId, name: String, description: String? = null, vars: List<AuthEnvVar>): AuthMethod =
  AuthMethod(
    id,
    name,
    description,
    buildJsonObject {
      put(ENV_VARS, buildJsonArray {
        vars.forEach { v -> add(buildJsonObject { put("name", v.name); v.label?.let { put("label", it) }; put("secret", v.secret) }) }
      })
    },
  )

/** The arguments of a terminal auth method; null for a method of another kind. */
val AuthMethod.args: List<String>?
  get() = ((_meta as? JsonObject)?.get(TERMINAL_AUTH) as? JsonObject)?.let { t -> (t["args"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }

/** The environment variables of an environment-variable auth method; none for another kind. */
val AuthMethod.vars: List<AuthEnvVar>
  get() =
    ((_meta as? JsonObject)?.get(ENV_VARS) as? JsonArray).orEmpty().mapNotNull { v ->
      val o = v as? JsonObject ?: return@mapNotNull null
      val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
      AuthEnvVar(name, (o["label"] as? JsonPrimitive)?.contentOrNull, (o["secret"] as? JsonPrimitive)?.booleanOrNull == true)
    }

private const val TERMINAL_AUTH = "terminal-auth"
private const val ENV_VARS = "env-vars"
