// Stand-in for JediTerm's terminal size (com.jediterm.core.util.TermSize).
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
