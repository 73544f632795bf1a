/*
 * Shows the enterprise license picker for the Gemini settings: a titled header row above a
 * bordered, clickable box that displays the signed-in enterprise user's current license or a
 * placeholder. User info comes from a provider's flow collected as Compose state, so the panel
 * recomposes whenever that info changes. Clicking the box opens a selection dialog seeded with the
 * current license details, and a non-null choice is saved through the user settings under the
 * authorized user's email. Both dependencies are passed as lambdas with defaults, so callers can
 * substitute their own.
 */
package com.android.studio.ml.backends.baicode.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.typography

@Composable
fun GeminiLicenseSelectionPanel(project: Project,
                                modifier: Modifier = Modifier,
                                userSettings: () -> StudioBotUserSettings = { StudioBotUserSettings.getInstance() },
                                userInfoProvider: () -> GeminiUserInfoProvider = GeminiUserInfoProvider::current
) {
    // The state starts as null before the flow's first emission, so the first composition shows
    // the placeholder and the unselected styling.
    val userInfoState by userInfoProvider().userInfo.collectAsState(initial = null)
    // Any user info that is not the Enterprise kind, including null, yields null here, so every
    // license value derived below is null as well.
    val geminiEntUserInfo = userInfoState as? GeminiUserInfo.Enterprise
    val currentLicenseId = geminiEntUserInfo?.licenseId
    val currentLicenseName = geminiEntUserInfo?.tierName
    // Missing fields become empty strings so the dialog always receives a complete LicenseDetails.
    // For a non-enterprise user the whole value stays null.
    val currentLicenseDetails = geminiEntUserInfo?.let { LicenseDetails(licenseId = it.licenseId ?: "",
                                                                        tierId = it.tierId ?: "",
                                                                        tierDisplayName = it.tierName ?: "", region = it.region ?: "") }
    Column(
        modifier = modifier.width(450.dp).wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = SmlBundle.message("sml.studiobot.enterprise.license.selection.title"),
                style = JewelTheme.typography.h4TextStyle
            )
            // The weighted divider takes whatever width the title leaves, drawing a rule out to
            // the row's right edge.
            Divider(orientation = Orientation.Horizontal, modifier = Modifier.weight(1f))
        }
        Spacer(modifier = Modifier.height(10.dp))

        // Selection is judged only by licenseId, so a tier name without an id still counts as
        // unselected.
        val isLicenseSelected = currentLicenseId != null
        val boxBorderColor = if (isLicenseSelected) {
            JewelTheme.globalColors.borders.normal
        } else {
            // With no license selected, the box uses the focused border color and a transparent
            // background.
            JewelTheme.globalColors.borders.focused
        }
        val boxBackgroundColor = if (isLicenseSelected) {
            JewelTheme.globalColors.toolwindowBackground
        } else {
            Color.Transparent
        }
        Box(
            modifier = Modifier
                .width(450.dp)
                .heightIn(min = 28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(boxBackgroundColor)
                .border(1.dp, boxBorderColor, RoundedCornerShape(8.dp))
                .clickable {
                    // The dialog receives the current details, or null when there is no enterprise
                    // info. A null result leaves the settings untouched.
                    val results = GeminiLicenseSelectionDialog.showAndGetSelection(
                        project,
                        currentLicenseDetails
                    )
                    if (results != null) {
                        // If no authorized user is present, the click ends here and the chosen
                        // license is not saved.
                        val authState = userInfoState?.authorizedUser ?: return@clickable
                        val emailId = authState.profileInfo.email
                        // The choice is stored per email. The text in the box comes only from
                        // userInfoState, so it changes only when the provider's flow emits new
                        // info.
                        userSettings().setSelectedLicense(emailId, results)
                    }
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .semantics { role = Role.Button }
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // For example, tier "Standard" with id "abc" shows "Standard - abc", id "abc"
                // alone shows "abc", and no id shows the placeholder even when a tier name is set.
                val displayText = if (currentLicenseId != null) {
                    if (currentLicenseName != null) {
                        "$currentLicenseName - $currentLicenseId"
                    } else {
                        currentLicenseId
                    }
                } else {
                    SmlBundle.message("sml.studiobot.enterprise.license.selection.placeholder")
                }

                Text(
                    text = displayText,
                    modifier = Modifier.weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = JewelTheme.typography.medium,
                    color = if (isLicenseSelected) {
                        JewelTheme.globalColors.text.normal
                    } else {
                        JewelTheme.globalColors.text.info
                    }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Hovering the trailing info-colored label shows the license selection
                    // tooltip.
                    Tooltip(
                        tooltip = { Text(SmlBundle.message("sml.studiobot.license.selection.tooltip")) }
                    ) {
                        Text(
                            text = SmlBundle.message("sml.studiobot.test"),
                            color = JewelTheme.globalColors.text.info
                        )
                    }
                }
            }
        }
    }
}
