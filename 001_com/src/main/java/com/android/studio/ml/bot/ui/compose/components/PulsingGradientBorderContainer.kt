package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.android.studio.ml.bot.ui.compose.shaders.thinkingSweepGradientShaderFactory
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * A pulsing gradient border container for the effect's visibility (active vs. animating-out).
 *
 * @param effectVisibility Whether the effect should currently be active (showing gradient) or not.
 * @param cornerRadius The border radius.
 * @param modifier The [Modifier] for the layout.
 * @param effectBorderWidth The width for the pulsing gradient border at the peak.
 * @param effectPulseDurationMillis The duration (in milliseconds) the one pulsing animation should
 *   take (going from 0 to the [effectBorderWidth], and then back).
 * @param effectPauseDurationMillis The duration (in milliseconds) to wait after the pulsing
 *   animation before starting a new cycle.
 * @param inactiveBorderWidth The width for the static border when the gradient is not animating.
 * @param inactiveBorderColor The color of the static border when the gradient is not animating.
 * @param applySafePadding Whether to inset the border by 1.dp and widen the peak gradient border
 *   by the same amount.
 * @param content The composable content to draw the border around.
 */
@Composable
fun PulsingGradientBorderContainer(
    effectVisibility: TransitionState<EffectVisibility>,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
    effectBorderWidth: Dp = 2.dp,
    effectPulseDurationMillis: Int = 2000,
    effectPauseDurationMillis: Int = 2000,
    inactiveBorderWidth: Dp = 1.dp,
    inactiveBorderColor: Color = JewelTheme.globalColors.borders.normal,
    applySafePadding: Boolean = true,
    content: @Composable () -> Unit,
) {
    // movableContentOf keeps the content's state and nodes when the composition switches between
    // the static-border branch and the animated branch. Without it, the content would be recreated
    // each time the effect turns on or off.
    val movableContent = remember(content) { movableContentOf { content() } }

    val effectTransition = rememberTransition(effectVisibility, "Pulsing gradient border state transition")

    // Peak width of the gradient border, animated in and out with the effect visibility.
    val maxBorderWidth by
        effectTransition.animateDp(
            transitionSpec = { tween(durationMillis = 150) },
            label = "Pulsing gradient border width",
        ) { visibility ->
            val width = if (applySafePadding) effectBorderWidth + 1.dp else effectBorderWidth
            // When applySafePadding is on, the peak is widened by 1.dp to match the 1.dp inset. A
            // 2.dp border then peaks at 3.dp, so the gradient still reaches 2.dp beyond the
            // unpadded bounds.
            if (visibility == EffectVisibility.Visible) width else 0.dp
        }
    // The static branch is taken only when the transition has settled on Invisible. While the
    // width is still animating out to 0.dp, the animated branch stays composed so the gradient can
    // shrink away.
    if (
        effectTransition.isRunning.not() &&
            effectVisibility.currentState == EffectVisibility.Invisible &&
            effectVisibility.targetState == EffectVisibility.Invisible
    ) {
        // When the effect is invisible and settled, only the static border is composed.
        // By wrapping everything in this if-else, we avoid having to compose the shader
        // only to then discard it.
        Box(modifier = modifier) {
            // This box is sized to match the parent and draws only the border, while the content
            // is laid out next to it inside the outer Box.
            Box(
                modifier =
                    (if (applySafePadding) Modifier
                        .matchParentSize()
                        .padding(1.dp) else Modifier.matchParentSize())
                        .border(
                            alignment = Stroke.Alignment.Outside,
                            width = inactiveBorderWidth,
                            color = inactiveBorderColor,
                            shape = RoundedCornerShape(cornerRadius),
                        ),
            )
            movableContent()
        }
    } else {
        val infiniteRotationTransition = rememberInfiniteTransition(label = "Pulsing gradient border rotation")
        val rotationAnimationSpec =
            infiniteRepeatable(
                keyframes {
                    // The rotation runs from 0f to 1f during the pulse and then holds at 1f
                    // through the pause. With the defaults the cycle is 4000ms, reaching 1f at
                    // 2000ms and holding until 4000ms.
                    durationMillis = effectPulseDurationMillis + effectPauseDurationMillis
                    1f at effectPulseDurationMillis using LinearEasing
                    1f at durationMillis
                },
            )
        val rotationOffset by
            infiniteRotationTransition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = rotationAnimationSpec,
                label = "Pulsing gradient border rotation",
            )

        // The pulse is a 0f to 1f factor instead of an animated Dp value.
        // It is multiplied with maxBorderWidth when drawing the gradient border,
        // yielding a pulsing animation.
        val borderWidthPulseAnimationSpec =
            infiniteRepeatable(
                keyframes {
                    durationMillis = effectPulseDurationMillis + effectPauseDurationMillis
                    // With the default 2000ms pulse the factor peaks at 1000ms and returns to 0f
                    // at 2000ms. Integer division means an odd pulse duration puts the peak half a
                    // millisecond early.
                    1f at effectPulseDurationMillis / 2 using LinearEasing // Peak gradient visibility
                    0f at effectPulseDurationMillis using LinearEasing // Zero gradient visibility
                    // During the pause the factor is 0f, so the gradient stroke has zero width and
                    // only the inactive border shows.
                    0f at durationMillis // Pause
                },
            )
        // Both infinite animations share one InfiniteTransition, so their cycles stay in step when
        // the durations are equal.
        val pulsingBorderWidth by
            infiniteRotationTransition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = borderWidthPulseAnimationSpec,
                label = "Pulsing gradient border width pulse",
            )

        // Reading isDark during composition means a theme switch recomposes the box and
        // invalidates the draw cache that captures it.
        val isDark = JewelTheme.isDark

        Box(modifier = modifier) {
            Box(
                modifier =
                    (if (applySafePadding) Modifier
                        .matchParentSize()
                        .padding(1.dp) else Modifier.matchParentSize())
                        .drawWithCache {
                            // The shader factory, paints and inactive outline are built once per
                            // cache pass. They are rebuilt only when the size or the values read
                            // here change, not on every animation frame.
                            val gradientBorderShaderFactory = thinkingSweepGradientShaderFactory(isDark)
                            val boundsRect = Rect(offset = Offset.Zero, size = size)

                            val corner = CornerRadius(cornerRadius.toPx())
                            val fullRoundRect = RoundRect(rect = boundsRect, cornerRadius = corner)

                            // Inactive (static) border
                            val inactiveBorderWidthPx = inactiveBorderWidth.toPx()
                            val inactiveBorderPaint =
                                Paint().apply {
                                    isAntiAlias = true
                                    style = PaintingStyle.Stroke
                                    strokeWidth = inactiveBorderWidthPx
                                    color = inactiveBorderColor
                                }

                            // This outline is grown by half the inactive width so the static
                            // stroke sits outside the bounds, matching Stroke.Alignment.Outside in
                            // the static branch.
                            val inactiveBorderRoundRectOutline =
                                Outline.Rounded(grow(fullRoundRect, delta = inactiveBorderWidthPx / 2))

                            val borderPaint =
                                Paint().apply {
                                    isAntiAlias = true
                                    style = PaintingStyle.Stroke
                                }

                            onDrawWithContent {
                                // Using calculated outline
                                val animatedBorderWidthPx = (maxBorderWidth * pulsingBorderWidth).toPx()
                                val roundRectOutline =
                                    Outline.Rounded(grow(fullRoundRect, delta = animatedBorderWidthPx / 2))

                                // Ensure that the actual content is rendered first
                                drawContent()

                                val canvas = drawContext.canvas

                                // Draw inactive border first (even if it happens to have zero width)
                                canvas.drawOutline(
                                    inactiveBorderRoundRectOutline,
                                    inactiveBorderPaint,
                                )

                                // The shader is recreated every frame because rotationOffset
                                // changes on every frame.
                                borderPaint.shader =
                                    gradientBorderShaderFactory.createShader(size, rotationOffset).asComposeShader()

                                borderPaint.strokeWidth = animatedBorderWidthPx
                                canvas.drawOutline(roundRectOutline, borderPaint)
                            }
                        },
            )
            movableContent()
        }
    }
}

/**
 * Grows a rounded rect outward by delta on every side and adds delta to each corner radius, so an
 * outline stays concentric. A stroke is centred on its path, so growing by half the stroke width
 * puts the whole stroke outside the original rect. For example, a 4px stroke grows by 2px and
 * spans 0px to 4px outside.
 */
private fun grow(roundRect: RoundRect, delta: Float): RoundRect =
    RoundRect(
        left = roundRect.left - delta,
        top = roundRect.top - delta,
        right = roundRect.right + delta,
        bottom = roundRect.bottom + delta,
        topLeftCornerRadius =
            roundRect.topLeftCornerRadius.let {
                it.copy(x = it.x + delta, y = it.y + delta)
            },
        topRightCornerRadius =
            roundRect.topRightCornerRadius.let {
                it.copy(x = it.x + delta, y = it.y + delta)
            },
        bottomRightCornerRadius =
            roundRect.bottomRightCornerRadius.let {
                it.copy(x = it.x + delta, y = it.y + delta)
            },
        bottomLeftCornerRadius =
            roundRect.bottomLeftCornerRadius.let {
                it.copy(x = it.x + delta, y = it.y + delta)
            },
    )
