/*
 * Supplies the chat UI with colours, sizes, corner radii and paddings read from the Swing
 * UIManager defaults of the current theme, and every value has a hard-coded fallback. Getters are
 * grouped into nested objects by screen area and must be read during composition, except the few
 * plain constants and test functions. Colours go through rememberColor, which picks the dark or
 * light fallback pair and passes it to retrieveColor. That function tries the theme key, then a
 * palette fallback key, then a fixed colour. Size and padding getters run Jewel bridge lookups
 * inside remember keyed on JewelTheme.name, so a theme switch recomputes them and an ordinary
 * recomposition reuses the cached value.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import javax.swing.UIManager
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

// Theme-aware colours, dimensions, corner sizes and padding for the rounded-corner box
// and the status indicators, resolved from the current theme with fixed fallbacks.
/**
 * Theme-backed sizes and colors for the bot UI. Most getters are composable because they read the
 * current theme, so call them only inside composition.
 *
 * Theme-aware sizes, paddings, corner radii and background colours of the timeline.
 * Values are re-read from the current theme whenever its name changes.
 *
 * Sizes are remembered under JewelTheme.name, so a theme change recomputes them. Colors go through
 * rememberColor, and the ReadOnlyComposable getters read theme colors directly on every call.
 *
 * Studio Bot Compose UI's side namespace
 *
 * Helper class retrieving values for Studio Bot UI from the user/Studio theme.
 *
 * Uses the hardcoded values as a fallback if Studio Bot-specific theme overrides aren't present,
 * and aims to do the minimum amount of work retrieving theme values.
 *
 * Theme-derived sizes and colors for the chat UI. Each value is read from the theme by key and
 * falls back to a hardcoded default.
 */
internal object StudioBotComposeUi {
  /**
   * Status colours pass their arguments by position, so the order must match rememberColor's
   * signature: theme key, dark fallback key, dark default, light fallback key, light default.
   * Swapping the two pairs would show light-theme values in a dark theme without any compile
   * error, because all five types line up.
   */
  object Status {
    val success: Color
      /**
       * Both variants name ColorPalette.Green6 as the fallback key, so when the theme defines it,
       * dark and light resolve to the same colour and only the hard-coded defaults differ.
       * Color(Int) here and Color(Long) elsewhere both read the literal as 0xAARRGGBB, so the
       * toInt() call does not change the result.
       */
      @Composable get() = rememberColor("Status.success.backgroundColor", "ColorPalette.Green6", Color(0xFF57965C.toInt()), "ColorPalette.Green6", Color(0xFF55A76A.toInt()))

    val error: Color
      @Composable get() = rememberColor("Status.error.backgroundColor", "ColorPalette.Red7", Color(0xFFDB5C5C.toInt()), "ColorPalette.Red5", Color(0xFFE55765.toInt()))

    val warning: Color
      @Composable get() = rememberColor("Status.warning.backgroundColor", "ColorPalette.Yellow7", Color(0xFFF2C55C.toInt()), "ColorPalette.Yellow4", Color(0xFFFFAF0F.toInt()))
    val warningStroke: Color
      /**
       * Stroke colour for the warning status, kept under its own theme key
       * Status.warning.strokeColor so the outline can be themed apart from the background above.
       */
      @Composable get() = rememberColor("Status.warning.strokeColor", "ColorPalette.Yellow6", Color(0xFFD6AE58.toInt()), "ColorPalette.Yellow2", Color(0xFFC27D04.toInt()))

    val strongWarning: Color
      @Composable get() = rememberColor("Status.strongWarning.backgroundColor", "ColorPalette.Orange5", Color(0xFFC27A53.toInt()), "ColorPalette.Orange4", Color(0xFFE56D17.toInt()))

    val info: Color
      @Composable get() = rememberColor("Status.info.backgroundColor", "ColorPalette.Blue8", Color(0xFF548AF7.toInt()), "ColorPalette.Blue4", Color(0xFF3574F0.toInt()))

    val neutral: Color
      @Composable get() = rememberColor("Status.neutral.backgroundColor", "ColorPalette.Gray11", Color(0xFFCED0D6.toInt()), "ColorPalette.Gray6", Color(0xFF6C707E.toInt()))

    val disabled: Color
      @Composable get() = rememberColor("Status.disabled.backgroundColor", "ColorPalette.Gray7", Color(0xFF6F737A.toInt()), "ColorPalette.Gray8", Color(0xFFA8ADBD.toInt()))
  }

  /**
   * Border width, corner and padding are cached per call site in remember keyed on the theme name,
   * while the three colours are cached in rememberColor keyed on the theme instance. A theme
   * change that keeps the name therefore refreshes the colours but not the sizes.
   */
  object RoundedCornerBox {
    val borderWidth: Dp
      /**
       * retrieveIntAsDpOrUnspecified yields Dp.Unspecified, whose value is NaN, when
       * RoundedCornerBox.borderWidth is absent. The NaN check swaps that for 1.dp, which is the
       * same result takeOrElse gives in the other getters.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth").let { if (it.value.isNaN()) 1.dp else it } }
    val cornerSize: CornerSize
      /**
       * Falls back to CornerSize(4.dp) when the theme holds no arc under
       * RoundedCornerBox.cornerRadius.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("RoundedCornerBox.cornerRadius", CornerSize(4.dp)) }
    val padding: PaddingValues
      /**
       * Theme insets become PaddingValues; with no entry, all four sides get 8.dp.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp)) }

    val border: Color
      @Composable get() = rememberColor("RoundedCornerBox.borderColor", "ColorPalette.Blue3", Color(0xFF35538F.toInt()), "ColorPalette.Blue10", Color(0xFFC2D6FC.toInt()))
    val background: Color
      @Composable get() = rememberColor("RoundedCornerBox.background", "ColorPalette.Blue1", Color(0xFF25324D.toInt()), "ColorPalette.Blue13", Color(0xFFF5F8FE.toInt()))
    val foreground: Color
      @Composable get() = rememberColor("RoundedCornerBox.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5.toInt()), "ColorPalette.Gray1", Color(0xFF000000.toInt()))
  }

  object Onboarding {
    object Box {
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
            // takeOrElse keeps a specified theme width and runs the lambda only for
            // Dp.Unspecified, so a missing Onboarding.Box.borderWidth gives 1.dp.
            retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
          }

      @get:Composable
      val cornerSize: CornerSize
        get() =
          remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
          }

      @get:Composable
      val padding: PaddingValues
        get() =
          remember(JewelTheme.name) {
            // The onboarding box defaults to 12.dp on every side, where RoundedCornerBox defaults
            // to 8.dp.
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
          }
    }
  }

  // Default Studio bot UI values.
  object Container {
    /**
     * Named arguments let this call list the light pair first. They still bind to lightFallbackKey
     * and lightDefault, and the property type is inferred as Color from rememberColor.
     */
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
     * Both variants share the fallback key and default, so the result is the same in dark and
     * light themes. It is TopBar.clearButton if the theme defines it, otherwise
     * Button.highlightedContent, otherwise Color.White.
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
    /**
     * Same shape as the button text colour: TopBar.clearButtonBackground, then
     * Button.highlightedBackground, then Color.Blue, with no difference between variants.
     */
    val clearButtonBackground: Color
      @Composable get() =
        rememberColor(
          key = "TopBar.clearButtonBackground",
          lightFallbackKey = "Button.highlightedBackground",
          lightDefault = Color.Blue,
          darkFallbackKey = "Button.highlightedBackground",
          darkDefault = Color.Blue,
        )
    /**
     * The border resolves through the same chain with Button.highlightedBorder as its fallback
     * key. With neither key defined it equals the background default, Color.Blue.
     */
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
     * A ReadOnlyComposable getter reads JewelTheme.globalColors on every call and has no remember,
     * theme key or fallback. It therefore follows the active theme directly and never holds a
     * cached value.
     */
    val title
      @Composable @ReadOnlyComposable get() =
        JewelTheme.globalColors.panelBackground
  }

  /** UI elements related to the Timeline element of the query view */
  object Timeline {
    /**
     * Fixed constant, not looked up in the theme, so it can be read outside composition.
     */
    val maxWidth = 1000.dp

    @get:Composable
    val historyQueryBoxGapHeight: Dp
      get() =
        remember(JewelTheme.name) {
          // Timeline.historyQueryBoxGapHeight from the theme, or 8.dp when the lookup is
          // unspecified.
          retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp }
        }

    /**
     * Like every rememberColor caller, this keeps one cached colour per call site and resolves it
     * again only when JewelTheme.instanceUuid changes.
     */
    @get:Composable
    val background: Color
      get() = rememberColor("Timeline.background", darkFallbackKey = "ColorPalette.Gray2", darkDefault = Color(0xFF2B2D30), lightFallbackKey = "ColorPalette.Gray12", lightDefault = Color(0xFFebecf0))

    object History {
      @get:Composable
      val messageGapHeight: Dp
        get() =
          remember(JewelTheme.name) {
            // Reads the key Timeline.messageGap and falls back to 8.dp. The chunk gap below reads
            // Timeline.chunkGap and falls back to 12.dp.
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
            // Padding for the history list: the insets under Timeline.History.padding, otherwise
            // 8.dp on every side.
            retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
          }

      object TierBadge {
        /**
         * Both fallback keys are null, so retrieveColor skips the palette step. The result is
         * Timeline.TierBadge.foreground when the theme defines it, otherwise Color.White in dark
         * themes and Color.Black in light ones.
         */
        val foreground @Composable get() = rememberColor("Timeline.TierBadge.foreground", darkFallbackKey = null, darkDefault = Color.White, lightFallbackKey = null, lightDefault = Color.Black)

        /**
         * Declared as composable functions instead of properties. Each call site still gets its
         * own remembered slot inside rememberColor, so two badges in one composition resolve the
         * colour separately.
         */
        @Composable
        fun backgroundForFree(): Color = rememberColor("Timeline.TierBadge.Free.background", darkFallbackKey = "ColorPalette.Gray6", darkDefault = Color(0xFF5A5D63), lightFallbackKey = "ColorPalette.Gray8", lightDefault = Color(0xFFA8ADBD))

        /**
         * The Paid badge uses its own theme key and Blue palette fallbacks. When none of them
         * resolves, the dark default applies in dark themes and the light default otherwise.
         */
        @Composable
        fun backgroundForPaid(): Color = rememberColor("Timeline.TierBadge.Paid.background", darkFallbackKey = "ColorPalette.Blue6", darkDefault = Color(0xFF3574F0), lightFallbackKey = "ColorPalette.Blue8", lightDefault = Color(0xFF88ADF7))
      }

      object Message {
        /**
         * Asymmetric default, used only when the theme has no
         * Timeline.Message.BotResponse.columnInsets entry: start 12.dp and 8.dp on the other three
         * sides.
         */
        public val columnPadding: PaddingValues
          @Composable
          get() =
            remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues(
                key = "Timeline.Message.BotResponse.columnInsets",
                defaultValue = PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              )
            }

        public object BotResponse {
          public val background: Color
            @Composable
            get() =
              rememberColor(
                key = "Timeline.Message.BotResponse.background",
                darkFallbackKey = "ColorPalette.Gray1",
                darkDefault = Color(0xFF1E1F22),
                lightFallbackKey = "ColorPalette.Gray14",
                lightDefault = Color(0xFFFFFFFF),
              )

          /**
           * Bot response corners default to CornerSize(20.dp), which is much rounder than the 4.dp
           * of the box and query bar corners.
           */
          public val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.Message.BotResponse.cornerRadius",
                  defaultValue = CornerSize(20.dp),
                )
              }

          /**
           * Default insets are 8.dp on start, top and end and 14.dp on the bottom.
           */
          public val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.insets",
                  defaultValue = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                )
              }

          /**
           * Citations and FileUsage below use the same fallback keys and defaults for their
           * background, and both default to an 8.dp corner. Without theme entries for their own
           * keys, the two panels look the same.
           */
          public object Citations {
            public val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.Citations.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA),
                )

            public val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.Citations.cornerRadius",
                    defaultValue = CornerSize(8.dp),
                  )
                }

            /**
             * Inner padding of the citations panel, 8.dp on every side unless
             * Timeline.Message.BotResponse.Citations.insets is set.
             */
            public val innerPadding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.Citations.insets",
                    defaultValue = PaddingValues(8.dp),
                  )
                }
          }

          /**
           * Unlike Citations, this object defines no padding getter; it only supplies a background
           * and a corner radius.
           */
          public object FileUsage {
            public val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.FileUsage.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA),
                )

            public val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                    defaultValue = CornerSize(8.dp),
                  )
                }
          }

          object Tool {
            /**
             * Named arguments list the light pair first. In light themes the chain is the theme
             * key, then ColorPalette.Gray6, then the light default; in dark themes
             * ColorPalette.Gray9 takes the place of Gray6.
             */
            val foregroundColor
              @Composable get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.Tool.foregroundColor",
                  lightFallbackKey = "ColorPalette.Gray6",
                  lightDefault = Color(0xFF6C707E),
                  darkFallbackKey = "ColorPalette.Gray9",
                  darkDefault = Color(0xFF9DA0A8),
                )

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
             * Returns a plain Dp read with retrieveIntAsDpOrUnspecified, not a CornerSize from an
             * arc key as CodeChunk.cornerSize does. A missing
             * Timeline.Message.BotResponse.Tool.cornerSize gives 6.dp.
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
             * Tool border width: the theme value or 1.dp.
             */
            val borderWidth
              @Composable get() =
                remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified(
                      "Timeline.Message.BotResponse.Tool.borderWidth"
                    )
                    .takeOrElse { 1.dp }
                }

            /**
             * Added, removed and modified diff colours resolve through the usual chain, and each
             * is cached per call site until the theme instance changes.
             */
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
             * PaddingValues(horizontal = 6.dp, vertical = 4.dp) sets start and end to 6.dp and top
             * and bottom to 4.dp.
             */
            val padding
              @Composable get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.CodeChunk.padding",
                    defaultValue = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                  )
                }

            /**
             * Unlike Tool.cornerSize, this reads an arc key and returns a CornerSize, defaulting
             * to 6.dp.
             */
            val cornerSize
              @Composable get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                    defaultValue = CornerSize(6.dp),
                  )
                }

            /**
             * These fallbacks are the same as Tool.borderColor's, so code chunk and tool borders
             * match unless the theme sets either key.
             */
            val borderColor
              @Composable get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  lightFallbackKey = "ColorPalette.Gray9",
                  lightDefault = Color(0xFFC9CCD6),
                  darkFallbackKey = "ColorPalette.Gray5",
                  darkDefault = Color(0xFF4E5157),
                )

            val borderWidth
              @Composable get() =
                remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified(
                      "Timeline.Message.BotResponse.CodeChunk.borderWidth"
                    )
                    .takeOrElse { 1.dp }
                }

            /**
             * These fallbacks are the same as BotResponse.background's (Gray1 or Gray14 with the
             * same defaults), so a code chunk blends into the response background when neither key
             * is themed.
             */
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

        // An unspecified (NaN) theme value falls back to the default size.
        public val avatarSize: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              val retrieved = retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize")
              // The check replaces only NaN; any specified value, including 0.dp, passes through
              // unchanged.
              if (retrieved.value.isNaN()) 32.dp else retrieved
            }

        public val chunksGapHeight: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              val retrieved = retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap")
              // Reads Timeline.Message.chunksGap, a different key from the Timeline.chunkGap used
              // by History.chunkGapHeight, although both default to 12.dp.
              if (retrieved.value.isNaN()) 12.dp else retrieved
            }

        object UserQuestion {
          object FloatingActionBar {
            val padding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.UserQuery.FloatingActionBar.insets",
                    PaddingValues(2.dp),
                  )
                }

            /**
             * Arguments by position: the dark pair (Gray5 and its default) comes before the light
             * pair (Gray9 and its default).
             */
            val borderColor: Color
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.UserQuery.FloatingActionBar.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )

            val borderWidth: Dp
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // Reads Timeline.Message.UserQuery.borderWidth, so this border width follows
                  // that theme entry and is 1.dp without it.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.UserQuery.borderWidth")
                    .takeOrElse { 1.dp }
                }
          }

          val background: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.UserQuery.background",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          /**
           * In light themes the hovered fallback key and default equal those of background.
           * Without theme overrides the two colours therefore match in light themes, while dark
           * themes fall back to a different palette key.
           */
          val hoveredBackground: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.UserQuery.hovered.background",
                "ColorPalette.Gray3",
                Color(0xFF393B40),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                // User query bubbles default to a 20.dp corner, the same as bot responses.
                retrieveArcAsCornerSizeOrDefault("Timeline.Message.UserQuery.cornerRadius", CornerSize(20.dp))
              }

          val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                )
              }

          /**
           * Only start is given in the default, so top, end and bottom are 0.dp.
           */
          val editColumnPadding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.edit.columnInsets",
                  PaddingValues(start = 8.dp),
                )
              }

          /**
           * Reads QueryBar.pillColor, the same key as QueryBox.chipColor, so one theme entry sets
           * both. Their palette fallbacks differ, so the two colours diverge when the key is
           * missing.
           */
          val chipColor: Color
            @Composable
            get() =
              rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray6",
                Color(0xFF5A5D63),
                "ColorPalette.Gray10",
                Color(0xFFD3D5DB),
              )
        }
      }
    }

    /** UI elements related to the "Empty State" */
    object EmptyState {
      /**
       * This getter has no remember and no fallback. The lookup runs on every call, and a missing
       * Timeline.EmptyState.iconSize reaches the caller as Dp.Unspecified.
       */
      val iconSize: Dp
        @Composable get() = retrieveIntAsDpOrUnspecified("Timeline.EmptyState.iconSize")

      object FirstRun {
        object Border {
          /**
           * In light themes Default and Hovered share the Gray12 fallback and default, so they
           * only differ there if the theme sets one of their keys.
           */
          val Default: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.EmptyState.FirstRun.Border.default",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val Hovered: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.EmptyState.FirstRun.Border.hovered",
                "ColorPalette.Gray5",
                Color(0xFF51545F),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )
        }
      }

      // Styles for the sample chat queries shown in the timeline's empty state; values are
      // looked up from the current theme and recomputed when the theme changes.
      object SampleChatQuery {

        /**
         * JewelTheme.name.let { remember(it) } behaves like remember(JewelTheme.name): the name is
         * read during composition and used as the cache key.
         */
        val samplesGapHeight: Dp
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
                .takeOrElse { 8.dp }
            }
          }

        val cornerSize: CornerSize
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              // Sample chat query chips take their corner, border width and padding from the
              // Timeline.LinkLabel keys, not from keys under EmptyState.
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.LinkLabel.cornerRadius",
                CornerSize(4.dp),
              )
            }
          }

        val borderWidth: Dp
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth")
                .takeOrElse { 1.dp }
            }
          }

        val padding: PaddingValues
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              // Default chip padding is 12.dp start and end and 8.dp top and bottom.
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.insets",
                PaddingValues(
                  horizontal = 12.dp,
                  vertical = 8.dp,
                ),
              )
            }
          }

        /**
         * Returns a State holding one colour chosen by priority: pressed, then hovered, then
         * normal. The keys are the button state and the theme name, so any change to either
         * creates a new State with a freshly resolved colour. The State is never written after it
         * is created. isDark is read when the block runs and selects which fallback key and colour
         * are used.
         */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              when {
                // Pressed is tested first because a state can report pressed and hovered at once;
                // in that case the pressed background wins. Reversing the branches would show the
                // hovered colour while the mouse is held down.
                state.isPressed -> retrieveColor(
                  "Timeline.LinkLabel.backgroundPressed",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10",
                  fallbackColor = if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB),
                )

                state.isHovered -> retrieveColor(
                  "Timeline.LinkLabel.backgroundHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11",
                  fallbackColor = if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5),
                )

                else -> retrieveColor(
                  "Timeline.LinkLabel.backgroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12",
                  fallbackColor = if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0),
                )
              }
            )
          }
        }

        /**
         * Only the enabled flag affects the text colour. A disabled state gets foregroundDisabled
         * whatever its hover or press flags, and every enabled state, pressed or not, gets
         * foregroundNormal.
         */
        @Composable
        fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              when {
                // The palette fallback key is ColorPalette.Gray8 in both variants; only the
                // hard-coded colour depends on isDark.
                !state.isEnabled -> retrieveColor(
                  "Timeline.LinkLabel.foregroundDisabled",
                  fallbackKey = "ColorPalette.Gray8",
                  fallbackColor = if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD),
                )

                else -> retrieveColor(
                  "Timeline.LinkLabel.foregroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                  fallbackColor = if (isDark) Color(0xFFDFE1E5) else Color.Black,
                )
              }
            )
          }
        }

        /**
         * Pressed and hovered share one border colour, so the result is one of two keys. The
         * enabled flag is not consulted.
         */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              if (state.isPressed || state.isHovered) {
                retrieveColor(
                  "Timeline.LinkLabel.borderHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8",
                  fallbackColor = if (isDark) Color(0xFF5A5D63) else Color(0xFFA8ADBD),
                )
              }
              else {
                retrieveColor(
                  "Timeline.LinkLabel.borderNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9",
                  fallbackColor = if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6),
                )
              }
            )
          }
        }
      }

      /**
       * Agent-mode sample queries use the AgentMode sub-keys of Timeline.LinkLabel and fall back
       * to Purple palette keys, except when disabled, where they fall back to Gray.
       */
      public object SampleAgentQuery {

        /**
         * Four-way priority: disabled, then pressed, then hovered, then normal, so a disabled
         * state that is also hovered resolves to backgroundDisabled. The third argument is passed
         * by position after named ones, which Kotlin accepts because it sits in the fallbackColor
         * slot.
         */
        @Composable
        public fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
            remember(state, JewelTheme.name) {
              mutableStateOf(
                  if (!state.isEnabled) {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                      fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                      Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                    )
                  } else if (state.isPressed) {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundPressed",
                      fallbackKey = if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                      Color(if (isDark) 0xFF433358.toInt() else 0xFFEFE5FF.toInt()),
                    )
                  } else if (state.isHovered) {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundHovered",
                      fallbackKey = if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                      Color(if (isDark) 0xFF3B3147.toInt() else 0xFFF5EDFF.toInt()),
                    )
                  } else {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundNormal",
                      fallbackKey = if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                      Color(if (isDark) 0xFF2F2936.toInt() else 0xFFFAF5FF.toInt()),
                    )
                  }
                )
            }

        /**
         * The border ignores the enabled flag: pressed or hovered uses borderHovered, and every
         * other state uses borderNormal. The palette direction is the reverse of the background:
         * dark themes fall back to Purple8 or Purple9 and light themes to Purple3 or Purple4.
         */
        @Composable
        public fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
            remember(state, JewelTheme.name) {
              mutableStateOf(
                if (state.isPressed || state.isHovered)
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderHovered",
                    fallbackKey = if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                    Color(if (isDark) 0xFFB589EC.toInt() else 0xFF7444D4.toInt()),
                  )
                else
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderNormal",
                    fallbackKey = if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                    Color(if (isDark) 0xFFA571E6.toInt() else 0xFF834DF0.toInt()),
                  )
              )
            }

        /**
         * Agent chips default to a 6.dp corner, where chat sample chips use 4.dp.
         */
        @get:Composable
        public val cornerSize: CornerSize
          get() =
            remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.LinkLabel.AgentMode.cornerRadius",
                CornerSize(6.dp),
              )
            }

        @get:Composable
        public val borderWidth: Dp
          get() =
            remember(JewelTheme.name) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth").takeOrElse {
                1.dp
              }
            }

        @get:Composable
        public val padding: PaddingValues
          get() =
            remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.AgentMode.insets",
                PaddingValues(horizontal = 12.dp, vertical = 8.dp),
              )
            }
      }
    }

    /** UI elements related to the "Text Input" */
    public object UserInputArea {

      /**
       * QueryBox.background, borderColor and borderWidth delegate to these getters, so the lookups
       * of QueryBar.background, QueryBar.borderColor and QueryBar.borderWidth are defined only
       * here.
       */
      @get:Composable
      public val background: Color
        get() =
          rememberColor(
            key = "QueryBar.background",
            darkFallbackKey = "ColorPalette.Gray1",
            darkDefault = Color(0xFF1E1F22.toInt()),
            lightFallbackKey = "ColorPalette.Gray14",
            lightDefault = Color(0xFFFFFFFF.toInt()),
          )

      @get:Composable
      public val borderColor: Color
        get() =
          rememberColor(
            key = "QueryBar.borderColor",
            darkFallbackKey = "ColorPalette.Gray3",
            darkDefault = Color(0xFF393B40.toInt()),
            lightFallbackKey = "ColorPalette.Gray11",
            lightDefault = Color(0xFFDFE1E5.toInt()),
          )

      @get:Composable
      public val borderWidth: Dp
        get() =
          remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp }
          }
    }

    /** UI elements related to the "Text Input" */
    public object QueryBox {

      /**
       * Caches the result of minTextAreaHeight() per theme name. The function itself is not
       * composable and reads UIManager afresh on every call, so it can be called outside
       * composition.
       */
      @get:Composable
      public val minTextAreaHeight: Dp
        get() = remember(JewelTheme.name) { minTextAreaHeight() }

      @VisibleForTesting
      public fun minTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      @get:Composable
      public val padding: PaddingValues
        get() {
          // Default query bar padding has no top inset: 12.dp start and end, 0.dp top and 6.dp
          // bottom.
          return remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              "QueryBar.insets",
              PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
            )
          }
        }

      val maxTextAreaHeight: Dp
        @Composable
        get() {
          // Reading the theme name into a local before remember is the same as passing
          // JewelTheme.name straight in.
          val name = JewelTheme.name
          return remember(name) { maxTextAreaHeight() }
        }

      /**
       * Falls back to 200.dp. It is read independently of minTextAreaHeight's 50.dp, so a theme
       * can set either height without the other.
       */
      @VisibleForTesting
      fun maxTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      val borderWidth: Dp
        /**
         * Delegates to UserInputArea, so both objects always report the same width for the same
         * theme.
         */
        @Composable
        get() = UserInputArea.borderWidth

      val textToolbarGapHeight: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // Gap between the text and the toolbar: QueryBar.textToolbarGapHeight or 4.dp.
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp }
          }
        }

      val cornerSize: CornerSize
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // The query bar corner defaults to CornerSize(4.dp) when QueryBar.cornerRadius has no
            // arc.
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }

      val background: Color
        @Composable get() = UserInputArea.background

      val borderColor: Color
        @Composable get() = UserInputArea.borderColor

      val chipColor: Color
        @Composable
        get() {
          // The same QueryBar.pillColor key as UserQuestion.chipColor, but with Gray4 and Gray11
          // fallbacks instead of Gray6 and Gray10.
          return rememberColor(
            key = "QueryBar.pillColor",
            darkFallbackKey = "ColorPalette.Gray4",
            darkDefault = Color(0xFF43454A),
            lightFallbackKey = "ColorPalette.Gray11",
            lightDefault = Color(0xFFDFE1E5),
          )
        }

      val chipColorHover: Color
        @Composable
        get() {
          // Hover and pressed chip colours move one palette step per state in each variant: dark
          // themes go Gray4, Gray3, Gray2 and light themes go Gray11, Gray10, Gray9.
          return rememberColor(
            key = "QueryBar.pillColor.hovered",
            darkFallbackKey = "ColorPalette.Gray3",
            darkDefault = Color(0xFF393B40),
            lightFallbackKey = "ColorPalette.Gray10",
            lightDefault = Color(0xFFD3D5DB),
          )
        }

      val chipColorPressed: Color
        @Composable
        get() {
          return rememberColor(
            key = "QueryBar.pillColor.pressed",
            darkFallbackKey = "ColorPalette.Gray2",
            darkDefault = Color(0xFF2B2D30),
            lightFallbackKey = "ColorPalette.Gray9",
            lightDefault = Color(0xFFC9CCD6),
          )
        }

      val completionPopupMaxWidth: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // Three-step chain: QueryBar.CompletionPopup.maxWidth if set, otherwise
            // QueryBar.CompletionPopup.width, otherwise 750.dp. A theme that defines only the
            // width key gets that width as the maximum, because the first lookup is unspecified
            // and the second is not.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
              .takeOrElse { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width") }
              .takeOrElse { 750.dp }
          }
        }

      val completionPopupMinWidth: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // Minimum popup width: the theme value or 250.dp. No check here relates it to the
            // 750.dp maximum.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth")
              .takeOrElse { 250.dp }
          }
        }

      val completionPopupMaxHeight: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // Maximum popup height: the theme value or 400.dp.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxHeight")
              .takeOrElse { 400.dp }
          }
        }

      /** Padding for the first and last lines of a multi-line query box. */
      val multilineLinePadding: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            retrieveIntAsDpOrUnspecified("QueryBar.multilineLinePadding").takeOrElse { 4.dp }
          }
        }

      /** Vertical padding for Compose-based inline chips. */
      val inlineChipVerticalPadding: Dp
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.verticalPadding").takeOrElse { 1.dp }
          }
        }

      /** Horizontal padding for Compose-based inline chips. */
      val inlineChipHorizontalPadding: Dp
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.horizontalPadding").takeOrElse { 4.dp }
          }
        }

      /** Icon size for Compose-based inline chips, scaled with the density font scale. */
      val inlineChipIconSize: Dp
        @Composable get() {
          // fontScale is read outside remember and used as a second key, so changing the font
          // scale recomputes the size even when the theme is unchanged. With the 16.dp default and
          // a fontScale of 1.5, the icon is 24.dp.
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name
          return remember(theme, fontScale) {
            val base = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize").takeOrElse { 16.dp }
            base * fontScale
          }
        }

      /** Gap between inline chip elements, scaled with font scale. */
      val inlineChipElementSpacing: Dp
        @Composable get() {
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name
          return remember(theme, fontScale) {
            // Scaled the same way as the icon: the 4.dp default at a fontScale of 1.25 gives 5.dp.
            val base = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing").takeOrElse { 4.dp }
            base * fontScale
          }
        }

      /** Background color of the drop overlay. */
      val dropOverlayBackgroundColor: Color
        /**
         * Arguments by position: the dark pair (Blue1 and its default) comes first, then the light
         * pair (Blue12 and its default).
         */
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.backgroundColor",
          "ColorPalette.Blue1",
          Color(0xFF25324D.toInt()),
          "ColorPalette.Blue12",
          Color(0xFFEDF3FF.toInt()),
        )

      /** Border color of the drop overlay. */
      val dropOverlayBorderColor: Color
        /**
         * Both variants fall back to the palette key ColorPalette.Blue5, so when it is defined
         * they match; only the hard-coded defaults differ.
         */
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.borderColor",
          "ColorPalette.Blue5",
          Color(0xFF366ACE.toInt()),
          "ColorPalette.Blue5",
          Color(0xFF4682FA.toInt()),
        )

      /** Foreground color of the drop overlay. */
      val dropOverlayForegroundColor: Color
        /**
         * The light fallback is the same key and default as the light border above, so in light
         * themes without overrides the text and border colours are equal.
         */
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.foregroundColor",
          "ColorPalette.Blue8",
          Color(0xFF548AF7.toInt()),
          "ColorPalette.Blue5",
          Color(0xFF4682FA.toInt()),
        )

      object StopButton {
        /** Background color for stop button in normal state. */
        val background: Color
          // Stop button keys live under Timeline.StopButton, although the object sits inside
          // QueryBox.
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.backgroundNormal",
            darkFallbackKey = "ColorPalette.Red2",
            darkDefault = Color(0xFF472B2B.toInt()),
            lightFallbackKey = "ColorPalette.Red10",
            lightDefault = Color(0xFFFFEBEC.toInt()),
          )

        /** Background color for stop button in hovered state. */
        val backgroundHovered: Color
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.backgroundHovered",
            darkFallbackKey = "ColorPalette.Red3",
            darkDefault = Color(0xFF5E3838.toInt()),
            lightFallbackKey = "ColorPalette.Red9",
            lightDefault = Color(0xFFFAD4D8.toInt()),
          )

        /** Border color for stop button. */
        val border: Color
          // The border uses the same fallback keys and defaults as the normal background. Without
          // theme entries for these keys, the border therefore matches the background.
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.border",
            darkFallbackKey = "ColorPalette.Red2",
            darkDefault = Color(0xFF472B2B.toInt()),
            lightFallbackKey = "ColorPalette.Red10",
            lightDefault = Color(0xFFFFEBEC.toInt()),
          )
      }

      object ModelPicker {
        /** Color for the model picker notification dot. */
        val notificationDot: Color
          /**
           * The notification dot falls back to ColorPalette.Blue9 in dark themes and
           * ColorPalette.Blue4 in light ones.
           */
          @Composable get() = rememberColor(
            key = "QueryBar.ModelPicker.notificationDot",
            darkFallbackKey = "ColorPalette.Blue9",
            darkDefault = Color(0xFF589DF6),
            lightFallbackKey = "ColorPalette.Blue4",
            lightDefault = Color(0xFF3574F0),
          )
      }
    }

    object ExperimentalNotice {

      /**
       * Padding for the notice, taken from the theme insets with a fallback of
       * 12dp start/end, 0dp top and 8dp bottom.
       */
      val padding: PaddingValues
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              key = "ExperimentalNotice.insets",
              defaultValue = PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
          }
        }
    }

    object FreeTierPrivacyPolicyBanner {
      // Looked up again whenever the theme changes.
      val padding
        /**
         * Only horizontal is given in the default, so top and bottom are 0.dp and start and end
         * are 12.dp.
         */
        @Composable get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(
            "FreeTierPrivacyPolicyBanner.insets",
            PaddingValues(horizontal = 12.dp),
          )
        }
    }

    /** Keys for the thinker card. */
    object Thinker {
      /** Space around the rounded card. */
      val outerPadding
        @Composable get() = remember(JewelTheme.name) {
          // Default outer padding is 20.dp start and end with no vertical space.
          retrieveInsetsAsPaddingValues(
            "Timeline.Thinker.outerPadding",
            PaddingValues(horizontal = 20.dp)
          )
        }
      val innerPadding
        @Composable get() = remember(JewelTheme.name) {
          // Default inner padding is 8.dp start and 6.dp on the other three sides.
          retrieveInsetsAsPaddingValues(
            "Timeline.Thinker.innerPadding",
            PaddingValues(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
          )
        }
      val background
        /**
         * The same fallback keys and defaults as BotResponse.background, so the thinker card
         * matches a bot response unless either key is themed.
         */
        @Composable get() = rememberColor(
          key = "Timeline.Thinker.background",
          darkFallbackKey = "ColorPalette.Gray1",
          darkDefault = Color(0xFF1E1F22.toInt()),
          lightFallbackKey = "ColorPalette.Gray14",
          lightDefault = Color(0xFFFFFFFF.toInt()),
        )
      val cornerRadius
        /**
         * This getter uses retrieveIntAsDp with 8.dp as its default and returns a Dp, not a
         * CornerSize.
         */
        @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDp("Timeline.Thinker.cornerRadius", 8.dp)
        }
    }

    /** Colours for the floating scroll toolbar. */
    object FloatingScrollToolbar {
      val border
        /**
         * The fallback keys and defaults are the same as RoundedCornerBox.border's, and the
         * background below copies RoundedCornerBox.background's, so the toolbar matches that box
         * when the ScrollButton keys are absent.
         */
        @Composable get() = rememberColor(
          key = "ScrollButton.borderColor",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F.toInt()),
          lightFallbackKey = "ColorPalette.Blue10",
          lightDefault = Color(0xFFC2D6FC.toInt()),
        )
      val background
        @Composable get() = rememberColor(
          key = "ScrollButton.background",
          darkFallbackKey = "ColorPalette.Blue1",
          darkDefault = Color(0xFF25324D.toInt()),
          lightFallbackKey = "ColorPalette.Blue13",
          lightDefault = Color(0xFFF5F8FE.toInt()),
        )
      val pressedBackground
        @Composable get() = rememberColor(
          key = "ScrollButton.pressedBackground",
          darkFallbackKey = "ColorPalette.Blue2",
          darkDefault = Color(0xFF2E436E.toInt()),
          lightFallbackKey = "ColorPalette.Blue12",
          lightDefault = Color(0xFFEDF3FF.toInt()),
        )
      /**
       * In dark themes the hovered background falls back to the same key and default as border, so
       * without overrides a hovered button fills with its border colour.
       */
      val hoveredBackground
        @Composable get() = rememberColor(
          key = "ScrollButton.hoveredBackground",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F.toInt()),
          lightFallbackKey = "ColorPalette.Blue11",
          lightDefault = Color(0xFFD4E2FF.toInt()),
        )
    }
  }

  object Timeline2 {
    object History {
      object Message {
        object BotResponse {
          object Text {
            /**
             * Read through a ReadOnlyComposable getter straight from JewelTheme.globalColors, with
             * no remember and no theme-key lookup.
             */
            val normalforegroundColor
              @Composable @ReadOnlyComposable get() =
                JewelTheme.globalColors.text.normal
          }
        }
      }
    }
  }

  /** Colours for the advertiser dialog. */
  object AdvertiserDialog {
    val background
      /**
       * Dialog background: the dark fallback is Gray2 and the light fallback Gray14, each with its
       * own default.
       */
      @Composable get() = rememberColor(
        key = "AdvertiserDialog.background",
        darkFallbackKey = "ColorPalette.Gray2",
        darkDefault = Color(0xFF2B2D30.toInt()),
        lightFallbackKey = "ColorPalette.Gray14",
        lightDefault = Color(0xFFFFFFFF.toInt()),
      )
    val imageBorder
      /**
       * Image border: AdvertiserDialog.imageBorder, then Gray3 or Gray12, then the matching
       * default.
       */
      @Composable get() = rememberColor(
        key = "AdvertiserDialog.imageBorder",
        darkFallbackKey = "ColorPalette.Gray3",
        darkDefault = Color(0xFF393B40.toInt()),
        lightFallbackKey = "ColorPalette.Gray12",
        lightDefault = Color(0xFFEBECF0.toInt()),
      )
  }

  // Resolves the colour for the current theme variant, cached until the theme instance changes.
  @Composable
  private fun rememberColor(key: String, darkFallbackKey: String?, darkDefault: Color, lightFallbackKey: String?, lightDefault: Color): Color {
    // isDark is read before remember so the block sees the current variant, but the only cache key
    // is instanceUuid. The colour is therefore resolved once per theme instance at each call site
    // and reused on every recomposition. The key and fallback arguments are not cache keys either,
    // so each call site must pass the same values every time, as every caller in this object does
    // with literals.
    val isDark = JewelTheme.isDark
    return remember(JewelTheme.instanceUuid) {
      // Only the pair for the current variant is used. In a dark theme, for example, Status.error
      // tries Status.error.backgroundColor, then ColorPalette.Red7, then its dark default.
      if (isDark) retrieveColor(key, darkFallbackKey, darkDefault)
      else retrieveColor(key, lightFallbackKey, lightDefault)
    }
  }

  /**
   * A plain function with no composition or caching; every call reads UIManager, which is why the
   * composable callers wrap it in remember.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, fallbackColor: Color): Color {
    val color = retrieveColorStrictOrUnspecified(key)
    // A theme entry under the primary key always wins over both fallbacks.
    if (color.isSpecified) return color
    // A null fallbackKey skips the palette step entirely. takeIf drops an unspecified result, so
    // the return inside the inline let runs only for a real colour and returns from retrieveColor
    // itself.
    fallbackKey?.let { retrieveColorStrictOrUnspecified(it).takeIf { it.isSpecified }?.let { return it } }
    // Reached only when neither key resolves to a Color in UIManager.
    return fallbackColor
  }

  //get the color only if it is defined
  private fun retrieveColorStrictOrUnspecified(key: String) = UIManager.getColor(key)?.toComposeColor()
    ?: Color.Unspecified
}
