/*
 * A single column with an empty header that shows each provider's description.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.intellij.util.ui.ColumnInfo

/** The provider list's one column: each provider's name. */
internal class ProviderDetailsColumns : ColumnInfo<ProviderDetails, String>("") {
  override fun valueOf(item: ProviderDetails): String = item.description
}
