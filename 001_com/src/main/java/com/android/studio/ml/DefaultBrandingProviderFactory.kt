package com.android.studio.ml

/**
 * Default [ProductBrandingProviderFactory].
 *
 * Uses [ProductBrandingProvider.instance] for first-party models and [GenericProductBrandingProvider]
 * for third-party models.
 */
object DefaultBrandingProviderFactory : ProductBrandingProviderFactory {

  /**
   * Returns the shared first-party instance each time, so every caller gets the same provider
   * rather than a new one.
   */
  override fun forFirstParty(): ProductBrandingProvider {
    return ProductBrandingProvider.getInstance()
  }

  override fun forThirdParty(): ProductBrandingProvider {
    return GenericProductBrandingProvider.instance
  }
}
