// Stand-in for the platform's saved state of a file editor (com.intellij.openapi.fileEditor.FileEditorState).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {}
