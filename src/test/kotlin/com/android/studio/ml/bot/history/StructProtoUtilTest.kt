/*
 * Round-trips a nested map through protobuf Value. Numbers come back as doubles (1 becomes 1.0),
 * map keys come back as strings (2 becomes "2"), and nulls stay null. A value of an unsupported
 * type, or a Value with no kind set, throws IllegalStateException.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.history.StructProtoUtil.from
import com.android.studio.ml.bot.history.StructProtoUtil.toValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class StructProtoUtilTest {
  @Test
  fun `nested maps and lists go to protobuf values and back, numbers as doubles, and other types are refused`() {
    val tree = mapOf("name" to "a", "on" to true, "none" to null, "items" to listOf(1, mapOf(2 to "two")))
    assertEquals(mapOf("name" to "a", "on" to true, "none" to null, "items" to listOf(1.0, mapOf("2" to "two"))), tree.toValue().from())
    assertFailsWith<IllegalStateException> { Any().toValue() }
    assertFailsWith<IllegalStateException> { com.google.protobuf.Value.getDefaultInstance().from() }
  }
}
