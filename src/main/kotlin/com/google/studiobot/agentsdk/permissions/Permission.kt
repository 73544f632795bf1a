/*
 * Declares the permission kinds an agent can need and, nested in each, the request that asks for
 * it. Every request names the permissions that would cover it, a description for the user and an
 * approval key under which an answer is remembered. SharedPermissions holds the fixed instances
 * that file, command and other requests refer to.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/** Something an agent may do, such as reading or writing project files; an agent configuration can grant some up front. */
interface Permission {
  /** Identifies the permission among the grants. */
  val key: String
  val name: String
  val description: String
}

/** A permission named by its key alone, such as leave to search the web or to use a device. */
data class SimplePermission(
  override val key: String,
  override val name: String,
  override val description: String,
  val icon: ToolIconEnum? = null,
  /** Made for one request (such as one external tool) rather than declared up front. */
  val isDynamic: Boolean = false,
) : Permission {
  /**
   * The permission's key doubles as the approval key, so one approval covers every request for
   * that permission.
   */
  class SimplePermissionRequest(val permission: SimplePermission) : AbstractPermissionRequest() {
    override val permissions: List<Permission> = listOf(permission)
    override val description: String = permission.description
    override val approvalKey: String = permission.key
  }
}

/** Leave to run commands. */
data class ExecutePermission(override val key: String, override val name: String, override val description: String) : Permission {
  /** A command to run in [workDir], in [shell] or the default one. */
  class ExecutePermissionRequest(
    val commandLine: String,
    val shell: String? = null,
    val workDir: java.io.File? = null,
    val toolName: String? = null,
  ) : AbstractPermissionRequest() {
    override val permissions: List<Permission> = listOf(SharedPermissions.EXECUTE_PERMISSION)
    /**
     * For example "Run `ls` in /p"; with no work directory it is just "Run `ls`".
     */
    override val description: String = "Run `$commandLine`" + (workDir?.let { " in ${it.path}" } ?: "")
    /**
     * For example "execute:/p:ls"; with no work directory the null is written in, giving
     * "execute:null:ls".
     */
    override val approvalKey: String = "execute:${workDir?.path}:$commandLine"
  }
}

/** Leave to fetch from one host. */
data class UrlPermission(override val key: String, override val name: String, override val description: String) : Permission {
  class UrlPermissionRequest(val url: String) : AbstractPermissionRequest() {
    /**
     * A URL that does not parse, or has no host, is used whole as the host.
     */
    private val host: String = runCatching { java.net.URI(url).host }.getOrNull() ?: url

    /**
     * A permission is made per host, with key "url." followed by the host, so each host is granted
     * on its own.
     */
    override val permissions: List<Permission> = listOf(UrlPermission("url.$host", host, "Fetch pages from $host"))
    override val description: String = "Fetch $url"
    /**
     * Approvals are kept per host, not per URL.
     */
    override val approvalKey: String = "url:$host"
  }
}

/** The permissions the plug-in's agents are granted by name. */
object SharedPermissions {
  /**
   * inProjectOnly limits this to files under the project's base path; READ_FILE_PERMISSION below
   * covers any file.
   */
  val READ_PROJECT_FILE_PERMISSION =
    FilePermission("file.read.project", "Read project files", "Read files in the project", FilePermission.Operation.READ, inProjectOnly = true)
  val READ_FILE_PERMISSION = FilePermission("file.read", "Read files", "Read any file", FilePermission.Operation.READ, inProjectOnly = false)
  val WRITE_PROJECT_FILE_PERMISSION =
    FilePermission(
      "file.write.project",
      "Write project files",
      "Create and change files in the project",
      FilePermission.Operation.WRITE,
      inProjectOnly = true,
      fileType = FilePermission.FileType.REGULAR,
    )
  /**
   * Has no file type, so it also matches writes of regular project files.
   */
  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    FilePermission(
      "file.write.project.executable",
      "Write executable project files",
      "Create and change scripts and build files in the project",
      FilePermission.Operation.WRITE,
      inProjectOnly = true,
    )
  val DELETE_PROJECT_FILE_PERMISSION =
    FilePermission("file.delete.project", "Delete project files", "Delete files in the project", FilePermission.Operation.DELETE, inProjectOnly = true)
  /**
   * Consulted by isBlocked before a file that .gitignore leaves out can be used.
   */
  val ACCESS_GIT_IGNORED_FILES_PERMISSION =
    SimplePermission("file.gitignored", "Access ignored files", "Read and search files that .gitignore leaves out")
  val WEB_SEARCH_PERMISSION = SimplePermission("web.search", "Search the web", "Search the web", ToolIconEnum.SEARCH)
  val EXECUTE_PERMISSION = ExecutePermission("execute", "Run commands", "Run shell commands")
  val DEVICE_ACCESS = SimplePermission("device", "Use devices", "Use connected devices and emulators")
}
