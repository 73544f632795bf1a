/*
 * Typed keys, and a read-only map of the values a tool recorded, read back by key as the key's
 * type.
 */
package com.google.studiobot.agentsdk.tools

/** Names one kind of value a tool records while it runs. */
class Key<T> private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    /**
     * Key does not override equals, so keys compare by identity. Two keys made with the same name
     * find different values.
     */
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

/** Data a tool recorded while it ran, handed on with the finished call. */
class ToolExecutionDataSnapshot(private val values: Map<Key<*>, Any?> = emptyMap()) {
  /**
   * The cast does not check the stored value against T. A key with no value gives null.
   */
  @Suppress("UNCHECKED_CAST") operator fun <T> get(key: Key<T>): T? = values[key] as T?
}
