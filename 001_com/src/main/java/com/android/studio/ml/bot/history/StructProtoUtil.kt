package com.android.studio.ml.bot.history

import aida.com.google.protobuf.ListValue
import aida.com.google.protobuf.NullValue
import aida.com.google.protobuf.Struct
import aida.com.google.protobuf.Value

/**
 * toValue and from are inverses only for String, Boolean, Double, null, List and String-keyed Map
 * trees.
 */
object StructProtoUtil {
    /**
     * Converts a [Value] to a native Kotlin type.
     *
     * Note: A [Value.kind] that's not one of the candidates will be thrown as an
     * [IllegalStateException] exception.
     */
    fun Value.from(): Any? =
        when {
            hasStringValue() -> stringValue
            hasBoolValue() -> boolValue
            // numberValue is always a Double, so an Int goes in via toValue and comes back as a
            // Double, e.g. 3 becomes 3.0.
            hasNumberValue() -> numberValue
            // Nested lists and structs are converted recursively, so very deep nesting could
            // exhaust the stack.
            hasListValue() -> listValue.valuesList.map { value -> value.from() }
            hasStructValue() -> structValue.fieldsMap.mapValues { entry -> entry.value.from() }
            hasNullValue() -> null
            else -> error("unsupported value type")
        }

    /**
     * Converts a native Kotlin type to a [Value].
     *
     * Note: A type that's not one of the candidates will be thrown as an
     * [IllegalStateException] exception.
     */
    fun Any?.toValue(): Value =
        when (this) {
            null -> {
                Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
            }
            is String -> {
                Value.newBuilder().setStringValue(this).build()
            }
            is Boolean -> {
                Value.newBuilder().setBoolValue(this).build()
            }
            is Number -> {
                // Long values above 2^53 lose precision here, since Struct numbers are doubles
                // only.
                Value.newBuilder().setNumberValue(this.toDouble()).build()
            }
            is List<*> -> {
                Value.newBuilder()
                    .setListValue(
                        ListValue.newBuilder()
                            .addAllValues(
                                this.map { value -> value.toValue() }
                            )
                            .build()
                    )
                    .build()
            }
            is Map<*, *> -> {
                // Keys are stringified, so distinct keys with equal toString() collapse to one
                // field and the last entry wins; a null key becomes "null".
                Value.newBuilder()
                    .setStructValue(
                        Struct.newBuilder()
                            .putAllFields(
                                this.entries.associate { (key, value) ->
                                    key.toString() to value.toValue()
                                }
                            )
                            .build())
                    .build()
            }
            else -> error("unsupported type: ${this.javaClass}")
        }
}
