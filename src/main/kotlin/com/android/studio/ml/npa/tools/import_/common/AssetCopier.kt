package com.android.studio.ml.npa.tools.import_.common

import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import java.io.File
import kotlinx.serialization.Serializable

/** What an asset migration wrote: drawables, fonts, files under app/src/main/assets, and strings per values folder. */
@Serializable
data class MigratedAssets(val drawables: List<String>, val fonts: List<String>, val rawAssets: List<String>, val strings: Map<String, Int> = emptyMap())

/** Copies a cross-platform app's asset files into the Android project: images to drawables, fonts to res/font, the rest to app/src/main/assets. */
class AssetCopier(private val targetRoot: File) {
  val res = ImportedResourceWriter.resDir(targetRoot)
  val repository = MigrationAssetRepository(targetRoot)
  private val drawables = sortedSetOf<String>()
  private val fonts = sortedSetOf<String>()
  private val rawAssets = mutableListOf<String>()

  /**
   * Copies [asset], which the app's code names by [path], as the resource [baseName] drawn at [scale] times (0 when not known);
   * each image is recorded once under [path].
   */
  suspend fun copy(asset: File, path: String, baseName: String, scale: Double) {
    when (asset.extension.lowercase()) {
      in IMAGES -> {
        val name = AndroidResourceMigrationUtils.sanitizeResourceName(baseName, "img_")
        ImportedResourceWriter.copyResource(asset, res, ImportedResourceWriter.drawableFolder(scale), name)
        if (drawables.add(name)) repository.addMapping(path, AssetType.IMAGE, "R.drawable.$name", asset.path)
      }
      in FONTS -> fonts += ImportedResourceWriter.copyResource(asset, res, "font", AndroidResourceMigrationUtils.sanitizeResourceName(baseName, "font_")).name
      else -> {
        asset.copyTo(File(targetRoot, "app/src/main/assets/$path"), overwrite = true)
        rawAssets += path
      }
    }
  }

  fun result(strings: Map<String, Int> = emptyMap()) = MigratedAssets(drawables.toList(), fonts.toList(), rawAssets, strings)

  private companion object {
    val IMAGES = setOf("png", "jpg", "jpeg", "webp", "gif")
    val FONTS = setOf("ttf", "otf")
  }
}
