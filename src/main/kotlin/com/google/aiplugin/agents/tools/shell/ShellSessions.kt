/*
 * Runs agents' commands as processes and keeps them by a short id. ShellSessions.start builds the
 * command line, merges standard error into standard output and registers a ShellSession, whose
 * daemon thread copies everything the process prints into one growing buffer. newOutput,
 * fullOutput and the terminal connector read that buffer with their own cursors, so the tool and
 * the terminal view never take output from each other. Finished sessions stay listed, while a
 * killed one is dropped once its process exits.
 */
package com.google.aiplugin.agents.tools.shell

import com.google.studiobot.agentsdk.utils.ProcessEnvironmentProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A command run by an agent: its process, and all that the process printed (standard error with standard output). */
class ShellSession(val id: String, val command: String, val directory: File, val process: Process) {
  val startTimeMillis: Long = System.currentTimeMillis()
  private val output = StringBuffer()
  @Volatile private var readUpTo = 0
  @Volatile var killed = false
    private set

  /**
   * Runs until the process closes its output, appending chunks of up to 4,096 characters; as a
   * daemon thread it does not keep the application from exiting.
   */
  private val reader =
    thread(isDaemon = true, name = "shell session $id") {
      process.inputStream.reader().use { input ->
        val buffer = CharArray(4096)
        while (true) {
          val n = input.read(buffer)
          if (n < 0) break
          output.append(buffer, 0, n)
        }
      }
    }

  val isRunning: Boolean
    get() = process.isAlive

  /** The exit code, once the process ended and its output was read. */
  val exitCode: Int?
    get() = if (process.isAlive || reader.isAlive) null else process.exitValue()

  val wallTimeMs: Long
    get() = System.currentTimeMillis() - startTimeMillis

  /**
   * Alive wins over killed, so a killed process that has not died yet still reads "running".
   */
  val statusName: String
    get() = when { isRunning -> "running"; killed -> "killed"; else -> "finished" }

  fun fullOutput(): String = output.toString()

  /** What was printed since the last call. */
  fun newOutput(): String {
    val all = output.toString()
    // The cursor moves to the end: after 100 characters were read and 40 more were printed, this
    // returns those 40 and the next call starts at 140.
    return all.substring(readUpTo.coerceAtMost(all.length)).also { readUpTo = all.length }
  }

  /** Waits up to [millis] for the process to end; true if it did. */
  fun waitFor(millis: Long): Boolean {
    val ended = process.waitFor(millis, TimeUnit.MILLISECONDS)
    // Joining the reader for up to a second lets the last output reach the buffer and lets
    // exitCode, which waits for the reader to end, become known.
    if (ended) reader.join(1000)
    return ended
  }

  fun send(input: String) {
    process.outputStream.write(input.toByteArray())
    process.outputStream.flush()
  }

  fun kill() {
    // killed is set first so that the exit handler in ShellSessions drops the session; the
    // process's descendants are stopped too, since the shell may have started them.
    killed = true
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
    waitFor(5000)
  }

  /** The session as a terminal connection: its output to read, its input to write. */
  val ttyConnector: TtyConnector =
    object : TtyConnector {
      private var offset = 0

      override fun read(buf: CharArray, offset: Int, len: Int): Int {
        val all = output.toString()
        // 0 means nothing new yet while the process runs; -1 marks the end once the process has
        // ended and everything was read.
        if (this.offset >= all.length) return if (isRunning) 0 else -1
        val n = minOf(len, all.length - this.offset)
        all.toCharArray(buf, offset, this.offset, this.offset + n)
        this.offset += n
        return n
      }

      override fun write(bytes: ByteArray) = send(String(bytes))

      override fun write(string: String) = send(string)

      override fun isConnected(): Boolean = isRunning

      override fun resize(newTermSize: TermSize) {}

      override fun waitFor(): Int = process.waitFor()

      override fun ready(): Boolean = offset < output.length

      override fun getName(): String = command

      override fun close() = kill()
    }
}

/** The shell sessions agents started, by id, until they are killed. */
object ShellSessions {
  private val sessions = ConcurrentHashMap<String, ShellSession>()

  /** Starts [command] in [directory] with the agents' environment, in [shell] or the platform's own. */
  fun start(project: Project, command: String, directory: File, shell: String?): ShellSession {
    val commandLine =
      when {
        // A given shell is run with -c as well, so it must accept that flag.
        !shell.isNullOrBlank() -> listOf(shell, "-c", command)
        SystemInfo.isWindows -> listOf("cmd.exe", "/c", command)
        else -> listOf("/bin/sh", "-c", command)
      }
    val builder = ProcessBuilder(commandLine).directory(directory).redirectErrorStream(true)
    builder.environment().putAll(ProcessEnvironmentProvider.environment(project))
    // The id is the first eight characters of a random UUID, e.g. "1a2b3c4d".
    val session = ShellSession(UUID.randomUUID().toString().take(8), command, directory, builder.start())
    sessions[session.id] = session
    // Only killed sessions are removed when their process exits.
    session.process.onExit().thenRun { if (session.killed) sessions.remove(session.id) }
    return session
  }

  operator fun get(id: String): ShellSession? = sessions[id]

  fun all(): List<ShellSession> = sessions.values.sortedBy { it.startTimeMillis }
}
