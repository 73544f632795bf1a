/*
 * Renders a Compose dialog for choosing a cloud project: a header, a body with the project table
 * and an optional error banner, and a footer with Refresh, Skip and Finish, separated by 1dp
 * dividers. The screen keeps no state of its own. It reads GcpProjectSelectionState and reports
 * user actions as GcpProjectSelectionEvent through onEvent. The one exception is Skip, which calls
 * onClose directly. Finish and a double-click on a table row both send OnProjectConfirmed. While
 * state.isActivating is true, a blocking overlay covers the whole dialog and the footer buttons
 * are disabled.
 */
package com.android.studio.ml.onboarding.common.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.google.cloud.tools.intellij.project.CloudProject
import com.intellij.ide.BrowserUtil
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun GcpProjectSelectionScreen(
    state: GcpProjectSelectionState,
    canSkip: Boolean,
    onEvent: (GcpProjectSelectionEvent) -> Unit,
    onClose: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box stacks its children, so the overlay, emitted after the Column, is drawn on top of
    // the full dialog.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers sit above and below the header and above the footer, so every section is
            // framed by a 1dp line.
            EdgeDivider()

            DialogHeader()
            EdgeDivider()
            // The double-click lambda drops the clicked CloudProject and sends the argument-less
            // OnProjectConfirmed, the same event as Finish.
            DialogBody(
                state = state,
                onEvent = onEvent,
                onDoubleClick = { onEvent(GcpProjectSelectionEvent.OnProjectConfirmed) },
                modifier = Modifier.weight(1f),
            )
            EdgeDivider()
            DialogFooter(
                canSkip = canSkip,
                isLoading = state.isLoading,
                isActivating = state.isActivating,
                isFinishEnabled = state.stagedSelection != null,
                onRefresh = { onEvent(GcpProjectSelectionEvent.OnRefreshClicked) },
                onSkip = { onClose(1) },
                onFinish = { onEvent(GcpProjectSelectionEvent.OnProjectConfirmed) },
            )
        }
        // The overlay is composed only while activation is in progress, and it disappears as soon
        // as the state clears the flag.
        if (state.isActivating) {
            ActivationOverlay()
        }
    }
}

@Composable
private fun ActivationOverlay() {
    // The interaction source is remembered so the same instance survives recomposition of the
    // overlay.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier.fillMaxSize()
                .background(JewelTheme.globalColors.panelBackground.copy(alpha = 0.9f))
                .semantics { isTraversalGroup = true }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {}, // Intercepting pointer events
                ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            CircularProgressIndicator(Modifier.size(40.dp))
            Spacer(Modifier.height(16.dp))
            Text(
                text =
                    OnboardingCommonBundle.message("sml.gcp.project.selection.activating.message"),
                style = DialogTheme.titleTextStyle,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = OnboardingCommonBundle.message("sml.gcp.project.selection.activating.subtext"),
                style =
                    DialogTheme.descriptionTextStyle.copy(
                        color = JewelTheme.globalColors.text.info
                    ),
            )
        }
    }
}

@Composable
private fun EdgeDivider(modifier: Modifier = Modifier) {
    // The divider is a full-width, 1dp-high Box filled with the theme's normal border colour.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(JewelTheme.globalColors.borders.normal))
}

@Composable
fun DialogHeader(modifier: Modifier = Modifier) {
    // The header shows bold configure text, the logo, then light product text, with a 14dp gap on
    // each side of the logo.
    Row(
        modifier =
            modifier.fillMaxWidth()
                .padding(
                    horizontal = DialogTheme.horizontalInset,
                    vertical = DialogTheme.spacingHeaderVertical,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = OnboardingCommonBundle.message("sml.gcp.project.selection.header.configure"),
            style =
                JewelTheme.typography.customHeader(DialogTheme.headerTextSize)
                    .copy(fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.width(14.dp))
        Icon(
            key = SmlIconsCompose.logo,
            contentDescription = null,
            modifier = Modifier.size(DialogTheme.logoSize),
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = OnboardingCommonBundle.message("sml.gcp.project.selection.header.product"),
            style =
                JewelTheme.typography.customHeader(DialogTheme.headerTextSize).copy(fontWeight = FontWeight.Light),
        )
    }
}

@Composable
fun DialogBody(
    state: GcpProjectSelectionState,
    onEvent: (GcpProjectSelectionEvent) -> Unit,
    onDoubleClick: (CloudProject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier passed in carries the parent's weight, and the theme insets are added as
    // padding inside it.
    Column(
        modifier =
            modifier.padding(
                start = DialogTheme.horizontalInset,
                top = DialogTheme.spacingBodyTop,
                end = DialogTheme.horizontalInset,
                bottom = DialogTheme.spacingBodyBottom,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = OnboardingCommonBundle.message("sml.gcp.project.selection.body.title"),
            style = DialogTheme.titleTextStyle,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = OnboardingCommonBundle.message("sml.gcp.project.selection.body.description"),
            style = DialogTheme.descriptionTextStyle,
        )
        Spacer(Modifier.height(20.dp))
        GcpProjectSelectionTable(
            state = state,
            onEvent = onEvent,
            onDoubleClick = onDoubleClick,
            modifier = Modifier.weight(1f),
        )

        // A null, empty or whitespace-only error shows no banner, and the 12dp spacer is skipped
        // along with it.
        if (!state.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            InlineErrorBanner  (content = {
                org.jetbrains.jewel.markdown.Markdown(
                    markdown = state.error,
                    onUrlClick = { query -> BrowserUtil.browse(query) },
                )
            })
        }
    }
}

@Composable
fun DialogFooter(
    canSkip: Boolean,
    isLoading: Boolean,
    isActivating: Boolean,
    isFinishEnabled: Boolean,
    onRefresh: () -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween places Refresh at the left edge and the Skip/Finish group at the right edge.
    Row(
        modifier =
            modifier.fillMaxWidth()
                .padding(
                    horizontal = DialogTheme.horizontalInset,
                    vertical = DialogTheme.spacingFooterVertical,
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onRefresh,
            enabled = !isLoading && !isActivating,
            content = { Text("Refresh") },
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Skip and its trailing spacer appear only when canSkip is true, so without Skip,
            // Finish has no leading gap.
            if (canSkip) {
                OutlinedButton(
                    onClick = onSkip,
                    enabled = !isActivating,
                    content = { Text("Skip") },
                )
                Spacer(Modifier.width(12.dp))
            }
            DefaultButton(
                onClick = onFinish,
                enabled = isFinishEnabled && !isActivating,
                content = { Text("Finish") },
            )
        }
    }
}
