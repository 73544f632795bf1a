// Stand-in for the platform's suspending read and write actions (com.intellij.openapi.application.readAction, writeAction):
// run the action under the application's read or write lock.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

/**
 * Blocks for the lock and never restarts, unlike the platform's readAction, which reruns the
 * action when a write action waits.
 */
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { action() })

/** The platform's blocking read action: runs [action] under the application's read lock. */
fun <T> runReadActionBlocking(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { action() })

/** The platform's read action helper of application.kt. */
fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { action() })

/** The platform's read action once indexes are ready: the stand-in host's project never waits for indexing. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)

/** The platform's suspending write action: runs [action] under the application's write lock. */
suspend fun <T> writeAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })
