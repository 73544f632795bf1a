/*
 * Holds the Markdown texts shown in chat and picks a branding provider by whether a model is
 * first-party or third-party.
 */
package com.android.studio.ml

import org.intellij.lang.annotations.Language

/** A card of tips shown in an empty chat. */
data class TipsCardInformation(@Language("Markdown") val text: String)

/** A notice that some agent tools are going away. */
data class AgentsToolsDeprecationsMessage(@Language("Markdown") val markdown: String)

/** Picks the branding for a model: the product's own (first-party) or a plain one (third-party). */
interface ProductBrandingProviderFactory {
  /**
   * For models the product's maker offers itself.
   */
  fun forFirstParty(): ProductBrandingProvider

  fun forThirdParty(): ProductBrandingProvider
}

/** The unbranded provider, for models of other makers. */
object GenericProductBrandingProvider {
  /**
   * Always the default provider, read on each access.
   */
  val instance: ProductBrandingProvider
    get() = DefaultProductBrandingProvider
}
