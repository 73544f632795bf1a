/*
 * Shows or hides content with a fade, a vertical resize and a short slide, all anchored at the
 * top, so a section folds up toward its header. Visibility depends only on the collapsed flag.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun CollapsibleContent(collapsed: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Slide distance is 6dp converted to pixels for the current density, e.g. 12px at density 2. It
  // is negated below, so content enters from, and exits toward, slightly above its place.
  val yTranslationAmount = with(LocalDensity.current) { 6.dp.roundToPx() }
  // Both springs use damping 0.9, which allows slight overshoot, and stiffness 1400, so the slide
  // and the resize settle together.
  val spec = spring<IntOffset>(
    dampingRatio = 0.9f,
    stiffness = 1400f
  )
  val sizeSpec = spring<IntSize>(
    dampingRatio = 0.9f,
    stiffness = 1400f
  )
  AnimatedVisibility(!collapsed,
                     modifier = modifier,
                     enter = fadeIn(initialAlpha = 0f) +
                             expandVertically(animationSpec = sizeSpec, expandFrom = Alignment.Top) +
                             slideInVertically(animationSpec = spec) { -yTranslationAmount },
                     exit = fadeOut(targetAlpha = 0f) +
                            shrinkVertically(animationSpec = sizeSpec, shrinkTowards = Alignment.Top) +
                            slideOutVertically(animationSpec = spec) { -yTranslationAmount }) {
    content()
  }
}
