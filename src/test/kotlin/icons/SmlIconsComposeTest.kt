/*
 * Collects every IntelliJIconKey field of SmlIconsCompose and four nested holders by reflection,
 * and checks that each one loads as a bitmap of non-zero width through its icon class's class
 * loader.
 */
package icons

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.painter.ResourcePainterProvider

class SmlIconsComposeTest {
  private fun keys(holder: Any): List<IntelliJIconKey> =
    holder.javaClass.declaredFields.filter { it.type == IntelliJIconKey::class.java }.map { it.isAccessible = true; it.get(holder) as IntelliJIconKey }

  @Test
  fun `every icon key of SmlIconsCompose loads from the plug-in's resources`() {
    val all = listOf(SmlIconsCompose, SmlIconsCompose.Permissions, SmlIconsCompose.Onboarding.Aida, SmlIconsCompose.StatusBar, SmlIconsCompose.ToolCalls).flatMap(::keys)
    // The size floor keeps the loop from passing vacuously when reflection finds no keys.
    assertTrue(all.size > 80)
    for (key in all) {
      val bitmap = assertNotNull(ResourcePainterProvider.loadBitmap(key.path(true), listOf(key.iconClass.classLoader)), "$key is missing")
      assertTrue(bitmap.width > 0)
    }
  }
}
