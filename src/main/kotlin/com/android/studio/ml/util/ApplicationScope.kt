/*
 * Gives application-wide work a coroutine scope, held by an application service and looked up
 * again on each access.
 */
package com.android.studio.ml.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/** The application's coroutine scope, which ends when the application does. */
val applicationScope: CoroutineScope
  get() = service<ApplicationScopeHolder>().scope

@Service
internal class ApplicationScopeHolder(val scope: CoroutineScope)
