package com.android.studio.ml

/** Whether models of [providerClass] are the maker's own (AI Code, Gemini, AI Studio), whose ids metrics may carry. */
fun isFirstPartyModelProviderClass(providerClass: String?): Boolean = providerClass in setOf("Google AI Studio", "Gemini", "AICode")
