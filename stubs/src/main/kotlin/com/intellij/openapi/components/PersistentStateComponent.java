// Stand-in for the IntelliJ Platform's persistent settings (com.intellij.openapi.components): a
// service whose state the stand-in host (com.intellij.idea.StandinStateStore) loads from and saves
// to XML files in its config folder, named by @State and @Storage. It is Java, as the platform's is,
// so that Kotlin callers read getState() as the property `state`.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {}

  default void initializeComponent() {}
}
