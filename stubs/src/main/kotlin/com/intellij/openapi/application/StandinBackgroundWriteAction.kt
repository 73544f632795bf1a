// Stand-in for the platform's backgroundWriteAction (com.intellij.openapi.application): runs the action
// under the application's write lock.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

/**
 * Takes the write lock on the caller's thread without suspending; the platform's version suspends
 * until it gets the lock.
 */
suspend fun <T> backgroundWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })
