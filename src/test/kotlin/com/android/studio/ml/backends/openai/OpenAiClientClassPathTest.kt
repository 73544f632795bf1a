/*
 * Pins the kotlin-reflect on the test class path to the Kotlin version the build compiles with.
 */
package com.android.studio.ml.backends.openai

import kotlin.test.Test
import kotlin.test.assertEquals

class OpenAiClientClassPathTest {
  // A local model's answer is streamed in chunks that openai-java reads through jackson-module-kotlin and kotlin-reflect.
  // kotlin-reflect 1.6.10 (named by kotlin-compiler) builds a constructor's caller without a lock: the chat's first query and
  // its title request, read at once, could call a constructor never made accessible, and the query failed ("Error reading
  // response"). Four threads reading a fresh ChatCompletionChunk class at once failed 1 time in 40 with it, 0 in 80 without.
  @Test
  fun `the streamed answers are read with kotlin-reflect of the build's Kotlin version`() {
    // Reads Implementation-Version from the manifest of the jar that holds KClassImpl. A
    // kotlin-reflect of another version, or a jar without that entry (null), fails the comparison.
    assertEquals(KotlinVersion.CURRENT.toString(), Class.forName("kotlin.reflect.jvm.internal.KClassImpl").`package`.implementationVersion)
  }
}
