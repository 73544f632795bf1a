/*
 * Declares the application service that hands journeys to the agent, as bare action lines, as one
 * journey file or as several. Callers obtain it through getInstance and pass the coroutine scope
 * the run is launched with.
 */
package com.android.studio.ml.journeys.run

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Runs journeys through the agent, on the devices selected to run on. */
interface JourneyAgentExecutor {
  /** Asks the agent to perform [actions] on the running app. */
  fun executeActions(project: Project, scope: CoroutineScope, actions: List<String>)

  fun executeFile(project: Project, scope: CoroutineScope, journeyFile: VirtualFile)

  fun executeFiles(project: Project, scope: CoroutineScope, journeyFiles: List<VirtualFile>)

  companion object {
    // Looks up the implementation registered as an application service for this interface.
    fun getInstance(): JourneyAgentExecutor = ApplicationManager.getApplication().getService(JourneyAgentExecutor::class.java)
  }
}
