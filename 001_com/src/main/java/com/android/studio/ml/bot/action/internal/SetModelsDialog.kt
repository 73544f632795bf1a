/*
 * Shows a modal dialog for choosing which model each feature category and each feature uses, and
 * records the choices as overrides through ModelManagerV1. createCenterPanel hosts a Compose panel
 * that collects the app settings' modelOverrides state and passes the map to SetModelsPanel.
 * Picking an item calls the manager, and the labels recompose once the settings state changes.
 * Overrides are looked up by the simple class name of the category or feature object. Each
 * category row is followed by its own features, indented.
 */
package com.android.studio.ml.bot.action.internal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.tools.adtui.compose.StudioComposePanel
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.Action
import javax.swing.JComponent
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Text

class SetModelsDialog(project: Project?) : DialogWrapper(project) {
  init {
    title = SmlBundle.message("sml.studiobot.internal.modelManager.text")
    // DialogWrapper.init() builds the dialog and calls createCenterPanel, so it runs after the
    // title is set.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return StudioComposePanel {
      // remember keeps one manager reference across recompositions of the panel.
      val modelManager = remember { ModelManagerV1.getInstance() }
      val appSettings = StudioBotAppSettings.getInstance()
      // Delegating to collectAsState makes the panel recompose whenever the stored override map
      // changes.
      val modelOverrides by appSettings.modelOverrides.collectAsState()

      SetModelsPanel(modelManager, modelOverrides)
    }
  }

  override fun createActions(): Array<Action> {
    // Only OK is offered, because each dropdown click already applies its override.
    return arrayOf(okAction)
  }

  @Composable
  fun SetModelsPanel(modelManager: ModelManagerV1, modelOverrides: Map<String, ModelId>) {
    // Only sealed subclasses that are objects have a non-null objectInstance; the rest are
    // dropped. remember keeps this reflection from rerunning on every recomposition.
    val featuresByCategory = remember {
      Feature::class.sealedSubclasses
        .mapNotNull { it.objectInstance }
        .groupBy { it.category }
    }
    // Categories that have no features still get a row of their own.
    val featurelessCategories = remember {
      FeatureCategory::class.sealedSubclasses
        .mapNotNull { it.objectInstance }
        .filter { !featuresByCategory.containsKey(it) }
        .associateWith { emptyList<Feature<*>>() }
    }
    // The two maps have disjoint keys because of the filter, so the plus only appends the
    // featureless categories after the ones that have features.
    val categoryToFeatures = remember { featuresByCategory + featurelessCategories }

    Column(Modifier.width(600.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      categoryToFeatures.forEach { (category, features) ->
        val availableModels by modelManager.getAvailableModels(category).collectAsState()
        // The first available model is the category's default; an empty list gives null, which
        // later shows "No model available".
        val defaultModel = availableModels.firstOrNull()
        val overrideModelId = modelOverrides[category::class.simpleName]
        // This is the category's effective model: the override if set, else the default. Feature
        // rows compare against it to decide whether to show "Same as category".
        val modelIdForCategory = overrideModelId ?: defaultModel?.modelId

        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Row() {
            Text(category::class.simpleName ?: "<Unknown>")
            Spacer(Modifier.weight(1f).widthIn(min = 5.dp))

            // The first menu item clears the override and is selected while none is set; each
            // available model follows. The trailing lambda draws the closed dropdown's label.
            Dropdown(
              menuContent = {
                val defaultMsg = defaultModel?.let { "Follow default (${it.format()})" } ?: "No model available"
                selectableItem(selected = overrideModelId == null, onClick = { modelManager.unsetOverride(category) }) {
                  Text(defaultMsg)
                }

                availableModels.forEach { modelInfo ->
                  val selected = overrideModelId == modelInfo.modelId
                  selectableItem(
                    selected = selected,
                    onClick = { modelManager.overrideModel(category, modelInfo.modelId) },
                  ) {
                    Text(modelInfo.format())
                  }
                }
              },
            ) {
              val defaultMsg = defaultModel?.let { "Follow default (${it.format()})" } ?: "No model available"
              val override = overrideModelId?.let { chosen -> availableModels.firstOrNull { it.modelId == chosen } }
              val text =
                when {
                  // An override whose id is not among the available models is still shown, as "Not
                  // found: <id>", so a stale setting stays visible.
                  overrideModelId != null && override == null -> "Not found: $overrideModelId"
                  override != null -> override.format()
                  else -> defaultMsg
                }

              Text(text)
            }
          }

          // Each feature fetches its own available models, which can differ from the category's
          // list.
          features.forEach { feature ->
            Row(Modifier.padding(start = 10.dp)) {
              val availableModels by modelManager.getAvailableModels(feature).collectAsState()
              Text(feature::class.simpleName ?: "<Unknown>")
              Spacer(Modifier.weight(1f))

              val overrideModelId = modelOverrides[feature::class.simpleName]
              // The feature's own default comes from pickDefault keyed by modelId, falling back to
              // the first available model.
              val defaultModel = feature.pickDefault(availableModels) { modelId } ?: availableModels.firstOrNull()
              // The "clear override" item appears only if the feature can use the category's model
              // or has a default of its own. Because && binds tighter than ||, either condition
              // alone is enough.
              Dropdown(
                menuContent = {
                  if (modelIdForCategory != null && feature.canUseModel(modelIdForCategory) || defaultModel != null) {
                    val defaultMsg =
                      if (modelIdForCategory != null && feature.canUseModel(modelIdForCategory)) "Same as category"
                      else "Follow default (${defaultModel?.format()})"
                    selectableItem(selected = overrideModelId == null, onClick = { modelManager.unsetOverride(feature) }) {
                      Text(defaultMsg)
                    }
                  }

                  availableModels.forEach { modelInfo ->
                    val selected = overrideModelId == modelInfo.modelId
                    selectableItem(
                      selected = selected,
                      onClick = { modelManager.overrideModel(feature, modelInfo.modelId) },
                    ) {
                      Text(modelInfo.format())
                    }
                  }
                },
              ) {
                val override = overrideModelId?.let { id -> availableModels.firstOrNull { it.modelId == id } }
                val text =
                  when {
                    overrideModelId != null && override == null -> "Not found: $overrideModelId"
                    // Order matters: a missing override wins first, then "Same as category". For
                    // example, with no override and a category model X that the feature can use,
                    // the label reads "Same as category" even when the feature's own default
                    // differs from X.
                    modelIdForCategory != null && overrideModelId == null && feature.canUseModel(modelIdForCategory) ->
                      "Same as category"
                    defaultModel != null && overrideModelId == null -> "Follow default (${defaultModel.format()})"
                    override != null -> override.format()
                    else -> "No model available"
                  }

                Text(text)
              }
            }
          }
        }
      }
    }
  }

  private companion object {
    /**
     * For Custom ids, providerName is shown, falling back to providerClass when it is null.
     * Default ids always show providerClass.
     */
    fun ModelInfo.format(): String =
      when (val modelId = modelId) {
        is ModelId.Custom -> "${modelId.providerName ?: modelId.providerClass}: ${displayName}"
        is ModelId.Default -> "${modelId.providerClass}: ${displayName}"
      }
  }
}
