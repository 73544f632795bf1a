/*
 * Replays a fixed string into a JediTerm terminal as though it were process output. One shared
 * offset moves forward as read copies chunks, and ready reports whether any text remains; writes,
 * resize and close are ignored.
 */
package com.google.studiobot.ui.tools

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector

private class RestoredTtyConnector(private val output: String) : TtyConnector {
    private var offset = 0

    override fun close() {}

    override fun waitFor(): Int {
        return 0
    }

    override fun ready(): Boolean {
        return offset < output.length
    }

    override fun read(buf: CharArray, offset: Int, len: Int): Int {
        // Once the string is used up this returns -1; a 10-char string read with len 4 gives 4, 4,
        // 2, then -1.
        if (this.offset >= output.length) return -1
        val toCopy = minOf(len, output.length - this.offset)
        for (i in 0 until toCopy) {
            buf[offset + i] = output[this.offset + i]
        }
        this.offset += toCopy
        return toCopy
    }

    override fun write(bytes: ByteArray) {}
    override fun write(string: String) {}
    override fun resize(newTermSize: TermSize) {}
    override fun getName(): String = "Restored"

    override fun isConnected(): Boolean = true
}
