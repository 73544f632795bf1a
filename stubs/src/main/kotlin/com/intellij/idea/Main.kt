// Stand-in for the IDE's main class: starts the stand-in host with this plug-in on a project folder
// and shows its main window. Options: --project DIR, --open FILE (repeatable), --action ID (performed
// once the project is open, in the focused editor's context), --tool-window ID (opened at start), and last
// --cli COMMAND ARG... (a command of the Android CLI sent once the project is open, StandinAndroidCli).
// It also starts the stand-in model server and prints its port, and the stand-in skill catalog
// (unless -Dsml.skills.catalogUrl names one), and the stand-in code assist and licence server (unless
// -Dsml.aiBackend.url names one).
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * main reads the options first, exiting with status 2 on an unknown one; --cli takes every
 * remaining argument, so it goes last. Each server address property is set only when unset, before
 * StandinHost is created. On the Swing thread the frame is shown first, and then files, tool
 * windows and actions are handled in that order. A newly opened project replaces the frame. The
 * CLI command runs on its own thread.
 */
object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    var projectDir: Path = Paths.get("").toAbsolutePath()
    val open = mutableListOf<Path>()
    val actions = mutableListOf<String>()
    val toolWindows = mutableListOf<String>()
    val cli = mutableListOf<String>()
    val it = args.iterator()
    while (it.hasNext()) {
      when (val arg = it.next()) {
        "--project" -> projectDir = Paths.get(it.next()).toAbsolutePath()
        "--open" -> open.add(Paths.get(it.next()))
        "--action" -> actions += it.next()
        "--tool-window" -> toolWindows += it.next()
        "--cli" -> it.forEachRemaining(cli::add)
        else -> { System.err.println("Unknown option $arg"); exitProcess(2) }
      }
    }
    val modelServer = StandinModelServer()
    println("Stand-in model server: http://127.0.0.1:${modelServer.port} serving ${modelServer.models}")
    if (System.getProperty("sml.backend.address") == null) System.setProperty("sml.backend.address", modelServer.backendAddress)
    println("Stand-in AI Code backend: ${System.getProperty("sml.backend.address")}")
    println("Stand-in ACP agent: ${StandinAcpAgent.commandLine().joinToString(" ")}")
    if (System.getProperty("sml.skills.catalogUrl") == null) System.setProperty("sml.skills.catalogUrl", StandinSkillCatalogServer().url)
    println("Skill catalog: ${System.getProperty("sml.skills.catalogUrl")}")
    if (System.getProperty("sml.aiBackend.url") == null) System.setProperty("sml.aiBackend.url", StandinAiBackendServer().url)
    println("Code assist and licence server: ${System.getProperty("sml.aiBackend.url")}")
    if (System.getProperty("sml.materialSymbols.url") == null) System.setProperty("sml.materialSymbols.url", StandinMaterialSymbolsServer().url)
    if (System.getProperty("sml.mavenRepository.url") == null) System.setProperty("sml.mavenRepository.url", StandinMavenRepositoryServer().url)
    val host = StandinHost(projectDir.normalize())
    println("Stand-in host: project ${host.project.basePath}, plug-in ${host.descriptor.pluginId}")
    SwingUtilities.invokeLater {
      var frame = show(host)
      StandinHost.projectOpened = { opened -> frame.dispose(); frame = show(opened) }
      for (path in open) {
        val file = host.findFile(projectDir.resolve(path).normalize())
        if (file == null) System.err.println("No such file: $path") else com.intellij.openapi.fileEditor.FileEditorManager.getInstance(host.project).openTextEditor(com.intellij.openapi.fileEditor.OpenFileDescriptor(host.project, file), true)
      }
      toolWindows.forEach { id ->
        ToolWindowManager.getInstance(host.project).getToolWindow(id)?.show() ?: System.err.println("No tool window $id")
      }
      actions.forEach { id ->
        val action = ActionManager.getInstance().getAction(id)
        if (action == null) System.err.println("No action $id") else frame.perform(action)
      }
      if (cli.isNotEmpty()) kotlin.concurrent.thread {
        runCatching { StandinAndroidCli.send(host.project, cli) }
          .onSuccess { println("Android CLI ${cli[0]}: wrote ${it.joinToString()}") }.onFailure { System.err.println("Android CLI ${cli[0]}: ${it.message}") }
      }
    }
  }

  /** Shows [host]'s main window and runs its startup activities; closing the window of the open project ends the program. */
  private fun show(host: StandinHost): MainFrame {
    val frame = MainFrame(host)
    frame.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent) {
        if (StandinHost.current == null) exitProcess(0)
      }
    })
    frame.isVisible = true
    host.runStartupActivities()
    return frame
  }
}
