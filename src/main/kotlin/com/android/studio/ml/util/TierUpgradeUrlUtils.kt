/*
 * Adds the URL-encoded email, when known, and the flow's lowercase name as utm_source. It joins
 * them with & when the URL already has a query, and with ? otherwise.
 */
package com.android.studio.ml.util

import com.android.studio.ml.UserTierUpgradeEvent
import java.net.URLEncoder

/** Links to a higher tier's plans page. */
object TierUpgradeUrlUtils {
  /** [plansUrl] for the account [email] (when known), marked with the [flow] the user came from. */
  fun createGoogleOneUrl(plansUrl: String, email: String?, flow: UserTierUpgradeEvent.UpgradeFlow): String {
    val params = listOfNotNull(email?.let { "email=" + URLEncoder.encode(it, Charsets.UTF_8) }, "utm_source=" + flow.name.lowercase())
    return plansUrl + (if ('?' in plansUrl) "&" else "?") + params.joinToString("&")
  }
}
