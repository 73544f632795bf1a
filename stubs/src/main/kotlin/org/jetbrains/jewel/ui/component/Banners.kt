// Stand-in for Jewel's banners (org.jetbrains.jewel.ui.component): information, warning and error
// banners in the theme's banner colours, with their link and icon actions.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.inlineBannerStyle

private class Actions : BannerLinkActionScope, BannerIconActionScope {
  val links = mutableListOf<Pair<String, () -> Unit>>()
  val icons = mutableListOf<Triple<IconKey, String?, () -> Unit>>()

  override fun action(text: String, onClick: () -> Unit) {
    links += text to onClick
  }

  override fun iconAction(icon: IconKey, contentDescription: String?, onClick: () -> Unit) {
    icons += Triple(icon, contentDescription, onClick)
  }
}

@Composable
private fun Banner(
  style: InlineBannerStyle,
  shape: Shape,
  modifier: Modifier,
  linkActions: (BannerLinkActionScope.() -> Unit)?,
  iconActions: (BannerIconActionScope.() -> Unit)?,
  content: @Composable () -> Unit,
) {
  val actions = remember(linkActions, iconActions) { Actions().apply { linkActions?.invoke(this); iconActions?.invoke(this) } }
  Row(
    modifier.fillMaxWidth().background(style.colors.background, shape).border(1.dp, style.colors.border, shape).padding(horizontal = 12.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Icon(style.icon, null, Modifier.size(16.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      content()
      if (actions.links.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { actions.links.forEach { (text, onClick) -> Link(text, onClick) } }
      }
    }
    actions.icons.forEach { (icon, description, onClick) -> IconActionButton(icon, description, onClick) }
  }
}

/** A full-width information banner (square corners) for the top of a panel. */
@Composable
fun DefaultInformationBanner(
  modifier: Modifier = Modifier,
  linkActions: (BannerLinkActionScope.() -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) = Banner(JewelTheme.inlineBannerStyle.information, RectangleShape, modifier, linkActions, iconActions, content)

/** A full-width warning banner showing [text]. */
@Composable
fun DefaultWarningBanner(text: String, modifier: Modifier = Modifier) =
  Banner(JewelTheme.inlineBannerStyle.warning, RectangleShape, modifier, null, null) { Text(text) }

/** A rounded information banner inside content. */
@Composable
fun InlineInformationBanner(
  modifier: Modifier = Modifier,
  actionIcons: (BannerIconActionScope.() -> Unit)? = null,
  style: InlineBannerStyle = JewelTheme.inlineBannerStyle.information,
  content: @Composable () -> Unit,
) = Banner(style, RoundedCornerShape(8.dp), modifier, null, actionIcons, content)

/** A rounded error banner inside content. */
@Composable
fun InlineErrorBanner(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
  Banner(JewelTheme.inlineBannerStyle.error, RoundedCornerShape(8.dp), modifier, null, null, content)
