/*
 * Reflects over the Icon fields of SmlIcons, SmlAndroidIcons and their nested holders, paints each
 * icon into an ARGB image, and requires its centre pixel to be non-transparent.
 */
package icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import kotlin.test.Test
import kotlin.test.assertTrue

class SmlIconsTest {
  private fun icons(holder: Any): List<Icon> =
    holder.javaClass.declaredFields.filter { Icon::class.java.isAssignableFrom(it.type) }.map { it.get(holder) as Icon }

  @Test
  fun `every icon that SmlIcons and SmlAndroidIcons name loads and paints`() {
    val all = listOf(SmlIcons, SmlIcons.Permissions, SmlIcons.StatusBar, SmlAndroidIcons.Onboarding).flatMap(::icons)
    assertTrue(all.size > 40)
    for (icon in all) {
      val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
      icon.paintIcon(null, image.createGraphics(), 0, 0)
      // ushr 24 extracts the alpha byte, and zero means the centre stayed transparent.
      assertTrue(image.getRGB(icon.iconWidth / 2, icon.iconHeight / 2) ushr 24 != 0, "$icon paints nothing")
    }
  }
}
