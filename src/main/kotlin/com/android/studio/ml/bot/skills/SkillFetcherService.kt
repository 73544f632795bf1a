/*
 * Keeps a local zip of each skill catalog and answers skill queries from those zips. At
 * construction it settles the list of catalogs and registers one catalog provider per catalog on
 * the extension point, with itself as parent disposable. awaitInitialFetch then downloads every
 * zip once, under a mutex. getSkills and install only read the cached zip. Each zip's ETag is kept
 * in a side file, so an unchanged catalog is not sent again.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.skills.catalog.GitHubSkillCatalogProvider
import com.android.studio.ml.bot.skills.catalog.SkillCatalogProvider
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipFile
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The skill catalogs: the one of `-Dsml.skills.catalogUrl` and, when custom catalogs are on, the
 * user's. Each is a zip fetched by [downloader] into a cache, sent again only when its ETag changed,
 * and offered as a [SkillCatalogProvider].
 */
class SkillFetcherService(
  private val downloader: Downloader = DefaultDownloader(),
  private val cacheDir: Path = Paths.get(PathManager.getSystemPath(), "skill-catalogs"),
) : Disposable {
  private val mutex = Mutex()
  /**
   * Null until the first fetch finishes. After that it holds the result, true or false, which
   * every later call of awaitInitialFetch returns without fetching again.
   */
  private var fetched: Boolean? = null

  /**
   * Read once at construction. The catalog from the system property comes first, if it is set and
   * not blank, followed by the custom catalogs held in the settings at that moment.
   */
  val repositories: List<GitHubSkillRepository> =
    listOfNotNull(System.getProperty(CATALOG_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { GitHubSkillRepository(CATALOG_ID, CATALOG_NAME, it, CATALOG_ROOT, CATALOG_SKILLS_PATH) }) +
      if (StudioBotFlags.getInstance().isCustomSkillCatalogsEnabled()) CustomSkillCatalogSettings.getInstance().customCatalogs.value else emptyList()

  init {
    val point = ApplicationManager.getApplication().extensionArea.getExtensionPoint(SkillCatalogProvider.EP_NAME)
    repositories.forEach { point.registerExtension(GitHubSkillCatalogProvider(it, this), this) }
  }

  /** Fetches each catalog once; whether all of them are at hand, fetched now or cached before. */
  suspend fun awaitInitialFetch(): Boolean = mutex.withLock { fetched ?: withContext(Dispatchers.IO) { repositories.map { fetch(it) }.all { it } }.also { fetched = it } }

  private fun fetch(repository: GitHubSkillRepository): Boolean {
    val zip = zipOf(repository)
    val eTagFile = zip.resolveSibling("${zip.fileName}.etag")
    return try {
      // The stored ETag is sent only when both it and the zip exist, so a zip that was deleted
      // from the cache is downloaded in full.
      val eTag = downloader.download(URI(repository.url).toURL(), zip, eTagFile.takeIf { it.exists() && zip.exists() }?.readText())
      // When the answer has no ETag, the side file is removed, so an old tag is not sent with the
      // next request.
      if (eTag != null) eTagFile.writeText(eTag) else Files.deleteIfExists(eTagFile)
      true
    } catch (e: Exception) {
      LOG.warn("Cannot fetch the skill catalog ${repository.url}", e)
      // A failed download still counts as success when a zip from an earlier fetch is in the
      // cache.
      zip.exists()
    }
  }

  /**
   * The name carries the hex of the URL's hash, so changing a catalog's URL gives it a new cache
   * file. A hash of 255 gives android-ff.zip for id android; a negative hash gives eight hex
   * digits.
   */
  private fun zipOf(repository: GitHubSkillRepository): Path = cacheDir.resolve("${repository.id}-${Integer.toHexString(repository.url.hashCode())}.zip")

  /** The skills of [repository]'s cached zip: each `repoRoot/skillsRelativePath/<folder>/SKILL.md`. */
  fun getSkills(repository: GitHubSkillRepository): List<Skill> = skillFolders(repository).keys.toList()

  /** Copies [repository]'s skill [skillName] into [targetDir], in a folder of its folder's name. */
  fun install(repository: GitHubSkillRepository, skillName: String, targetDir: Path) {
    // Takes the first skill whose frontmatter name matches. An unknown name throws
    // IllegalArgumentException before anything is written.
    val (skill, folder) = skillFolders(repository).entries.firstOrNull { it.key.frontmatter.name == skillName }?.toPair() ?: throw IllegalArgumentException("The catalog has no skill $skillName.")
    // The skill's location is its SKILL.md, so the parent's name is the skill folder's name: foo
    // for catalog/skills/foo/SKILL.md.
    val destination = targetDir.resolve(skill.location.parent.fileName.toString()).normalize()
    ZipFile(zipOf(repository).toFile()).use { zip ->
      zip.entries().asSequence().filter { !it.isDirectory && it.name.startsWith(folder) }.forEach { entry ->
        val target = destination.resolve(entry.name.removePrefix(folder)).normalize()
        // An entry whose normalized path leaves the destination, such as one with .. segments,
        // throws; files copied before it stay in place.
        require(target.startsWith(destination)) { "${entry.name} leaves the skill's folder." }
        Files.createDirectories(target.parent)
        zip.getInputStream(entry).use { Files.copy(it, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
      }
    }
  }

  /** The zip's skills with the entry prefix of their folders. */
  private fun skillFolders(repository: GitHubSkillRepository): Map<Skill, String> {
    val zip = zipOf(repository)
    if (!zip.exists()) return emptyMap()
    // Trims slashes and drops empty parts. catalog and skills give catalog/skills/, and both empty
    // give the zip root.
    val prefix = listOf(repository.repoRoot, repository.skillsRelativePath).map { it.trim('/') }.filter { it.isNotEmpty() }.joinToString("") { "$it/" }
    return ZipFile(zip.toFile()).use { file ->
      file.entries().asSequence()
        .filter { it.name.startsWith(prefix) && it.name.removePrefix(prefix).split('/').let { parts -> parts.size == 2 && parts[1] == "SKILL.md" } }
        .mapNotNull { entry ->
          val text = file.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
          (SkillParser.parse(text, Paths.get(zip.toString(), entry.name), null) as? SkillParsingResult.Success)?.let { it.skill to entry.name.removeSuffix("SKILL.md") }
        }
        .toMap()
    }
  }

  override fun dispose() {}

  companion object {
    const val CATALOG_URL_PROPERTY = "sml.skills.catalogUrl"
    const val CATALOG_ID = "android"
    const val CATALOG_NAME = "Android"
    const val CATALOG_ROOT = "catalog"
    const val CATALOG_SKILLS_PATH = "skills"
    private val LOG = Logger.getInstance(SkillFetcherService::class.java)

    fun getInstance(): SkillFetcherService = ApplicationManager.getApplication().getService(SkillFetcherService::class.java)
  }
}
