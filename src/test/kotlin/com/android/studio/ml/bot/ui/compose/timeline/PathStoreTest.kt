/*
 * Tests PathStore, a list of recently added files capped at maxPaths and matched by bare name, by
 * a name found in prose, or by a relative path's tail. The store starts with three files, two of
 * them named Foo.kt.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PathStoreTest {
  private val store =
    PathStore(maxPaths = 3).apply {
      add(File("/p/app/src/main/Foo.kt"))
      add(File("/p/lib/src/main/Foo.kt"))
      add(File("/p/README"))
    }

  @Test
  fun `a bare name resolves to the most recently added file of that name`() {
    // lib's Foo.kt was added after app's, so it wins.
    assertEquals(File("/p/lib/src/main/Foo.kt"), store.matchFilename("Foo.kt"))
    // Adding app's Foo.kt again makes it the most recent.
    store.add(File("/p/app/src/main/Foo.kt"))
    assertEquals(File("/p/app/src/main/Foo.kt"), store.matchFilename("Foo.kt"))
  }

  @Test
  fun `a name in prose matches with trailing punctuation stripped, and only dotted or well-known names`() {
    val text = "See Foo.kt. and README: but not lib"
    // Characters 4 to 11 are Foo.kt. and the trailing dot is dropped; 16 to 23 are README: and the
    // colon is dropped.
    assertEquals(File("/p/lib/src/main/Foo.kt"), store.matchFilename(text, 4, 11))
    assertEquals(File("/p/README"), store.matchFilename(text, 16, 23))
    // Characters 32 to 35 are lib, which has no dot and is not a well-known name.
    assertNull(store.matchFilename(text, 32, 35))
  }

  @Test
  fun `a relative path matches the tail of a stored path at a separator, either slash, any case`() {
    // Backslashes count as separators, and SRC matches src when case is ignored.
    assertEquals(File("/p/app/src/main/Foo.kt"), store.matchRelativePath("app\\SRC/main/Foo.kt", 0, 19))
    // pp/ ends an existing path's segment app/ but does not start at a separator, so it does not
    // match.
    assertNull(store.matchRelativePath("pp/src/main/Foo.kt", 0, 18))
    // When case is respected, SRC no longer matches src.
    assertNull(store.matchRelativePath("app/SRC/main/Foo.kt", 0, 19, ignoreCase = false))
  }

  @Test
  fun `the oldest file is evicted past maxPaths and its name no longer matches`() {
    // The fourth add evicts app's Foo.kt, the oldest entry. trackedFiles lists the oldest first.
    store.add(File("/p/Bar.kt"))
    assertEquals(listOf(File("/p/lib/src/main/Foo.kt"), File("/p/README"), File("/p/Bar.kt")), store.trackedFiles)
    // Baz evicts lib's Foo.kt and Qux evicts README, so no file named Foo.kt remains.
    store.add(File("/p/Baz.kt"))
    store.add(File("/p/Qux.kt"))
    assertNull(store.matchFilename("Foo.kt"))
  }
}
