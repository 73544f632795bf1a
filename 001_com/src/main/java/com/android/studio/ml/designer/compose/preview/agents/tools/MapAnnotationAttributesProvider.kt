/*
 * Answers annotation attribute lookups from a plain map of parameters, not from parsed annotation
 * data. Each typed getter reads the entry by name and converts it loosely. Numbers and numeric
 * strings become Int or Float. Booleans, and the exact strings "true" or "false", become Boolean.
 * Anything else, including a missing key, gives null.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.preview.AnnotationAttributesProvider
import org.objectweb.asm.Type

/**
 * An implementation of [AnnotationAttributesProvider] that simply retrieves attributes directly from
 * a generic key-value parameter map.
 */
class MapAnnotationAttributesProvider(private val parameters: Map<String, Any>) :
  AnnotationAttributesProvider {

  /**
   * T is erased at runtime, so this cast never fails here. A value of the wrong type only fails
   * later, where the caller uses it.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T> getAttributeValue(attributeName: String): T? {
    return parameters[attributeName] as? T
  }

  override fun getIntAttribute(attributeName: String): Int? {
    val value = parameters[attributeName]
    return when (value) {
      is Number -> value.toInt()
      is String -> value.toIntOrNull()
      else -> null
    }
  }

  override fun getStringAttribute(attributeName: String): String? {
    return parameters[attributeName]?.toString()
  }

  override fun getFloatAttribute(attributeName: String): Float? {
    val value = parameters[attributeName]
    return when (value) {
      is Number -> value.toFloat()
      is String -> value.toFloatOrNull()
      else -> null
    }
  }

  override fun getBooleanAttribute(attributeName: String): Boolean? {
    val value = parameters[attributeName]
    return when (value) {
      is Boolean -> value
      is String -> value.toBooleanStrictOrNull()
      else -> null
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getDeclaredAttributeValue(attributeName: String): T? {
    return parameters[attributeName] as? T
  }

  /**
   * The value may be an ASM Type, which is turned into its class name, or a String that is already
   * a name.
   */
  override fun findClassNameValue(name: String): String? {
    val value = parameters[name]
    return when (value) {
      is Type -> value.className
      is String -> value
      else -> null
    }
  }
}
