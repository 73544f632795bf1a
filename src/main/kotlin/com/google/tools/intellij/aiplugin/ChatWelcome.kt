package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ChatWelcomeInformation
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.ide.BrowserUtil

/** The chat's welcome text, naming the product. */
fun getChatWelcomeMessage(): String = SmlIjBundle.message("aiplugin.timeline.welcome.html", SmlIjBundle.message("aiplugin.product.name"))

/** The welcome card of an empty chat, whose links open in the browser. */
fun getChatWelcomeInformation(): ChatWelcomeInformation? =
  ChatWelcomeInformation(SmlIjBundle.message("aiplugin.timeline.welcome.markdown", SmlIjBundle.message("aiplugin.release.notes.link"))) { BrowserUtil.browse(it) }

/** Whether the tips card mentions next edit predictions: unless the user set them to be ignored. */
fun shouldShowNextEditTip(): Boolean = !AiPluginSettingsProvider.getInstance().ignoreNextEditPredictions
