/*
 * Tests the helpers that turn an agent's avatar URL into bytes, a local path or an image model. It
 * covers plug-in resources, local paths and file URLs with their size limit, http detection, and
 * resolveAvatarModel's per-URL cache.
 */
package com.android.studio.ml.bot.ui.compose.components

import coil3.request.ImageRequest
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AgentAvatarSourcesTest {
  /**
   * A fresh temporary folder for each test's icon files, deleted in cleanUp.
   */
  private val dir = Files.createTempDirectory("avatars")

  @AfterTest
  fun cleanUp() {
    // resolveAvatarModel caches results by URL, so the cache is cleared before another test can
    // receive a stale model.
    clearModelCache()
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `a resource url reads the plug-in resource with or without a leading slash`() {
    val bytes = readAgentIconBytes("resource:icons/bot-avatar.svg")
    assertNotNull(bytes)
    // Surrounding spaces and a leading slash after resource: are ignored, and the same bytes come
    // back.
    assertContentEquals(bytes, readAgentIconBytes(" resource:/icons/bot-avatar.svg "))
    // A missing resource gives null rather than an exception.
    assertNull(readAgentIconBytes("resource:icons/no-such-icon.svg"))
  }

  @Test
  fun `a local path or file url is read, remote and oversized ones are refused`() {
    val icon = dir.resolve("icon.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    assertEquals(icon, resolveLocalPath(icon.toString()))
    // A file URI resolves to the same path as the plain path.
    assertEquals(icon, resolveLocalPath(icon.toUri().toString()))
    // A file URL that names a host is refused.
    assertNull(resolveLocalPath("file://server$icon"))
    // A UNC-style path starting with // is refused.
    assertNull(resolveLocalPath("//server/share/icon.png"))
    // A directory is not an icon and gives null.
    assertNull(resolveLocalPath(dir.toString()))
    // The file is one byte over MAX_LOCAL_ICON_BYTES, which is enough to be refused.
    val big = dir.resolve("big.png").apply { writeBytes(ByteArray((MAX_LOCAL_ICON_BYTES + 1).toInt())) }
    assertNull(resolveLocalPath(big.toString()))
    assertContentEquals(byteArrayOf(1, 2, 3), readAgentIconBytes(icon.toString()))
  }

  @Test
  fun `http urls are told apart from local paths`() {
    // The scheme is matched without regard to case.
    assertTrue(isHttpUrl("HTTPS://example.org/a.png"))
    // A local path that merely contains https is not a URL, and null is not one either.
    assertTrue(!isHttpUrl("/tmp/https.png") && !isHttpUrl(null))
  }

  @Test
  fun `avatar models are resolved once per url and blank urls give none`() = runBlocking {
    // A blank URL gives no model.
    assertNull(resolveAvatarModel("  "))
    val first = resolveAvatarModel("resource:icons/bot-avatar.svg")
    assertIs<ImageRequest>(first)
    // The same URL with different spacing returns the identical cached object.
    assertSame(first, resolveAvatarModel(" resource:icons/bot-avatar.svg"))
    assertNull(resolveAvatarModel("resource:icons/missing.svg"))
    // No lookups are left in flight once the calls have returned.
    assertTrue(inFlightRequests.isEmpty())
    val icon = dir.resolve("a.png").apply { writeBytes(byteArrayOf(1)) }
    // A local path gives a File as the model instead of an ImageRequest.
    assertEquals(icon.toFile(), resolveAvatarModel(icon.toString()))
  }
}
