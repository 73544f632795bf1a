// Stand-in for Jewel's stroke alignment (org.jetbrains.jewel.foundation.Stroke): where a border is
// drawn relative to the bounds of the element.
package org.jetbrains.jewel.foundation

object Stroke {
  enum class Alignment { Inside, Center, Outside }
}
