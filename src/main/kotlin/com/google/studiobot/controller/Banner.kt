/*
 * Data for the banners shown above the query box, with optional actions and a dismiss callback.
 */
package com.google.studiobot.controller

import com.google.studiobot.ui.BannerType

/** A banner over the query box, with its actions; [onDismiss] runs when the user closes it. */
data class Banner(
  val key: String,
  val message: String,
  val type: BannerType,
  val actions: List<BannerAction> = emptyList(),
  val dismissable: Boolean = false,
  val onDismiss: () -> Unit = {},
)

/**
 * One action of a banner; onActionListener runs when the user picks it.
 */
data class BannerAction(val key: String, val statement: String, val onActionListener: () -> Unit)
