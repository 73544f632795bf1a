package com.google.studiobot.agentsdk.utils

import com.google.gson.Gson
import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.google.studiobot.agentsdk.symbol.SymbolType
import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets

private val LOG = Logger.getInstance("com.google.studiobot.agentsdk.utils.PathUtils")

private const val ENCODED_URL_PREFIX = "encoded_url://"

internal const val SYMBOL_URL_PREFIX = "file://symbol://"
internal const val CLASS_URL_PREFIX = "file://class://"
internal const val METHOD_URL_PREFIX = "file://method://"
internal const val FIELD_URL_PREFIX = "file://field://"
internal const val SETTINGS_URL_PREFIX = "settings://"
internal const val CONVERSATION_URL_PREFIX = "conversation://"

private const val safeChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
        "0123456789-._~:/?#[]@!$&'+,;="

/**
 * Resolves a path or URL to a virtual file.
 *
 * Lookups tried in order:
 * 1. The path in [fileSystem].
 * 2. The path relative to the project directory, when a [project] is given.
 * 3. On Windows, WSL paths starting with `//wsl.localhost/` rewritten with backslashes.
 * 4. Paths containing `!/` that don't start with `jar`, in the JAR file system.
 * 5. A URL lookup through [findVirtualFileByUrl].
 */
fun findVirtualFile(
    pathOrUrl: String,
    fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    refresh: Boolean = false,
    project: Project? = null
): VirtualFile? {
    val normalizedPathOrUrl = FileUtil.toSystemIndependentName(pathOrUrl)
    val fileFromPath = if (refresh) {
        fileSystem.refreshAndFindFileByPath(normalizedPathOrUrl)
    } else {
        fileSystem.findFileByPath(normalizedPathOrUrl)
    }
    if (fileFromPath != null) return fileFromPath

    // 1. Try the path relative to the project directory.
    if (project != null) {
        val relativePath = normalizedPathOrUrl.removePrefix("/")
        val realBaseDir = ProjectUtil.guessProjectDir(project)
        val fileFromRelativePath = realBaseDir?.findFileByRelativePath(relativePath)
        if (fileFromRelativePath != null) return fileFromRelativePath
    }

    // 2. Handle WSL path discrepancy  (//wsl.localhost/ vs \\wsl.localhost\)
    if (SystemInfo.isWindows && normalizedPathOrUrl.startsWith("//wsl.localhost/")) {
        val wslPath = normalizedPathOrUrl.replace('/', '\\')
        // The input starts with "//", so the rewrite always changes it. This branch therefore
        // always returns, and the JAR and URL fallbacks are never tried for WSL paths.
        if (wslPath != normalizedPathOrUrl) {
            // We found a change, let's try with the fixed path NOW.
            return if (refresh) {
                fileSystem.refreshAndFindFileByPath(wslPath)
            } else {
                fileSystem.findFileByPath(wslPath)
            }
        }
    }

    // 3. Try JAR paths if it looks like one.
    // Strings starting with 'jar' are left to the URL lookup below.
    if (normalizedPathOrUrl.contains("!/") && !normalizedPathOrUrl.startsWith("jar")) {
        // Paths like "/lib/a.jar!/pkg/A.class" go to the JAR file system. Strings starting with
        // "jar" reach the URL lookup instead.
        JarFileSystem.getInstance().findFileByPath(normalizedPathOrUrl)?.let { return it }
    }

    // 4. Final fallback: try URL lookup directly on the original input
    //    in a URL format (jar://, jrt://, http://, etc.).
    return findVirtualFileByUrl(pathOrUrl)
}

fun isJarPath(pathOrUrl: String): Boolean {
    val normalized = FileUtil.toSystemIndependentName(pathOrUrl)
    return normalized.contains("!/") || normalized.startsWith("jar")
}

fun isJrtPath(pathOrUrl: String): Boolean {
    return pathOrUrl.startsWith("jrt:")
}

/**
 * Wraps the [url] in an `encoded_url://` envelope only when the raw URL contains characters that
 * push it out of [safeChars] (non-ASCII code points, whitespace, `%`, and other characters that
 * aren't in the allow-list). URLs made only of [safeChars] are returned verbatim so the common
 * path doesn't change shape.
 */
fun encodeUrl(url: String): String {
    return if (url.urlNeedsEncoding()) {
        ENCODED_URL_PREFIX + URLEncoder.encode(url, Charsets.UTF_8)
    } else {
        url
    }
}

/**
 * Strips the `encoded_url://` envelope and decodes the body as UTF-8 if present. Returns the URL
 * unchanged otherwise, or the undecoded body if the decode throws.
 */
fun decodeUrl(url: String): String {
    return if (url.startsWith(ENCODED_URL_PREFIX)) {
        val encodedPart = url.substring(ENCODED_URL_PREFIX.length)
        try {
            URLDecoder.decode(encodedPart, Charsets.UTF_8)
        } catch (_: Throwable) {
            // A malformed escape such as a trailing '%' makes the decoder throw. The raw body is
            // returned rather than failing the lookup.
            encodedPart
        }
    } else {
        url
    }
}

/**
 * Checks if any character in this string falls outside of the [safeChars] allowlist.
 * This includes unsafe ASCII characters (like spaces or control characters) and any non-ASCII
 * characters.
 */
private fun String.urlNeedsEncoding(): Boolean = this.any { c -> c !in safeChars }

fun findVirtualFileByUrl(url: String): VirtualFile? {
    // Strip the `encoded_url://` envelope before handing the URL to
    // `VirtualFileManager.findFileByUrl`.
    val decodedUrl = decodeUrl(url)
    var file: VirtualFile? = null

    if (decodedUrl.startsWith("jrt:")) {
        // Module names in jrt URLs may contain percent-encoded characters (e.g. %C2%A0);
        // decode the URL once before the lookup.
        val processedUrl = try {
            // Decoding leaves the four-character "jrt:" prefix unchanged because it holds no
            // escapes. The prefix is rebuilt and the decoded rest is kept.
            val decoded = URLDecoder.decode(decodedUrl, Charsets.UTF_8)
            "jrt:" + decoded.substring(4)
        } catch (_: Throwable) {
            decodedUrl
        }

        // Any ";element:" suffix is dropped so that only the file part is looked up. Without that
        // marker the whole URL is kept.
        val terminalJrtUrl = processedUrl.substringBeforeLast(";element:")
        file = VirtualFileManager.getInstance().findFileByUrl(terminalJrtUrl)
    } else file = VirtualFileManager.getInstance().findFileByUrl(decodedUrl)

    if (file != null) return file

    if ('%' in decodedUrl) {
        // Fallback for URLs with '%' that fail a direct VFS lookup: decode them once and try again.
        // Any '+' is encoded to '%2B' first so URLDecoder doesn't turn it into a space, e.g. in
        // package directory names like `connectivity_plus%2B2.4.1`.
        val urlWithoutPlus = decodedUrl.replace("+", "%2B")
        val unencodedPlusUrl = try {
            URLDecoder.decode(urlWithoutPlus, Charsets.UTF_8)
        } catch (_: Throwable) {
            null
        }

        // A retry is made only when decoding changed something, so the same failed lookup is not
        // repeated.
        if (unencodedPlusUrl != null && unencodedPlusUrl != decodedUrl) {
            return VirtualFileManager.getInstance().findFileByUrl(unencodedPlusUrl)
        }
    }

    return null
}

/**
 * Navigates to some path or URL, with a best-effort strategy. If a file cannot be located, the
 * method will return false and will not attempt to display an error or surface other user-visible
 * indication of the problem.
 */
suspend fun navigateToPath(
    project: Project,
    pathOrUrl: String,
    line: Int = -1,
    localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    showHtmlInBrowser: Boolean = true,
    allowAgentTabSplit: Boolean = true,
    // Dispatcher to use for EDT operations
    edtDispatcher: CoroutineContext = Dispatchers.EDT,
): Boolean {
    if (project.isDisposed) {
        return false
    }

    // Only the part before the first '#' is used to find the file. The fragment after it carries
    // the line range.
    val hashIndex = pathOrUrl.indexOf('#')
    val cleanPathOrUrl = if (hashIndex != -1) pathOrUrl.substring(0, hashIndex) else pathOrUrl

    // The option id is everything after the prefix, including any '#' part. ModalityState.any()
    // lets the dialog open even while a modal dialog is showing.
    if (pathOrUrl.startsWith(SETTINGS_URL_PREFIX)) {
        val optionId = pathOrUrl.substring(SETTINGS_URL_PREFIX.length)
        // Run the settings dialog on the EDT with ModalityState.any() in the context.
        val context = edtDispatcher + ModalityState.any().asContextElement()
        withContext(context) {
            if (!project.isDisposed) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, optionId)
            }
        }
        return true
    }

    // The http and https checks use the full string. The .html check uses the part without the
    // fragment, so "page.html#top" still goes to the browser.
    if (pathOrUrl.startsWith("http://") ||
        pathOrUrl.startsWith("https://") ||
        (showHtmlInBrowser && cleanPathOrUrl.endsWith(".html"))
    ) {
        withContext(edtDispatcher) { if (!project.isDisposed) BrowserUtil.browse(pathOrUrl, project) }
        return true
    }

    // Symbol links are matched before fragment parsing, so the symbol name is passed on with any
    // '#' text still in it.
    if (pathOrUrl.startsWith(SYMBOL_URL_PREFIX) ||
        pathOrUrl.startsWith(CLASS_URL_PREFIX) ||
        pathOrUrl.startsWith(METHOD_URL_PREFIX) ||
        pathOrUrl.startsWith(FIELD_URL_PREFIX)
    ) {
        val (symbol, type) = when {
            pathOrUrl.startsWith(CLASS_URL_PREFIX) -> pathOrUrl.removePrefix(CLASS_URL_PREFIX) to SymbolType.CLASS
            pathOrUrl.startsWith(METHOD_URL_PREFIX) -> pathOrUrl.removePrefix(METHOD_URL_PREFIX) to SymbolType.METHOD
            pathOrUrl.startsWith(FIELD_URL_PREFIX) -> pathOrUrl.removePrefix(FIELD_URL_PREFIX) to SymbolType.FIELD
            else -> pathOrUrl.removePrefix(SYMBOL_URL_PREFIX) to SymbolType.UNKNOWN
        }
        return navigateSymbol(project, symbol, type, edtDispatcher, allowAgentTabSplit)
    }

    val fragment = if (hashIndex != -1) pathOrUrl.substring(hashIndex + 1) else null
    val (parsedStart, parsedEnd) = parseLineRangeFromFragment(fragment)
    // An explicit line argument overrides the line from the fragment. A value of -1 means none was
    // given.
    val finalLine = if (line == -1) parsedStart else line

    // The file lookup runs in a read action off the EDT. Only the editor work below switches to
    // the EDT.
    val file = readAction {
        if (project.isDisposed) return@readAction null
        findVirtualFile(cleanPathOrUrl, localFileSystem, project = project)
    } ?: return false

    withContext(edtDispatcher) {
        if (project.isDisposed) return@withContext

        // If the focused editor shows an Agent file, move the file to a non-Agent window first.
        val focusedEditor = FileEditorManagerEx.getInstanceEx(project).focusedEditor
        // Windows are rearranged only when focus is in an Agent file. Otherwise the file opens
        // where the platform chooses.
        if (focusedEditor?.file?.let { isAgentFile(it) } == true) {
            prepareWindowForNavigation(project, file, allowAgentTabSplit)
        }

        val descriptor = if (finalLine >= 1) {
            // Fragment lines are 1-based and OpenFileDescriptor lines are 0-based, so "#L1" maps
            // to line 0.
            OpenFileDescriptor(project, file, finalLine - 1, 0)
        } else {
            OpenFileDescriptor(project, file)
        }

        // Attempt to open the text editor; this needs to be done on the EDT.
        val editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
        if (editor != null) {
            // A selection is made only when the fragment has an end line that is not before the
            // start. With "#L5" alone or "#L9-L3" the caret is placed and nothing is selected.
            if (finalLine >= 1 && parsedEnd != null && parsedEnd >= finalLine) {
                val doc = editor.document
                val lineCount = doc.lineCount
                if (lineCount > 0) {
                    // Clamp both ends into the document, because the fragment can name lines past
                    // the end. For a 10-line file with "#L8-L40", the start index is 7 and the end
                    // index 39 is clamped to 9, so lines 8 to 10 get selected.
                    val safeStart = (finalLine - 1).coerceIn(0, lineCount - 1)
                    val safeEnd = (parsedEnd - 1).coerceIn(0, lineCount - 1)
                    if (safeStart <= safeEnd) {
                        val startOffset = doc.getLineStartOffset(safeStart)
                        val endOffset = doc.getLineEndOffset(safeEnd)
                        editor.selectionModel.setSelection(startOffset, endOffset)
                    }
                }
            }
        } else {
            // If the file cannot be opened as a text editor, we use the main navigate()
            // call as a fallback.
            descriptor.navigate(true)
        }
    }

    return true
}

/**
 * Parses a line number from a URL fragment.
 * Supports "123", "L123", and "l123".
 */
fun parseLineFromFragment(fragment: String?): Int {
    return parseLineRangeFromFragment(fragment).first
}

/**
 * Parses a line range from a URL fragment.
 * Supports "123", "L123", "l123", "123-124", and "L123-L124".
 */
fun parseLineRangeFromFragment(fragment: String?): Pair<Int, Int?> {
    if (fragment == null) return -1 to null
    // The pattern is anchored only at the start, so trailing text is ignored. "L12-L15" gives 12
    // to 15, "l7" gives 7 to null, "12-x" gives 12 to null, and "abc" gives -1 to null.
    val match = "^[lL]?(\\d+)(?:-[lL]?(\\d+))?".toRegex().find(fragment) ?: return -1 to null
    // Digit runs too long for an Int fail toIntOrNull and fall back to -1 (start) or null (end).
    val start = match.groupValues.getOrNull(1)?.toIntOrNull() ?: -1
    val end = match.groupValues.getOrNull(2)?.toIntOrNull()
    return start to end
}

/**
 * Checks if a virtual file belongs to the Agent filesystem (trajectory://).
 */
private fun isAgentFile(file: VirtualFile): Boolean {
    return file.fileSystem.protocol == "trajectory"
}

/**
 * Checks if an EditorWindow contains only Agent files.
 */
private fun isAgentOnly(window: EditorWindow): Boolean {
    val files = window.fileList
    // A window with no files does not count as Agent-only.
    return files.isNotEmpty() && files.all { isAgentFile(it) }
}

/**
 * Finds the first window in the selection history that is not Agent-only.
 * If no such window exists, returns null.
 */
private fun getLastActiveNonAgentWindow(project: Project): EditorWindow? {
    val manager = FileEditorManagerEx.getInstanceEx(project)
    // selectionHistory exists only on the implementation class. With any other manager no history
    // is used, and the caller falls back to scanning windows.
    val impl = manager as? FileEditorManagerImpl ?: run {
        LOG.warn("Couldn't cast ${manager::class.java.simpleName} to FileEditorManagerImpl")
        return null
    }

    return impl.selectionHistory
        .map { it.second }
        .firstOrNull { !isAgentOnly(it) }
}

/**
 * Ensures that navigation from an Agent-only window moves the file to the most recently
 * active non-Agent window, creating a split if necessary, and then focuses the target file.
 * This consolidates the strategy used across different Agent navigation entry points.
 */
fun prepareWindowForNavigation(project: Project, virtualFile: VirtualFile, allowSplit: Boolean = true) {
    val manager = FileEditorManagerEx.getInstanceEx(project)

    // Is the current window Agent-only?
    val currentWindow = manager.currentWindow
    // Nothing is moved unless the current window holds only Agent files.
    if (currentWindow == null || !isAgentOnly(currentWindow)) return

    // Try to find a non-Agent window to reuse instead of opening a brand-new split
    val lastActiveNonAgentWindow = getLastActiveNonAgentWindow(project)
    // A window from history may already be closed, so it is used only if it is still among the
    // open windows.
    val targetWindow = if (lastActiveNonAgentWindow != null && lastActiveNonAgentWindow in manager.windows) {
        lastActiveNonAgentWindow
    } else {
        // Pick the first other window that isn't Agent-only. Otherwise, fall back to any
        // window that isn't the current Agent window.
        manager.windows.find { it != currentWindow && !isAgentOnly(it) }
            ?: manager.windows.find { it != currentWindow }
    }

    if (targetWindow != null) {
        // Another window already exists. Open the file in that window and focus it.
        manager.openFile(
            virtualFile,
            targetWindow,
            FileEditorOpenOptions().withRequestFocus(true)
        )
    } else if (allowSplit) {
        // Only the Agent window is open. Move the file to the opposite side by splitting.
        currentWindow.split(1, true, virtualFile, true)
    }
}

/**
 * Returns a human-readable display name for a file path.
 */
fun getDisplayFileName(filePath: String, project: Project): String {
    val normalized = FileUtil.toSystemIndependentName(filePath)

    // Artifact files are named by their last path segment, without a file lookup or read action.
    if (normalized.endsWith(".artifact.md")) {
        val trimmed = normalized.removeSuffix("/")
        return trimmed.substringAfterLast('/')
    }

    return runReadAction {
        val vFile = findVirtualFile(filePath)
        if (vFile == null) {
            normalized.removeSuffix("/").substringAfterLast('/')
        } else {
            getDisplayFileName(vFile, project)
        }
    }
}

/**
 * Returns a human-readable display name for a virtual file.
 */
fun getDisplayFileName(virtualFile: VirtualFile, project: Project): String {
    val name = virtualFile.name
    if (name.endsWith(".artifact.md")) return name

    return UniqueVFilePathBuilder.getInstance()
        .getUniqueVirtualFilePath(
            project,
            virtualFile,
            UniversalSearchScope(project)
        )
}

/**
 * Returns the path of this [VirtualFile] relative to the project root.
 */
fun VirtualFile.projectRelativePath(project: Project): String {
    val filePath = path
    val projectPath = project.basePath

    if (projectPath != null && filePath.startsWith(projectPath)) {
        // When the file is the project root itself, the full path is returned rather than an empty
        // string.
        if (filePath.length == projectPath.length) return filePath
        if (projectPath.endsWith('/') || projectPath.endsWith('\\')) {
            return filePath.substring(projectPath.length)
        }
        // If the basePath doesn't end with a separator, the next character in filePath must be one
        // to be a directory boundary (e.g. /path/to/proj and /path/to/project)
        val nextChar = filePath[projectPath.length]
        if (nextChar == '/' || nextChar == '\\') {
            // The check rejects "/path/to/project/x" for base "/path/to/proj", where the prefix
            // matches but no separator follows it.
            return filePath.substring(projectPath.length + 1)
        }
    }

    // Fallback 1: Calculate the relative path from the real project root.
    // This covers cases where the basePath comparison fails, e.g. symlinked project structures.
    val realBaseDir = ProjectUtil.guessProjectDir(project)
    if (realBaseDir != null) {
        val relativePath = VfsUtilCore.getRelativePath(this, realBaseDir)
        if (relativePath != null) return relativePath
    }

    // Disposal is checked both outside and inside the read action, because the project can be
    // disposed before the read lock is taken.
    if (!project.isDisposed) {
        // Fallback 2: Try to get the content root.
        val contentRoot = runReadAction {
            if (project.isDisposed) null
            else ProjectFileIndex.getInstance(project).getContentRootForFile(this)
        }
        if (contentRoot != null) {
            VfsUtilCore.getRelativePath(this, contentRoot)?.let { relativePath ->
                return "${contentRoot.name}/$relativePath"
            }
        }
    }

    return filePath
}

/**
 * Returns a unique [Path] within this directory using the specified [baseName] and [extension].
 * If the file already exists, it appends a counter to the [baseName] (e.g., `baseName2.extension`)
 * until an unused filename is found.
 *
 * This function also ensures that the directory itself exists before attempting to create or find files.
 */
fun Path.getUniqueFile(baseName: String, extension: String = "txt"): Path {
    // Both "json" and ".json" give "name.json".
    val cleanExt = extension.removePrefix(".")
    // Directories are created first, so callers get a path whose parent exists. A failure to
    // create them throws.
    if (!Files.exists(this)) {
        Files.createDirectories(this)
    }

    // Numbering starts at 2. An existing "notes.txt" yields "notes2.txt", then "notes3.txt".
    var candidate = this.resolve("$baseName.$cleanExt")
    var counter = 2
    while (Files.exists(candidate)) {
        candidate = this.resolve("$baseName${counter++}.$cleanExt")
    }
    return candidate
}

/**
 * Writes a [List] of objects to this file as JSON Lines (JSONL). Each object is serialized
 * using Gson and written on its own line, in list order.
 *
 * Each item will be written on a new line using UTF-8 encoding.
 */
fun Path.writeJsonl(list: List<Any>) {
    val gson = Gson()
    // Files.newOutputStream with default options creates or truncates the file, so existing
    // contents are replaced. The use block closes the file even if serialization throws.
    BufferedWriter(
        OutputStreamWriter(Files.newOutputStream(this), Charsets.UTF_8),
        8 * 1024
    ).use { out ->
        list.forEach { item ->
            out.write(gson.toJson(item))
            out.newLine()
        }
    }
}

/**
 * Resolves a [dirArg] string into a concrete [File] workspace directory, relative to
 * the project's [Project.basePath].
 *
 * Resolution rules:
 * 1. If [dirArg] is blank or equal to `"(root)"` → returns the project base dir.
 * 2. If [dirArg] is an absolute path → used as-is.
 * 3. If [dirArg] is a relative path and the project has a basePath → resolved relative to it.
 * 4. If [dirArg] is a relative path but the project has no basePath → returned as-is
 *    (fallback to CWD-relative behavior).
 *
 * **File-arg handling**: If the resolved [dirArg] returns a path to a FILE (not a dir) in the file system,
 * we go one level up so that the agent can safely pass file paths when it might have been more appropriate to
 * only pass a dir.
 *
 * Returns `null` only when [dirArg] is blank or `"(root)"` AND the project has no basePath.
 *
 * @param dirArg the raw string from the agent (e.g. "subproject", "/tmp/foo" or "(root)")
 */
fun Project.resolveWorkDir(dirArg: String): File? {
    val projectRoot = this.basePath?.let { File(it) }

    // Treat blank and the literal "(root)" sentinel as "use project root".
    val dirPath = dirArg.trim()
    // Blank input and "(root)" both select the project base dir, which is null when the project
    // has none.
    val isRootSentinel = dirPath.isEmpty() || dirPath == "(root)"

    val resolved = if (isRootSentinel) {
        projectRoot
    } else {
        val argFile = File(dirPath)
        when {
            argFile.isAbsolute -> argFile
            projectRoot != null -> File(projectRoot, dirPath)
            else -> argFile // project has no basePath → use as-is
        }
    }

    // If the agent passed a FILE path (e.g. "foo.py" or "readme.md"),
    // it probably mean "this directory" of the file.
    if (resolved != null && resolved.isFile) {
        // A path that names an existing file resolves to its directory, e.g. "src/readme.md"
        // becomes "src". Paths that do not exist are returned unchanged.
        return resolved.parentFile
    }
    return resolved
}

/**
 * Locates the symbol(s) matching [symbol] in the project and navigates to it.
 *
 * With several matches, a [PsiTargetNavigator] picker popup is shown, anchored to the focused
 * component or, as a fallback, to the selected editor using
 * [JBPopupFactory.guessBestPopupLocation].
 */
private suspend fun navigateSymbol(
    project: Project,
    symbol: String,
    type: SymbolType,
    edtDispatcher: CoroutineContext,
    allowAgentTabSplit: Boolean
): Boolean {
    if (project.isDisposed) return false

    // Capture focus context *before* the symbol lookup.
    val isFromAgentTab = withContext(edtDispatcher) {
        if (project.isDisposed) return@withContext false
        val focusedEditor = FileEditorManagerEx.getInstanceEx(project).focusedEditor
        focusedEditor?.file?.let { isAgentFile(it) } == true
    }

    if (project.isDisposed) return false

    val symbolSearchTitle = "Choose Symbol"

    val psiElements: List<PsiElement> = readAction {
        if (project.isDisposed) return@readAction emptyList()
        LinkSymbolProvider.getSymbols(project, symbol, true, type)
    }

    withContext(edtDispatcher) {
        if (project.isDisposed) return@withContext

        // Elements can become invalid between the read action and this EDT block, so only valid
        // ones are offered.
        val targets = psiElements.filter { it.isValid }
        if (targets.isEmpty()) return@withContext

        if (targets.size == 1) {
            // Single match: navigate directly, no popup to anchor.
            val target = targets[0]
            // A single match that cannot navigate is ignored. The function still returns true.
            if (target is Navigatable && target.canNavigate()) {
                if (isFromAgentTab) {
                    val targetFile = runReadAction { target.containingFile?.virtualFile }
                    if (targetFile != null) {
                        prepareWindowForNavigation(project, targetFile, allowAgentTabSplit)
                    }
                }
                target.navigate(true)
            }
            return@withContext
        }

        // Multiple matches: present a chooser popup anchored near the focused component
        // (or the editor's caret as a fallback), then navigate to the user's selection.
        val navigator = PsiTargetNavigator(targets).title(symbolSearchTitle)

        val focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .focusOwner as? JComponent
        val anchorComponent: JComponent? = focusedComponent?.takeIf { it.isShowing }
        val selectedEditor = FileEditorManager.getInstance(project).selectedTextEditor

        val popupLocation: RelativePoint? = when {
            anchorComponent != null -> computeComponentPopupLocation(anchorComponent)
            selectedEditor != null && !selectedEditor.isDisposed ->
                JBPopupFactory.getInstance().guessBestPopupLocation(selectedEditor)
            else -> null // no anchor available
        }

        navigator.navigate(popupLocation, symbolSearchTitle, project,
            { element ->
                if (project.isDisposed) return@navigate false
                if (isFromAgentTab) {
                    val targetFile = runReadAction { element.containingFile?.virtualFile }
                    if (targetFile != null) {
                        prepareWindowForNavigation(project, targetFile, allowAgentTabSplit)
                    }
                }
                (element as? Navigatable)?.navigate(true)
                true
            })
    }

    // True means only that a symbol link was handled. It is returned even when no match was found.
    return true
}

private fun computeComponentPopupLocation(targetComponent: JComponent): RelativePoint? {
    if (!targetComponent.isShowing) {
        LOG.warn("Target component is not showing, can't compute popup location.")
        return null
    }

    // Where is the mouse currently pointing?
    val mousePointOnScreen = try {
        // getPointerInfo can throw in headless environments and can return null. Either way the
        // fixed offset below is used.
        MouseInfo.getPointerInfo()?.location
    } catch (e: Exception) {
        LOG.warn("Failed to get mouse pointer info.", e)
        null
    }

    // Convert screen point to component-relative coords and check if it's within bounds.
    if (mousePointOnScreen != null) {
        val pointInComponent = Point(mousePointOnScreen)
        SwingUtilities.convertPointFromScreen(pointInComponent, targetComponent)
        // The mouse position is used only when it lies inside the visible part of the component.
        // Otherwise the popup would be anchored off-screen or over another component.
        if (targetComponent.visibleRect.contains(pointInComponent)) {
            return RelativePoint(targetComponent, pointInComponent)
        }
    }

    // Fallback: fixed offset from top-left.
    return RelativePoint(targetComponent, Point(16, 16))
}
