/*
 * Turns a tool's Kotlin types into what the model is offered, and reads the model's calls back.
 * The argument type is found by walking the tool class's generic supertypes up to Tool<T>. Its
 * serializer decodes the model's JSON, and its descriptor yields the JSON schema. toToolFunction
 * joins the class annotations into one description and pairs it with that schema.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

/**
 * Skips unknown keys and reads leniently, so extra fields or loosely quoted values in the model's
 * arguments do not fail decoding.
 */
private val argsJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** The serializer of the arguments class [T] that the tool class names in its `Tool<T>` supertype. */
@Suppress("UNCHECKED_CAST")
fun <T> Tool<T>.argsSerializer(): KSerializer<T> = serializer(argsType(javaClass) ?: error("$name names no argument type")) as KSerializer<T>

/**
 * Tries implemented interfaces first, then the superclass, recursing until it meets Tool itself. A
 * type variable found higher up is mapped to this level's actual type. Example: for class A :
 * Base<Foo>, where Base<X> : Tool<X>, the recursion into Base returns X. X is Base's parameter 0,
 * and A's supertype Base<Foo> turns it into Foo.
 */
private fun argsType(cls: Class<*>): Type? {
  for (type in cls.genericInterfaces + listOfNotNull(cls.genericSuperclass)) {
    if (type is ParameterizedType && type.rawType == Tool::class.java) return type.actualTypeArguments[0]
    // A non-generic supertype is recursed into as a plain class. Any other type, such as a
    // wildcard, is skipped.
    val raw = (type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*> ?: continue
    val found = argsType(raw) ?: continue
    val index = raw.typeParameters.indexOf(found)
    // Index -1 means the found type is not one of raw's own parameters, so it is already concrete
    // and is returned as it is.
    return if (index >= 0 && type is ParameterizedType) type.actualTypeArguments[index] else found
  }
  return null
}

/** Reads the model's JSON arguments of a call of this tool. */
fun <T> Tool<T>.decodeArgs(json: String): T = argsJson.decodeFromString(argsSerializer(), json.ifBlank { "{}" })

/** How the tool is offered to the model: its name, its description and the JSON schema of its arguments. */
fun Tool<*>.toToolFunction(): ToolFunction {
  // Both annotations are optional. Without them the description is empty.
  val description = javaClass.getAnnotation(ToolDescription::class.java)
  val result = javaClass.getAnnotation(ToolResult::class.java)
  // Instructions are left out here and reach the system prompt through the instructions property.
  // Blank parts drop out, and the rest are joined by blank lines. A summary "Reads a file" and
  // result "Its text" give "Reads a file", a blank line, then "Returns: Its text".
  val text =
    listOfNotNull(
        description?.summary,
        description?.description,
        description?.examples?.takeIf { it.isNotEmpty() }?.joinToString("\n", prefix = "Examples:\n"),
        result?.description?.let { "Returns: $it" },
      )
      .filter { it.isNotBlank() }
      .joinToString("\n\n")
  // The top level of the schema gets no description. Property descriptions come from ToolArgument.
  return ToolFunction(name, text, InputSchema.Json(jsonSchema(argsSerializer().descriptor, null).toString()))
}

/** The tool's instructions on its use, for the system prompt. */
val Tool<*>.instructions: String?
  get() = javaClass.getAnnotation(ToolDescription::class.java)?.instructions?.takeIf { it.isNotBlank() }

/**
 * Builds the schema recursively, choosing by descriptor kind. When a description is given, it is
 * added to whatever node results.
 */
private fun jsonSchema(descriptor: SerialDescriptor, description: String?): JsonObject = buildJsonObject {
  when (val kind = descriptor.kind) {
    PrimitiveKind.STRING, PrimitiveKind.CHAR -> put("type", "string")
    PrimitiveKind.BOOLEAN -> put("type", "boolean")
    PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG -> put("type", "integer")
    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> put("type", "number")
    SerialKind.ENUM -> {
      put("type", "string")
      // Enum values are listed by their serial names, the same names decoding accepts.
      putJsonArray("enum") { (0 until descriptor.elementsCount).forEach { add(kotlinx.serialization.json.JsonPrimitive(descriptor.getElementName(it))) } }
    }
    StructureKind.LIST -> {
      put("type", "array")
      // Element 0 of a list descriptor describes the items.
      put("items", jsonSchema(descriptor.getElementDescriptor(0), null))
    }
    StructureKind.MAP -> {
      put("type", "object")
      // Element 1 of a map descriptor is the value type. Keys are not described, since JSON object
      // keys are strings.
      put("additionalProperties", jsonSchema(descriptor.getElementDescriptor(1), null))
    }
    StructureKind.CLASS, StructureKind.OBJECT -> {
      put("type", "object")
      putJsonObject("properties") {
        for (i in 0 until descriptor.elementsCount) {
          // ToolArgument can be found among the element annotations because it is marked
          // SerialInfo.
          val argument = descriptor.getElementAnnotations(i).filterIsInstance<ToolArgument>().firstOrNull()
          put(descriptor.getElementName(i), jsonSchema(descriptor.getElementDescriptor(i), argument?.description))
        }
      }
      putJsonArray("required") {
        (0 until descriptor.elementsCount).filterNot { descriptor.isElementOptional(it) }.forEach {
          add(kotlinx.serialization.json.JsonPrimitive(descriptor.getElementName(it)))
        }
      }
    }
    is PolymorphicKind, SerialKind.CONTEXTUAL -> {}
  }
  description?.let { put("description", it) }
}
