/*
 * Checks the local model backends against the model server that ModelTestHost runs. The Ollama and
 * LM Studio clients read listings and per-model details over one HTTP client. Only a provider's
 * enabled models reach ModelApiProvider, and a port that isn't a number breaks the provider's
 * construction.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.backends.local.lmstudio.LmStudioModelsImpl
import com.android.studio.ml.backends.local.ollama.OllamaModelsImpl
import com.google.studiobot.agentsdk.models.ModelApiProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class LocalModelsTest {
  @Test
  fun `Ollama and LM Studio listings and details are read from the server`() {
    ModelTestHost().use { test ->
      LocalModelApiBuilder.httpClient(test.server.port).use { client ->
        runBlocking {
          val ollama = OllamaModelsImpl(client)
          // Both models report a context length of 8192, and the listing keeps the server's order:
          // alpha, then beta.
          assertEquals(listOf("alpha" to 8192, "beta" to 8192), ollama.availableModels().map { it.id to it.contextLength })
          assertEquals(listOf("completion", "tools"), ollama.model("alpha")!!.capabilities)
          // An id the server doesn't know gives null rather than an exception.
          assertNull(ollama.model("missing"))
          val lmStudio = LmStudioModelsImpl(client)
          assertEquals(listOf("alpha", "beta"), lmStudio.models().map { it.id })
          assertEquals(8192, lmStudio.model("beta")!!.contextLength)
        }
      }
    }
  }

  @Test
  fun `only enabled models of local providers become model APIs`() {
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("beta"))
      // Waits until one model is published, so that single() below doesn't read the list before it
      // is filled.
      test.awaitModels(1)
      val model = ModelApiProvider.getModels().single()
      assertEquals("beta", model.config.id)
      assertEquals(LocalModelApiProvider.ID, model.config.providerClass)
    }
  }

  @Test
  fun `a provider whose port is not a number fails the model list`() {
    ModelTestHost().use { test ->
      test.saveLocalProvider(enabled = setOf("alpha"), port = "eleven")
      // The port string is parsed when the provider is built, so "eleven" throws
      // NumberFormatException from the constructor itself.
      assertFailsWith<NumberFormatException> { LocalModelApiProvider() }
    }
  }
}
