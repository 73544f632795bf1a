// Stand-in for the IntelliJ Platform's scaled size (com.intellij.util.ui.JBDimension): plain pixels, as the stand-in
// host does not scale.
package com.intellij.util.ui

import java.awt.Dimension

/**
 * The platform's JBDimension scales its sizes for the screen, but this one keeps them as given.
 */
class JBDimension(width: Int, height: Int) : Dimension(width, height)
