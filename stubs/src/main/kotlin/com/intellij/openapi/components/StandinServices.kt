// Stand-in for the IntelliJ Platform's service accessors (the inline functions of services.kt),
// looked up in the application's or the project's container.
@file:JvmName("StandinServicesKt")

package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Cannot find service ${T::class.java.name}")
