/*
 * Keeps each installed ACP agent in its own folder under the IDE's system path. The folder holds
 * the unpacked binaries per platform key, the agent's icon, and entry.json with the registry
 * entry. installAgent leaves the download and setup to installAgentLocked, then records the entry,
 * which findInstalledEntry reads back. Helpers pick this machine's target, hash and unpack
 * archives, and clear folders. Folder names derive from AcpIconService.iconFileStem, so agent
 * folders and icon files clean up ids the same way.
 */
package com.google.aiplugin.acp.config

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/**
 * Installs agents of the ACP registry: an npm or Python package is run through npx or uvx, an
 * archive is downloaded, checked and unpacked under the IDE's system folder, one folder per agent
 * with its icon and the registry entry it came from.
 */
object AcpAgentInstaller {
  internal val mutex = Mutex()
  internal val LOG = Logger.getInstance(AcpAgentInstaller::class.java)
  /**
   * This is a getter, so the system path is read on every use.
   */
  private val baseDir: Path get() = Paths.get(PathManager.getSystemPath(), "acp", "agents")
  /**
   * With unknown keys ignored, an entry.json that has keys AcpRegistryEntry lacks still decodes.
   */
  private val JSON = Json { ignoreUnknownKeys = true }
  private const val ENTRY_FILE = "entry.json"

  /** Installs [entry] and returns how to start it; one install runs at a time. */
  suspend fun installAgent(entry: AcpRegistryEntry, progressIndicator: ProgressIndicator? = null): LocalAcpAgentConfig {
    // The entry is written only after installAgentLocked returns. An install that throws writes no
    // new entry.json.
    val config = installAgentLocked(entry, progressIndicator)
    Files.createDirectories(getAgentBaseDir(entry.id))
    Files.writeString(getAgentBaseDir(entry.id).resolve(ENTRY_FILE), JSON.encodeToString(AcpRegistryEntry.serializer(), entry))
    return config
  }

  /** The registry entry agent [agentId] was installed from, if it was. */
  fun findInstalledEntry(agentId: String): AcpRegistryEntry? =
    getAgentBaseDir(agentId).resolve(ENTRY_FILE).takeIf { Files.isRegularFile(it) }?.let { runCatching { JSON.decodeFromString<AcpRegistryEntry>(Files.readString(it)) }.getOrNull() }

  /** The icon kept for agent [agentId]: the one stored with its installation, or the registry's cached one. */
  fun findInstalledIcon(agentId: String): Path? =
    findIconIn(getAgentBaseDir(agentId)) ?: runCatching { AcpIconService.getInstance().findCachedIcon(agentId) }.getOrNull()

  /** [entry] showing [installedIcon] when there is one. */
  fun withInstalledIcon(entry: AcpRegistryEntry, installedIcon: Path?): AcpRegistryEntry =
    if (installedIcon == null) entry else entry.copy(icon = installedIcon.toUri().toString())

  /** Downloads the icon of [entry] into [dir], named after the agent. */
  fun downloadAndStoreIcon(entry: AcpRegistryEntry, dir: Path) {
    // Icons that are not remote, such as resource paths or files, are left alone.
    val url = entry.icon?.takeIf(::isRemoteIcon) ?: return
    try {
      Files.createDirectories(dir)
      // The query is cut before taking the extension: logo.png?v=2 gives png. Without a dot the
      // extension is svg, and it is capped at four characters.
      val extension = url.substringBefore('?').substringAfterLast('.', "svg").take(4)
      // The file is named icon__ followed by the cleaned-up id, which is the prefix findIconIn
      // looks for.
      HttpRequests.request(url).saveToFile(dir.resolve(AcpIconService.iconFileStem(entry.id) + "." + extension), null)
    } catch (e: IOException) {
      // A failed download is only logged, and the install goes on without an icon.
      LOG.info("No icon for ${entry.id} from $url: ${e.message}")
    }
  }

  /** The executable [cmd] (a name or a relative path) in [dir] or below it; the path it would have when it is missing. */
  fun findExecutableInDir(dir: Path, cmd: String): Path {
    // ./bin/agent resolves to dir/bin/agent.
    val direct = dir.resolve(cmd.removePrefix("./")).normalize()
    if (Files.isRegularFile(direct)) return direct
    val name = cmd.substringAfterLast('/')
    // Otherwise the whole tree is searched for a file named after the command's last segment, and
    // the first one in walk order is taken. When nothing is found, the direct path comes back even
    // though no file exists there.
    return Files.walk(dir).use { paths -> paths.filter { Files.isRegularFile(it) && it.fileName.toString() == name }.findFirst().orElse(direct) }
  }

  internal fun downloadIconIntoBaseDir(entry: AcpRegistryEntry) = downloadAndStoreIcon(entry, getAgentBaseDir(entry.id))

  /**
   * An id of my agent gives the stem icon__my_agent, so the folder is my_agent. Because the prefix
   * is dropped, the folder itself never matches findIconIn's icon__ test.
   */
  internal fun getAgentBaseDir(agentId: String): Path = baseDir.resolve(AcpIconService.iconFileStem(agentId).removePrefix("icon__"))

  /**
   * Each platform gets its own subfolder, such as linux-x86_64.
   */
  internal fun getAgentBinaryDir(agentId: String, archKey: String): Path = getAgentBaseDir(agentId).resolve(archKey)

  /** The target of [binaries] for this machine's OS and architecture, with its platform key. */
  internal fun resolveBinaryTarget(binaries: Map<String, BinaryTarget>): Pair<String, BinaryTarget>? {
    val os = when {
      SystemInfo.isMac -> "darwin"
      SystemInfo.isWindows -> "windows"
      else -> "linux"
    }
    val arch = System.getProperty("os.arch").lowercase()
    val archNames = if (arch == "aarch64" || arch == "arm64") listOf("aarch64", "arm64") else listOf("x86_64", "x64", "amd64")
    // Keys are tried in the list's order. On a Mac reporting aarch64, darwin-aarch64 is tried
    // before darwin-arm64. Any other architecture is tried as x86_64, x64 and then amd64. The
    // result is null when no key is present.
    return archNames.firstNotNullOfOrNull { a -> binaries["$os-$a"]?.let { "$os-$a" to it } }
  }

  /**
   * The whole file is read into memory and the digest is returned as lowercase hex.
   */
  internal fun computeSha256(file: Path): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))

  /** Unpacks the downloaded [archivePath] (a zip, a tar archive, or the executable itself) into [targetDir]. */
  internal fun unpackArchive(archivePath: Path, archiveUrl: String, targetDir: Path, targetBinaryName: String) {
    // The kind of archive is decided from the URL's path without its query, in lower case.
    val name = archiveUrl.substringBefore('?').lowercase()
    when {
      name.endsWith(".zip") ->
        ZipInputStream(Files.newInputStream(archivePath)).use { zip ->
          generateSequence { zip.nextEntry }.forEach { e ->
            val out = targetDir.resolve(e.name).normalize()
            // An entry whose normalized path falls outside targetDir, such as ../x, stops the
            // unpacking with an IllegalArgumentException.
            require(out.startsWith(targetDir)) { "Archive entry ${e.name} leaves the target folder" }
            if (e.isDirectory) Files.createDirectories(out) else {
              Files.createDirectories(out.parent)
              Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      // .tar, .tgz and names such as .tar.gz or .tar.xz are handed to the system tar. Its merged
      // output is read fully before waitFor, so tar cannot stall on a full pipe.
      name.endsWith(".tar") || name.contains(".tar.") || name.endsWith(".tgz") -> {
        val tar = ProcessBuilder("tar", "-xf", archivePath.toString(), "-C", targetDir.toString()).redirectErrorStream(true).start()
        val output = tar.inputStream.bufferedReader().readText()
        // A nonzero exit, or more than ten minutes, throws an IllegalStateException carrying tar's
        // output. exitValue is not called after a timeout.
        check(tar.waitFor(10, TimeUnit.MINUTES) && tar.exitValue() == 0) { "Unpacking $archiveUrl failed: $output" }
      }
      else -> Files.copy(archivePath, targetDir.resolve(targetBinaryName.removePrefix("./")), StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** Empties [dir] of an earlier installation. */
  internal fun prepareCleanTargetDir(dir: Path) {
    deleteRecursivelyQuietly(dir)
    Files.createDirectories(dir)
  }

  internal fun deleteRecursivelyQuietly(path: Path) {
    if (!Files.exists(path)) return
    // Sorting in reverse puts children before their parents, so each directory is already empty
    // when it is deleted. Failures are logged, not thrown.
    runCatching { Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } } }
      .onFailure { LOG.info("Cannot delete $path: ${it.message}") }
  }

  /** How to start an agent that needs no download: known, without a command of its own. */
  internal fun toAcpAgentConfig(entry: AcpRegistryEntry): LocalAcpAgentConfig = LocalAcpAgentConfig(version = entry.version)

  /**
   * Depth 2 covers the agent's folder and its platform subfolders. The first file whose name
   * starts with icon__ is returned.
   */
  private fun findIconIn(dir: Path): Path? =
    if (!Files.isDirectory(dir)) null
    else Files.walk(dir, 2).use { files -> files.filter { it.fileName.toString().startsWith("icon__") }.findFirst().orElse(null) }
}
