/*
 * Tests the Model Providers settings page and the background model refresh against the local model
 * server that ModelTestHost starts. The first test applies settings in one host and reads them
 * back from a second host that shares its config dir, which is how the restart is reproduced. The
 * others check that apply rejects a duplicate provider name without storing anything, and that
 * refreshModels merges fetched models into the stored list.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.modelproviders.background.ModelProviderAutoRefreshService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.local.LocalModelProviderSettings
import com.google.studiobot.controller.settings.StudioBotSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ModelProvidersTest {
  @Test
  fun `the settings page keeps a local provider and the models enabled on it across a restart`() {
    val first = ModelTestHost()
    first.use { test ->
      val page = test.host.configurableFactories.single { it.first == "Model Providers" }.second() as ModelsConfigurable
      page.createComponent()
      val ui = page.component!!
      ui.addProvider(ProviderType.LOCAL)
      val provider = ui.state.single { it.providerType == ProviderType.LOCAL }
      (provider.providerData as ProviderData.LocalProviderData).port = test.server.port.toString()
      // getOrThrow makes a failed fetch fail the test instead of leaving the model list empty.
      provider.modelList += runBlocking { LocalModelProviderSettings().fetchModels(provider).getOrThrow() }
      assertEquals(listOf("alpha", "beta"), provider.modelList.map { it.identifier })
      provider.modelList.single { it.identifier == "beta" }.enabled = true
      // Enabling a model must count as a change, and isModified is checked before apply saves it.
      assertTrue(page.isModified())
      page.apply()
    }
    // A new host over the first host's config dir loads what the first one applied.
    ModelTestHost(configDir = first.configDir).use {
      val saved = ModelDataStateManager.getInstance().loadState().single()
      assertEquals(first.server.port.toString(), (saved.providerData as ProviderData.LocalProviderData).port)
      assertEquals(mapOf("alpha" to false, "beta" to true), saved.modelList.associate { it.identifier to it.enabled })
      // The fetched first model's input token limit, 8192, is saved along with it.
      assertEquals(8192, saved.modelList.first().inputTokenLimit)
    }
  }

  @Test
  fun `a duplicate provider name is refused on apply`() {
    ModelTestHost().use { test ->
      val page = test.host.configurableFactories.single { it.first == "Model Providers" }.second() as ModelsConfigurable
      page.createComponent()
      page.component!!.addProvider(ProviderType.LOCAL)
      page.component!!.addProvider(ProviderType.LOCAL)
      // Both providers get the same description, and apply is expected to treat the two as a
      // duplicate.
      page.component!!.state.forEach { it.description = "Same" }
      assertFailsWith<com.intellij.openapi.options.ConfigurationException> { page.apply() }
      // The failed apply leaves the store empty.
      assertTrue(ModelDataStateManager.getInstance().loadState().isEmpty())
    }
  }

  @Test
  fun `the daily refresh adds new models after the fetched ones and keeps known ones as they are`() {
    // The server now offers beta and gamma, but no longer alpha.
    ModelTestHost(models = listOf("beta", "gamma")).use { test ->
      test.saveLocalProvider(enabled = emptySet())
      val stored = ModelDataStateManager.getInstance()
      // The stored list becomes alpha, then beta enabled. The refresh should give beta and gamma
      // in fetched order, then the no longer offered alpha at the end.
      stored.saveState(stored.loadState().onEach { p ->
        p.modelList.clear()
        p.modelList += listOf(ModelDetails(name = "alpha", identifier = "alpha"), ModelDetails(name = "beta", identifier = "beta", enabled = true))
      })
      // The store and settings are passed in as providers, so the service works on the same
      // instances the test reads afterwards.
      val service = ModelProviderAutoRefreshService(CoroutineScope(kotlinx.coroutines.Dispatchers.Default), { stored }, { StudioBotSettings.getInstance() })
      runBlocking { service.refreshModels() }
      val models = stored.loadState().single().modelList
      assertEquals(listOf("beta", "gamma", "alpha"), models.map { it.identifier })
      // beta keeps the enabled flag from its stored entry.
      assertTrue(models.first().enabled)
      // The provider named Local is flagged as having new models because gamma was added.
      assertEquals(true, StudioBotSettings.getInstance().getNewModelsAvailableProviders().value["Local"])
    }
  }
}
