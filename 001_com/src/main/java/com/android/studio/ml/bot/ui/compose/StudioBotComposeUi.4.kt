package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Sizes are remembered under JewelTheme.name, so a theme change recomputes them. Colors go through
 * rememberColor, and the ReadOnlyComposable getters read theme colors directly on every call.
 */
internal object StudioBotComposeUi {
    // Default Studio bot UI values.
    object Container {
        val background
            @Composable get() =
                rememberColor(
                    key = "Container.background",
                    lightFallbackKey = "ColorPalette.White",
                    lightDefault = Color.White,
                    darkFallbackKey = "ColorPalette.Black",
                    darkDefault = Color.Black,
                )
    }

    object TopBar {
        /**
         * All three clear-button colors use the same fallback key and default for light and dark.
         * Any difference between the two variants can come only from what the theme supplies.
         */
        val clearButton: Color
            @Composable get() =
                rememberColor(
                    key = "TopBar.clearButton",
                    lightFallbackKey = "Button.highlightedContent",
                    lightDefault = Color.White,
                    darkFallbackKey = "Button.highlightedContent",
                    darkDefault = Color.White,
                )
        val clearButtonBackground: Color
            @Composable get() =
                rememberColor(
                    key = "TopBar.clearButtonBackground",
                    lightFallbackKey = "Button.highlightedBackground",
                    lightDefault = Color.Blue,
                    darkFallbackKey = "Button.highlightedBackground",
                    darkDefault = Color.Blue,
                )
        val clearButtonBorder: Color
            @Composable get() =
                rememberColor(
                    key = "TopBar.clearButtonBorder",
                    lightFallbackKey = "Button.highlightedBorder",
                    lightDefault = Color.Blue,
                    darkFallbackKey = "Button.highlightedBorder",
                    darkDefault = Color.Blue,
                )
    }

    object EmptyResponse {
        /**
         * This is ReadOnlyComposable and has no remember, so it follows theme changes on every
         * read.
         */
        val title
            @Composable @ReadOnlyComposable get() =
                JewelTheme.globalColors.panelBackground
    }

    object Timeline {
        object History {
            object Message {
                object BotResponse {
                    object Tool {
                        val foregroundColor
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.Tool.foregroundColor",
                                    lightFallbackKey = "ColorPalette.Gray6",
                                    lightDefault = Color(0xFF6C707E),
                                    darkFallbackKey = "ColorPalette.Gray9",
                                    darkDefault = Color(0xFF9DA0A8),
                                )

                        /**
                         * The fallback keys and defaults match CodeChunk.borderColor, and only the
                         * primary key differs. A theme can therefore style the two borders
                         * separately while both start from the same fallbacks.
                         */
                        val borderColor
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.Tool.borderColor",
                                    lightFallbackKey = "ColorPalette.Gray9",
                                    lightDefault = Color(0xFFC9CCD6),
                                    darkFallbackKey = "ColorPalette.Gray5",
                                    darkDefault = Color(0xFF4E5157),
                                )

                        /**
                         * Keyed on the theme name, so the lookup runs once per theme and again
                         * after a theme switch. When the key yields Dp.Unspecified, takeOrElse
                         * substitutes 6.dp.
                         */
                        val cornerSize
                            @Composable get() =
                                remember(JewelTheme.name) {
                                    retrieveIntAsDpOrUnspecified(
                                            "Timeline.Message.BotResponse.Tool.cornerSize"
                                        )
                                        .takeOrElse { 6.dp }
                                }

                        /**
                         * A theme value of 0.dp is kept as is, because takeOrElse replaces only
                         * Unspecified. The 1.dp default applies only when the key yields
                         * Unspecified.
                         */
                        val borderWidth
                            @Composable get() =
                                remember(JewelTheme.name) {
                                    retrieveIntAsDpOrUnspecified(
                                            "Timeline.Message.BotResponse.Tool.borderWidth"
                                        )
                                        .takeOrElse { 1.dp }
                                }

                        val diffPlus
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.Tool.diffPlus",
                                    lightFallbackKey = "ColorPalette.Green4",
                                    lightDefault = Color(0xFF208A3C),
                                    darkFallbackKey = "ColorPalette.Green8",
                                    darkDefault = Color(0xFF73BD79),
                                )

                        val diffMinus
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.Tool.diffMinus",
                                    lightFallbackKey = "ColorPalette.Red4",
                                    lightDefault = Color(0xFFDB3B4B),
                                    darkFallbackKey = "ColorPalette.Red8",
                                    darkDefault = Color(0xFFE37774),
                                )

                        val diffModified
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.Tool.diffModified",
                                    lightFallbackKey = "ColorPalette.Blue4",
                                    lightDefault = Color(0xFF3574F0),
                                    darkFallbackKey = "ColorPalette.Blue8",
                                    darkDefault = Color(0xFF548AF7),
                                )
                    }

                    object CodeChunk {
                        /**
                         * Without a theme value this gives 6.dp left and right and 4.dp top and
                         * bottom. It is remembered per theme name like the other sizes here.
                         */
                        val padding
                            @Composable get() =
                                remember(JewelTheme.name) {
                                    retrieveInsetsAsPaddingValues(
                                        key = "Timeline.Message.BotResponse.CodeChunk.padding",
                                        default = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                                    )
                                }

                        /**
                         * The theme key says cornerRadius although the property is cornerSize. The
                         * value is read as an arc and returned as a CornerSize, with 6.dp when the
                         * theme has none. Tool.cornerSize returns a plain Dp instead, so the two
                         * are not interchangeable.
                         */
                        val cornerSize
                            @Composable get() =
                                remember(JewelTheme.name) {
                                    retrieveArcAsCornerSizeOrDefault(
                                        key = "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                                        default = CornerSize(6.dp),
                                    )
                                }

                        val borderColor
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                                    lightFallbackKey = "ColorPalette.Gray9",
                                    lightDefault = Color(0xFFC9CCD6),
                                    darkFallbackKey = "ColorPalette.Gray5",
                                    darkDefault = Color(0xFF4E5157),
                                )

                        /**
                         * This matches Tool.borderWidth, with its own key and the same 1.dp
                         * default for Unspecified.
                         */
                        val borderWidth
                            @Composable get() =
                                remember(JewelTheme.name) {
                                    retrieveIntAsDpOrUnspecified(
                                            "Timeline.Message.BotResponse.CodeChunk.borderWidth"
                                        )
                                        .takeOrElse { 1.dp }
                                }

                        val backgroundColor
                            @Composable get() =
                                rememberColor(
                                    key = "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                                    lightFallbackKey = "ColorPalette.Gray14",
                                    lightDefault = Color(0xFFFFFFFF),
                                    darkFallbackKey = "ColorPalette.Gray1",
                                    darkDefault = Color(0xFF1E1F22),
                                )
                    }
                }
            }
        }
    }

    object Timeline2 {
        object History {
            object Message {
                object BotResponse {
                    object Text {
                        /**
                         * This reads the theme's normal text color directly instead of through a
                         * dedicated key, so no Studio bot specific theme entry can override it.
                         */
                        val normalforegroundColor
                            @Composable @ReadOnlyComposable get() =
                                JewelTheme.globalColors.text.normal
                    }
                }
            }
        }
    }
}
