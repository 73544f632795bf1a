/*
 * Gives project-wide work a coroutine scope, held by a project-level service and looked up on each
 * call for the given project.
 */
package com.android.studio.ml.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The project's coroutine scope, which ends when the project closes. */
fun getCoroutineScope(project: Project): CoroutineScope = project.service<ProjectScopeHolder>().scope

@Service(Service.Level.PROJECT)
internal class ProjectScopeHolder(val scope: CoroutineScope)
