// Stand-in for the IntelliJ Platform's exception (com.intellij.util.diff.FilesTooBigForDiffException)
// for texts too big to diff, which the core's document events name (left out of the core jar).
package com.intellij.util.diff

class FilesTooBigForDiffException : Exception("Files are too big to diff")
