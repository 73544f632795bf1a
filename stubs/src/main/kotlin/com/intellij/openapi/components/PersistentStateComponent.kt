// Stand-in for the IntelliJ Platform's persistent settings (com.intellij.openapi.components): a
// service whose state the stand-in host (com.intellij.idea.StandinStateStore) loads from and saves
// to XML files in its config folder, named by @State and @Storage.
package com.intellij.openapi.components

interface PersistentStateComponent<T : Any> {
  fun getState(): T?

  fun loadState(state: T)

  fun noStateLoaded() {}

  fun initializeComponent() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")
