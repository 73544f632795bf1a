// Stand-in for Jewel's banner action scopes (org.jetbrains.jewel.ui.component.banner): the link and
// icon actions a banner shows.
package org.jetbrains.jewel.ui.component.banner

import org.jetbrains.jewel.ui.icon.IconKey

interface BannerLinkActionScope {
  fun action(text: String, onClick: () -> Unit)
}

interface BannerIconActionScope {
  fun iconAction(icon: IconKey, contentDescription: String?, onClick: () -> Unit)
}
