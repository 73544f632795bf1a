package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Theme-backed sizes and colors for the bot UI. Most getters are composable because they read the
 * current theme, so call them only inside composition.
 */
object StudioBotComposeUi {
    object Onboarding {
        object Box {
            /**
             * Dark and light themes each get their own palette key and hardcoded default color.
             */
            @get:Composable
            val border: Color
                get() = rememberColor("Onboarding.Box.borderColor", darkFallbackKey = "ColorPalette.Blue8", darkDefault = Color(0xFF548AF7), lightFallbackKey = "ColorPalette.Blue4", lightDefault = Color(0xFF3574F0))

            @get:Composable
            val background: Color
                get() = rememberColor("Onboarding.Box.background", darkFallbackKey = "ColorPalette.Gray1", darkDefault = Color(0xFF1E1F22), lightFallbackKey = "ColorPalette.Gray14", lightDefault = Color(0xFFFFFFFF))

            @get:Composable
            val foreground: Color
                get() = rememberColor("Onboarding.Box.foreground", darkFallbackKey = "ColorPalette.Gray12", darkDefault = Color(0xFFDFE1E5), lightFallbackKey = "ColorPalette.Gray1", lightDefault = Color(0xFF000000))

            @get:Composable
            val borderWidth: Dp
                get() =
                    remember(JewelTheme.name) {
                        // Keyed on the theme name, so switching themes re-reads the value. Without
                        // the key, the first theme's width would be kept. A missing key yields
                        // Dp.Unspecified, which takeOrElse replaces with 1.dp.
                        retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
                    }

            @get:Composable
            val cornerSize: CornerSize
                get() =
                    remember(JewelTheme.name) {
                        // Uses a 4.dp radius when the theme gives no arc for this key.
                        retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
                    }

            @get:Composable
            val padding: PaddingValues
                get() =
                    remember(JewelTheme.name) {
                        // Uses 12.dp on all four sides when the theme defines no insets.
                        retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
                    }
        }
    }

    object Timeline {
        /**
         * A fixed value, not read from the theme, so it is the same in every theme.
         */
        val maxWidth = 1000.dp

        @get:Composable
        val historyQueryBoxGapHeight: Dp
            get() =
                remember(JewelTheme.name) {
                    // Same theme-keyed caching as the box border width. An unspecified value
                    // becomes 8.dp.
                    retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp }
                }

        @get:Composable
        val background: Color
            get() = rememberColor("Timeline.background", darkFallbackKey = "ColorPalette.Gray2", darkDefault = Color(0xFF2B2D30), lightFallbackKey = "ColorPalette.Gray12", lightDefault = Color(0xFFebecf0))

        object History {
            @get:Composable
            val messageGapHeight: Dp
                get() =
                    remember(JewelTheme.name) {
                        retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeOrElse { 8.dp }
                    }

            @get:Composable
            val chunkGapHeight: Dp
                get() =
                    remember(JewelTheme.name) {
                        retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeOrElse { 12.dp }
                    }

            @get:Composable
            val contentPadding: PaddingValues
                get() =
                    remember(JewelTheme.name) {
                        retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
                    }

            object TierBadge {
                /**
                 * Unlike the other colors, this passes no palette fallback key for either theme,
                 * leaving only plain white or black as defaults.
                 */
                val foreground @Composable get() = rememberColor("Timeline.TierBadge.foreground", darkFallbackKey = null, darkDefault = Color.White, lightFallbackKey = null, lightDefault = Color.Black)

                @Composable
                fun backgroundForFree(): Color = rememberColor("Timeline.TierBadge.Free.background", darkFallbackKey = "ColorPalette.Gray6", darkDefault = Color(0xFF5A5D63), lightFallbackKey = "ColorPalette.Gray8", lightDefault = Color(0xFFA8ADBD))

                @Composable
                fun backgroundForPaid(): Color = rememberColor("Timeline.TierBadge.Paid.background", darkFallbackKey = "ColorPalette.Blue6", darkDefault = Color(0xFF3574F0), lightFallbackKey = "ColorPalette.Blue8", lightDefault = Color(0xFF88ADF7))
            }
        }
    }
}
