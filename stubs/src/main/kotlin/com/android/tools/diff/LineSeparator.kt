// Stand-in for the Android tools' diff library (com.android.tools.diff): the line break that ends a line.
package com.android.tools.diff

enum class LineSeparator {
  LF,
  CRLF,
  CR,
  NONE,
}
