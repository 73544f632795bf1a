// Stand-in for the platform's editor of one file (com.intellij.openapi.fileEditor.FileEditor), in Java
// as the platform's is, so implementations override its getters and callers read them as properties.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Every method has a default here; the platform declares getComponent, getName, isModified and
 * most others abstract.
 */
public interface FileEditor extends Disposable {
  default VirtualFile getFile() {
    return null;
  }

  /** The editor's view; an editor that only stands for its file shows the file's name. */
  default JComponent getComponent() {
    return new JLabel(getFile() == null ? null : getFile().getName());
  }

  default JComponent getPreferredFocusedComponent() {
    return getComponent();
  }

  default String getName() {
    return getFile() == null ? "" : getFile().getName();
  }

  default void setState(FileEditorState state) {}

  default boolean isModified() {
    return false;
  }

  default boolean isValid() {
    return true;
  }

  default void addPropertyChangeListener(PropertyChangeListener listener) {}

  default void removePropertyChangeListener(PropertyChangeListener listener) {}

  @Override
  default void dispose() {}
}
