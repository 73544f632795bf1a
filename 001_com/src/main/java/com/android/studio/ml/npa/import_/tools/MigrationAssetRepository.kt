package com.android.studio.ml.npa.import_.tools

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Manages asset mappings.
 *
 * It stores these mappings in `.migration/import/asset_mappings.json` inside the provided project root.
 */
class MigrationAssetRepository(
  private val projectRoot: File,
) {
  companion object {
    private val cacheMutex = Mutex()
    /**
     * Shared across instances and keyed by project root, so two repositories for the same root see
     * one list; access only under cacheMutex.
     */
    private val cache = mutableMapOf<File, MutableList<AssetMapping>>()

    // Disk writes run one at a time, in launch order.
    private val singleDiskWriteScope =
      CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
  }

  private val file = File(projectRoot, ".migration/import/asset_mappings.json")

  private val json =
    Json {
      prettyPrint = true
      // Lets files holding fields that AssetMapping lacks still decode.
      ignoreUnknownKeys = true
    }

  /**
   * Adds an asset mapping and saves all mappings to disk in the background.
   */
  suspend fun addMapping(
    symbol: String,
    resourceType: AssetType,
    androidSymbolId: String,
    sourceFilePath: String? = null,
    lineNumber: Int? = null
  ) {
    // The snapshot is taken under the lock so the background write sees a consistent list; later
    // edits to the cached list never reach this copy.
    val mappingsToSave = cacheMutex.withLock {
      val currentCache = loadInternal()
      currentCache.add(AssetMapping(symbol, resourceType, androidSymbolId, sourceFilePath, lineNumber))
      currentCache.toList() // Return a copy to save to disk
    }

    // Because writes run one at a time in launch order, the last added mapping's snapshot is the
    // one left on disk.
    singleDiskWriteScope.launch {
      saveInternal(mappingsToSave)
    }
  }

  /**
   * Returns the mappings matching the given filters; a null filter matches everything.
   */
  suspend fun queryMappings(
    symbol: String? = null,
    type: AssetType? = null,
    sourceFilePath: String? = null,
    ignoreCase: Boolean = true
  ): List<AssetMapping> {
    return cacheMutex.withLock {
      val currentCache = loadInternal()
      currentCache.filter { mapping ->
        (type == null || mapping.resourceType == type) &&
        (sourceFilePath == null || mapping.sourceFilePath?.contains(sourceFilePath, ignoreCase) == true) &&
        (symbol == null || mapping.symbol.contains(symbol, ignoreCase) || mapping.androidSymbolId.contains(symbol, ignoreCase))
      }
    }
  }

  private suspend fun loadInternal(): MutableList<AssetMapping> {
    // Once loaded, the cached list wins over the file; disk changes made after the first load are
    // not picked up.
    cache[projectRoot]?.let { return it }

    val loadedList = withContext(Dispatchers.IO) {
      if (file.exists()) {
        try {
          json.decodeFromString<List<AssetMapping>>(file.readText()).toMutableList()
        } catch (e: Exception) {
          // Keep the unreadable file aside so the next save does not erase its mappings.
          runCatching { file.copyTo(File(file.parentFile, file.name + ".unreadable"), overwrite = true) }
          mutableListOf()
        }
      } else {
        mutableListOf()
      }
    }

    cache[projectRoot] = loadedList
    return loadedList
  }

  private fun saveInternal(mappings: List<AssetMapping>) {
    val folder = file.parentFile
    if (!folder.exists()) folder.mkdirs()

    try {
      file.writeText(json.encodeToString<List<AssetMapping>>(mappings))
    } catch (_: Exception) {
      // Write failures are ignored.
    }
  }
}
