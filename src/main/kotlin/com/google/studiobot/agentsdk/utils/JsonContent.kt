/*
 * Reads a string out of nested JSON objects by a path of keys.
 */
package com.google.studiobot.agentsdk.utils

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The string at [path] of nested objects in this element, or null where a key is missing or the value is not a string. */
fun JsonElement?.stringContent(vararg path: String): String? {
  var element: JsonElement? = this
  // Once a step along the path is not an object, every later step gives null. An empty path reads
  // the element itself.
  for (key in path) element = (element as? JsonObject)?.get(key)
  return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
}
