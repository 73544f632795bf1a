/*
 * Converts tool-call arguments and input schemas between JSON text and protobuf Struct and Value,
 * using JsonFormat.
 */
package com.android.studio.ml.prompting

import com.google.protobuf.Struct
import com.google.protobuf.Value
import com.google.protobuf.util.JsonFormat
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolCall

/** Tool-call arguments and schemas between their JSON text and protobuf's Struct and Value. */
object FunctionCallingProtobufAdapter {
  /**
   * Prints compact JSON without whitespace, e.g. {"path":"a.kt"}.
   */
  fun toArgsString(args: Struct): String = JsonFormat.printer().omittingInsignificantWhitespace().print(args)

  /**
   * Blank arguments are parsed as {}, so a call without arguments yields an empty Struct.
   * Malformed JSON makes merge throw.
   */
  fun argsToProtoStruct(toolCall: ToolCall): Struct =
    Struct.newBuilder().also { JsonFormat.parser().merge(toolCall.args.ifBlank { "{}" }, it) }.build()

  /**
   * The schema text becomes a generic Value, so any JSON shape parses, not only an object.
   */
  fun toProtoJsonSchema(schema: InputSchema.Json): Value =
    Value.newBuilder().also { JsonFormat.parser().merge(schema.schema, it) }.build()
}
