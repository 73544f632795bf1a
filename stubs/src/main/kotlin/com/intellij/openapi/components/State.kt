// Stand-in for the IntelliJ Platform's @State and @Storage annotations (com.intellij.openapi.components),
// which name where the stand-in host (com.intellij.idea.StandinStateStore) keeps a service's state.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")
