/*
 * Closed set of settings validation outcomes, each a singleton with its user-facing message, and
 * NoError has an empty message. Each message is looked up in the bundle once, when its object is
 * initialized.
 */
package com.android.studio.ml.modelproviders.data

import com.android.studio.ml.SmlBundle

sealed interface ValidationError {
  val errorMessage: String

  object NoError : ValidationError {
    override val errorMessage: String = ""
  }

  object EmptyProviderName : ValidationError {
    override val errorMessage: String =
      SmlBundle.message("sml.studiobot.settings.modelProviders.error.empty.name")
  }

  object DuplicateProviderName : ValidationError {
    override val errorMessage: String =
      SmlBundle.message("sml.studiobot.settings.modelProviders.error.duplicate.name")
  }
}
