package com.android.studio.ml.npa.entry

/** Whether the entry shows the privacy banner, and which text (enterprise or consumer). */
data class PrivacyBannerContext(val shouldShow: Boolean, val isEnterprise: Boolean)
