/*
 * Carries out ACP's client-side file and terminal requests for a project. Reads prefer an editor's
 * in-memory document over the disk. Writes go through a cached document inside an IDE command and
 * write action, or straight to disk when no document is cached, and then record the text before
 * and after in the conversation's change list. Terminals are processes kept in a map under random
 * ids. A daemon thread per process copies the merged output into a buffer that the output, wait,
 * kill and release calls read or end. Release is the only call that removes a terminal from the
 * map.
 */
package com.google.studiobot.agentsdk.acp.v1

import com.agentclientprotocol.model.CreateTerminalResponse
import com.agentclientprotocol.model.EnvVariable
import com.agentclientprotocol.model.KillTerminalCommandResponse
import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.ReleaseTerminalResponse
import com.agentclientprotocol.model.TerminalExitStatus
import com.agentclientprotocol.model.TerminalOutputResponse
import com.agentclientprotocol.model.WaitForTerminalExitResponse
import com.agentclientprotocol.model.WriteTextFileResponse
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * The files an agent reads and writes through the IDE: a file open in an editor is read as the
 * editor holds it, and each write goes into conversation [conversationId]'s edit history, so that
 * it can be reviewed and reverted like the built-in agent's.
 */
class IdeV1FsOperations(private val project: Project, private val conversationId: String?) {
  /** The text of [path], or [limit] of its lines from line [line] (counted from 1). */
  suspend fun fsReadTextFile(path: String, line: UInt?, limit: UInt?, _meta: JsonElement?): ReadTextFileResponse {
    val file = File(path)
    val text =
      withContext(Dispatchers.IO) {
        // The document is used only when the VFS knows the file and its document is already
        // loaded, so unsaved editor text is read. Otherwise the disk text is read.
        LocalFileSystem.getInstance().findFileByIoFile(file)?.let { FileDocumentManager.getInstance().getCachedDocument(it)?.text } ?: file.readText()
      }
    if (line == null && limit == null) return ReadTextFileResponse(text)
    // Lines count from 1, and a line of 0 is treated as 1. For example, line=3 and limit=2 on
    // "a\nb\nc\nd\ne" give "c\nd".
    val lines = text.lines().drop(((line ?: 1u).toInt() - 1).coerceAtLeast(0))
    return ReadTextFileResponse((limit?.let { lines.take(it.toInt()) } ?: lines).joinToString("\n"))
  }

  suspend fun fsWriteTextFile(path: String, content: String, _meta: JsonElement?): WriteTextFileResponse {
    val file = File(path)
    // Whether a document is cached decides the route, so a file open in an editor is written
    // through that editor and then saved.
    val document = LocalFileSystem.getInstance().findFileByIoFile(file)?.let { FileDocumentManager.getInstance().getCachedDocument(it) }
    val before =
      if (document != null) {
        // Document changes need the EDT and a write action; the command wrapper names the change
        // "Write File".
        withContext(Dispatchers.EDT) {
          val before = document.text
          CommandProcessor.getInstance().executeCommand(project, {
            runWriteAction {
              // Documents hold only \n line breaks, so the content's separators are converted
              // before setText.
              document.setText(StringUtil.convertLineSeparators(content))
              FileDocumentManager.getInstance().saveDocument(document)
            }
          }, "Write File", null)
          before
        }
      } else {
        withContext(Dispatchers.IO) {
          // before is null when no file existed. Parent folders are created so a file in a new
          // folder can be written.
          val before = file.takeIf { it.isFile }?.readText()
          file.parentFile?.mkdirs()
          file.writeText(content)
          before
        }
      }
    val conversation = conversationId?.let { ConversationManager.getInstance(project).getConversation(it) }
    // The refresh lets the VFS see a file that was just created on disk before it is looked up.
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
    if (conversation != null && virtualFile != null) {
      // Reuses the file object of an earlier change to the same path, else the fresh virtual file,
      // together with the text from before this write.
      val recorded = conversation.changes.changes.firstOrNull { it.file.path == virtualFile.path }?.file ?: virtualFile
      conversation.changes.getChangesFor(recorded, before).record(content)
    }
    return WriteTextFileResponse()
  }
}

/**
 * The commands an agent runs through the IDE: each terminal is a process whose output is kept (the
 * last [outputByteLimit] bytes of it) until the agent releases it.
 */
class IdeV1TerminalOperations(private val project: Project) {
  /**
   * A null limit means the kept output grows without a cap.
   */
  private class Terminal(val process: Process, private val limit: Long?) {
    private val output = StringBuilder()
    @Volatile var truncated = false
      private set

    val reader: Thread =
      Thread {
        process.inputStream.bufferedReader().use { reader ->
          val buffer = CharArray(4096)
          while (true) {
            val n = reader.read(buffer)
            if (n < 0) break
            synchronized(output) {
              output.append(buffer, 0, n)
              val bytes = if (limit != null) output.toString().toByteArray() else null
              if (limit != null && bytes != null && bytes.size > limit) {
                // The kept tail starts at a character's first byte.
                var start = bytes.size - limit.toInt()
                while (start < bytes.size && bytes[start].toInt() and 0xC0 == 0x80) start++
                output.setLength(0)
                output.append(String(bytes, start, bytes.size - start))
                truncated = true
              }
            }
          }
        }
      }.apply {
        // As a daemon, the reader does not keep the JVM alive. It ends by itself when the
        // process's output stream closes.
        isDaemon = true
        start()
      }

    /**
     * Takes the same lock as the reader, so a snapshot never sees a buffer halfway through
     * trimming.
     */
    fun output(): String = synchronized(output) { output.toString() }

    /**
     * The status is null while the process still runs.
     */
    fun exitStatus(): TerminalExitStatus? = if (process.isAlive) null else TerminalExitStatus(exitCode = process.exitValue().toUInt())
  }

  private val terminals = ConcurrentHashMap<String, Terminal>()

  /** Starts [command] with [args] in [cwd] (by default the project's folder); a command without arguments runs in the shell. */
  suspend fun terminalCreate(command: String, args: List<String>, cwd: String?, env: List<EnvVariable>, outputByteLimit: ULong?, _meta: JsonElement?): CreateTerminalResponse {
    // With arguments the command runs directly, with no shell. Without them the whole string goes
    // to cmd /c on Windows or /bin/sh -c elsewhere, so "ls | wc -l" runs as one command line.
    val commandLine =
      when {
        args.isNotEmpty() -> listOf(command) + args
        SystemInfo.isWindows -> listOf("cmd", "/c", command)
        else -> listOf("/bin/sh", "-c", command)
      }
    val process =
      withContext(Dispatchers.IO) {
        ProcessBuilder(commandLine)
          .directory(File(cwd ?: project.basePath!!))
          .redirectErrorStream(true)
          .apply { env.forEach { environment()[it.name] = it.value } }
          .start()
      }
    val id = UUID.randomUUID().toString()
    // Building the Terminal starts its reader, so output is captured from the start.
    terminals[id] = Terminal(process, outputByteLimit?.toLong())
    return CreateTerminalResponse(id)
  }

  suspend fun terminalOutput(terminalId: String, _meta: JsonElement?): TerminalOutputResponse {
    val terminal = terminal(terminalId)
    // truncated stays true once any output has been dropped.
    return TerminalOutputResponse(terminal.output(), terminal.truncated, terminal.exitStatus())
  }

  suspend fun terminalWaitForExit(terminalId: String, _meta: JsonElement?): WaitForTerminalExitResponse {
    val terminal = terminal(terminalId)
    // Joins the reader after the process exits, so all output is in the buffer before it is read.
    // Cancelling the coroutine interrupts the blocking wait.
    val code = runInterruptible(Dispatchers.IO) { terminal.process.waitFor().also { terminal.reader.join() } }
    return WaitForTerminalExitResponse(exitCode = code.toUInt())
  }

  suspend fun terminalKill(terminalId: String, _meta: JsonElement?): KillTerminalCommandResponse {
    // The terminal stays registered, so its output and exit status can still be read until
    // release.
    terminal(terminalId).process.destroy()
    return KillTerminalCommandResponse()
  }

  /** Kills the command if it still runs and forgets its output. */
  suspend fun terminalRelease(terminalId: String, _meta: JsonElement?): ReleaseTerminalResponse {
    // Later calls with this id fail with IllegalArgumentException; releasing an unknown id does
    // nothing.
    terminals.remove(terminalId)?.process?.destroy()
    return ReleaseTerminalResponse()
  }

  private fun terminal(terminalId: String): Terminal = terminals[terminalId] ?: throw IllegalArgumentException("No terminal $terminalId")
}
