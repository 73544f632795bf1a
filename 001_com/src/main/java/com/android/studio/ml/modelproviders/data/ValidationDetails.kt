/*
 * Pairs a validation error with the index of the provider it concerns; the default pairs NoError
 * with index -1.
 */
package com.android.studio.ml.modelproviders.data

data class ValidationDetails(
  val validationError: ValidationError = ValidationError.NoError,
  val providerIndex: Int = -1,
) {
  companion object {
    val NO_ERROR_INSTANCE = ValidationDetails()

    inline fun noError(): ValidationDetails {
      return NO_ERROR_INSTANCE
    }
  }
}
