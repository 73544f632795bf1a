package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.ui.Typography

/** A header style of [fontSize], its line a quarter higher. */
fun Typography.customHeader(fontSize: TextUnit): TextStyle = h1TextStyle.copy(fontSize = fontSize, lineHeight = fontSize * 1.25f)
