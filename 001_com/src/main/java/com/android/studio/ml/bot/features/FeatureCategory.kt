package com.android.studio.ml.bot.features

import com.android.studio.ml.CompletionModel
import kotlin.reflect.KClass

/**
 *  Grouping categories of similar features. Each category requires one of the typed Model to
 *  process.
 */
sealed interface FeatureCategory<M : Any> {
    /**
     * Lets callers check at runtime that a model instance matches this category's type.
     */
    val modelClass: KClass<M>

    object CodeCompletion : FeatureCategory<CompletionModel> {
        override val modelClass = CompletionModel::class
    }
}
