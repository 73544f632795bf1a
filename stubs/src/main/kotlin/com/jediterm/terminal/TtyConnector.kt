// Stand-in for JediTerm's connection of a terminal to a process (com.jediterm.terminal.TtyConnector;
// JediTerm is not served): the terminal reads the process's output from it and writes its input to it.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize

interface TtyConnector {
  fun read(buf: CharArray, offset: Int, len: Int): Int

  fun write(bytes: ByteArray)

  fun write(string: String)

  fun isConnected(): Boolean

  fun resize(newTermSize: TermSize)

  fun waitFor(): Int

  fun ready(): Boolean

  fun getName(): String

  fun close()
}
