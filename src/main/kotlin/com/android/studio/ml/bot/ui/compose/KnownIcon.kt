package com.android.studio.ml.bot.ui.compose

import org.jetbrains.jewel.ui.icon.IconKey

/** An icon the chat UI knows how to draw. */
sealed interface KnownIcon

/** An icon drawn from its Jewel icon key. */
data class KeyedIcon(val iconKey: IconKey) : KnownIcon
