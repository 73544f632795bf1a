package com.android.studio.ml.bot.features

import com.google.studiobot.agentsdk.models.ModelId

/** A feature that's supported by Studio. */
sealed class Feature<M : Any>(val category: FeatureCategory<M>) {

    /**
     * Every model is accepted unless a subclass overrides this to restrict which models serve the
     * feature.
     */
    open fun canUseModel(modelId: ModelId): Boolean {
        return true
    }

    /** Returns the preferred default among [modelProviders]; none by default. */
    open fun <P> pickDefault(
        modelProviders: List<P>,
        toModelId: P.() -> ModelId?,
    ): P? {
        // Null leaves the choice of default to the caller.
        return null
    }
}
