package com.android.studio.ml.backends.aicode

import com.google.studiobot.datamodel.models.UseCase

/** Represents the inference mode to use for an experience. */
sealed class InferenceMode {
    /** Use a given experience. */
    data class Experience(val experienceId: String) : InferenceMode() {
        constructor(experience: AiCodeExperience) : this(experience.id)
    }

    /** Use a proxy to the given model. */
    data class Proxy(val modelId: String) : InferenceMode()

    /**
     * Returns null both for a null use case and as the contract for use cases with no mode.
     */
    companion object {
        fun forUseCase(useCase: UseCase?): InferenceMode? =
            when (useCase) {
                null -> null
                // Adding a UseCase value makes this when fail to compile until a mode is chosen
                // for it.
                UseCase.NEXT_EDIT_PREDICTION -> Experience(AiCodeExperience.NextEditPrediction)
            }
    }
}
