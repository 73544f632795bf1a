// Stand-in for Jewel's icon keys (org.jetbrains.jewel.ui.icon): an icon named by its resource path
// and the class whose class loader holds it.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val iconClass: Class<*>

  fun path(isNewUi: Boolean = true): String
}

/** An icon with one path for the old UI and one for the new UI, loaded through [iconClass]. */
class IntelliJIconKey(val oldUiPath: String, val newUiPath: String, override val iconClass: Class<*>) : IconKey {
  override fun path(isNewUi: Boolean): String = if (isNewUi) newUiPath else oldUiPath

  override fun equals(other: Any?): Boolean =
    other is IntelliJIconKey && other.oldUiPath == oldUiPath && other.newUiPath == newUiPath && other.iconClass == iconClass

  override fun hashCode(): Int = (oldUiPath.hashCode() * 31 + newUiPath.hashCode()) * 31 + iconClass.hashCode()

  override fun toString(): String = "IntelliJIconKey($newUiPath)"
}
