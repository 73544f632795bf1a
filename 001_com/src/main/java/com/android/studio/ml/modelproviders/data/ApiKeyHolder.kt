package com.android.studio.ml.modelproviders.data

/**
 * Holds an API key.
 *
 * @param fallBackApiKey The non-secret key.
 */
class ApiKeyHolder(
  private val fallBackApiKey: String = "",
  private val apiKeyProvider: () -> String? = { null },
) {
  /** The updated value of the API key. Null means no update has been made. */
  @Volatile var updatedKey: String? = null

  /** The original secret key or the fallback key. */
  private var _originalKey: String? = null
  // Resolved lazily on first read and cached; a provider returning null falls back to
  // fallBackApiKey, so the cached value is never null once read.
  val originalKey: String?
    get() =
      synchronized(lock) {
        _originalKey ?: (apiKeyProvider() ?: fallBackApiKey).also { _originalKey = it }
      }

  private val lock = Any()

  companion object {
    /** Creates a holder with no secret and no fallback. */
    fun empty() = ApiKeyHolder(apiKeyProvider = { null })
  }

  /** Sets the new API key, that is `updatedKey`. */
  fun set(key: String) {
    updatedKey = key
  }

  /** Gets the updated value or the original key value. */
  fun get(): String {
    val updatedKey = updatedKey
    if (updatedKey != null) {
      return updatedKey
    }
    return originalKey ?: ""
  }

  // An update equal to the original key does not count as a modification.
  fun isModified(): Boolean = updatedKey != null && updatedKey != originalKey

  fun apply() {
    val updatedKey = updatedKey
    if (updatedKey != null) {
      // Writes the cache without the lock and keeps updatedKey set, so get() keeps returning it.
      _originalKey = updatedKey
    }
  }

  /** Creates an identical copy of this object. */
  fun copy(): ApiKeyHolder {
    // Shares apiKeyProvider, so an unresolved copy resolves its own key independently.
    val copy = ApiKeyHolder(fallBackApiKey, apiKeyProvider)
    copy.updatedKey = updatedKey
    copy._originalKey = _originalKey
    return copy
  }
}
