// Stand-in for the ACP SDK's serializer of a select option's choices: the served SDK's own one wants
// a list on the wire but then reads that list as an object, so no agent's select options (its models,
// for one) could be read. This one reads and writes the list the protocol sends, of plain options or
// of groups of them.
package com.agentclientprotocol.model

import com.agentclientprotocol.annotations.UnstableApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

@OptIn(UnstableApi::class)
object SessionConfigSelectOptionsSerializer : KSerializer<SessionConfigSelectOptions> {
  private val flat = ListSerializer(SessionConfigSelectOption.serializer())
  private val grouped = ListSerializer(SessionConfigSelectGroup.serializer())

  override val descriptor = flat.descriptor

  override fun serialize(encoder: Encoder, value: SessionConfigSelectOptions) =
    when (value) {
      is SessionConfigSelectOptions.Flat -> encoder.encodeSerializableValue(flat, value.options)
      is SessionConfigSelectOptions.Grouped -> encoder.encodeSerializableValue(grouped, value.groups)
    }

  override fun deserialize(decoder: Decoder): SessionConfigSelectOptions {
    val json = decoder as JsonDecoder
    val list = json.decodeJsonElement().jsonArray
    return if (list.firstOrNull()?.jsonObject?.containsKey("group") == true) SessionConfigSelectOptions.Grouped(json.json.decodeFromJsonElement(grouped, list))
    else SessionConfigSelectOptions.Flat(json.json.decodeFromJsonElement(flat, list))
  }
}
