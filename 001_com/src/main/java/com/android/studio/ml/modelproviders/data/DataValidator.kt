package com.android.studio.ml.modelproviders.data

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration

internal object DataValidator {
  /**
   * Executes all data validations.
   *
   * @param providers All providers to be validated.
   * @return The data validation results. Any problem is signaled through the `ValidationError` and
   *   the index, if the error is attached to a particular provider.
   */
  fun execute(providers: List<ProviderDetails>): ValidationDetails {
    var validationDetails: ValidationDetails = doGenericValidations(providers)
    if (validationDetails.validationError != ValidationError.NoError) {
      return validationDetails
    }
    // Each configuration runs only if all earlier checks passed; the first error stops validation.
    for (config in ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations()) {
      validationDetails = config.doDataValidations(providers)
      if (validationDetails.validationError != ValidationError.NoError) {
        return validationDetails
      }
    }
    // Reaching here means every validation returned NoError.
    return validationDetails
  }

  /**
   * Executes generic validations, that is, independent of any other validation.
   *
   * @param providers The data to be validated.
   * @return The data validation results. Any problem is signaled through the `ValidationError` and
   *   the index, if the error is attached to a particular provider.
   */
  private fun doGenericValidations(providers: List<ProviderDetails>): ValidationDetails {
    val uniqueApis: MutableSet<String> = mutableSetOf()
    providers.forEachIndexed { index, providerDetails ->
      val trimmedProviderName = providerDetails.description.trim()
      // System provider types may repeat a name; only other types must be unique after trimming.
      if (
        !ProviderType.systemProviderType().contains(providerDetails.providerType) &&
          uniqueApis.contains(trimmedProviderName)
      ) {
        // Duplicates are checked before emptiness, so a second blank name reports
        // DuplicateProviderName, not EmptyProviderName.
        return ValidationDetails(ValidationError.DuplicateProviderName, index)
      }
      uniqueApis.add(trimmedProviderName)
      if (trimmedProviderName.isBlank()) {
        return ValidationDetails(ValidationError.EmptyProviderName, index)
      }
    }
    return ValidationDetails.noError()
  }
}
