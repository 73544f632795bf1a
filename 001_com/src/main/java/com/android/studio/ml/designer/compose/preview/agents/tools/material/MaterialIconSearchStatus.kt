package com.android.studio.ml.designer.compose.preview.agents.tools.material

import kotlinx.serialization.Serializable

/**
 * Represents the current status of a Material icon search.
 */
@Serializable
sealed class MaterialIconSearchStatus {
    @Serializable
    data object Searching : MaterialIconSearchStatus()

    /**
     * Only this variant carries a result; settings and color default to null, so a match can be
     * reported with just the icon name.
     */
    @Serializable
    data class Found(
        val iconName: String,
        val settings: String? = null,
        val color: String? = null,
    ) : MaterialIconSearchStatus()

    /** The user is shown [options] to pick one. */
    @Serializable
    data class WaitingForChoice(val options: List<ChoiceOption>) : MaterialIconSearchStatus()

    @Serializable
    data object NoResults : MaterialIconSearchStatus()

    /**
     * Carries a message text rather than an exception, which keeps the class serializable.
     */
    @Serializable
    data class Error(val message: String) : MaterialIconSearchStatus()

    @Serializable
    data object Cancelled : MaterialIconSearchStatus()
}
