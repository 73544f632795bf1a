/*
 * Describes the section one provider type adds to the provider form: setupUi builds it into a UI
 * DSL panel, update refreshes it, and the focus requests default to doing nothing.
 */
package com.android.studio.ml.modelproviders.providerinfo

import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.ui.dsl.builder.Panel

/** The part of the provider form that one provider type adds; shown while such a provider is selected. */
interface ModelProviderInfoConfiguration {
  fun setupUi(panel: Panel)

  /** Shows the selected provider, or hides this part when the selection is of another type. */
  fun update()

  fun requestFocusOnProviderName() {}

  fun requestFocusOnApiKey() {}

  fun requestFocusOnErrorField(validationDetails: ValidationDetails) {}
}
