// Stand-in for the Android IDE's new-project wizard: its first page lists the entries of the registered
// AndroidProjectEntryProviders and the templates, with the selected one's details, and goes on (Next) while the entry
// allows; the second page takes the name, package and folder (Finish is refused with a message while the name is blank
// or the package is not a valid Java package name). Finish writes a plain Gradle Android project from the
// chosen template, copies an import's source and images under .migration/import/ and the attached skill folders into
// the project's skills folder, stores the import's source and target types, opens the project and hands it to the
// registered NewProjectAgentHandoffs. No Gradle sync.
package com.android.tools.idea.npw

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.adtui.compose.StudioComposePanel
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.AndroidProjectEntryProvider
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.StandinHost
import com.intellij.openapi.project.Project
import icons.StudioIconsCompose
import java.io.File
import javax.lang.model.SourceVersion
import javax.swing.JDialog
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

class NewProjectWizard(initialTarget: String? = null) {
  val model = NewProjectModel()
  val moduleModel = NewProjectModuleModel()
  val entries: List<ChooseAndroidProjectEntry> =
    AndroidProjectEntryProvider.EP_NAME.extensionList.flatMap { it.projectEntries } + TemplateResolver.getAllTemplates().map(::TemplateEntry)
  var selected by mutableStateOf(entries.firstOrNull { it.entryId == initialTarget } ?: entries.first())
    private set
  var step by mutableIntStateOf(0)
    private set
  val name = TextFieldState()
  val packageName = TextFieldState()
  val location = TextFieldState()
  private var dialog: JDialog? = null

  init { selected.onShowing(model) }

  fun select(entry: ChooseAndroidProjectEntry) {
    selected = entry
    entry.onShowing(model)
  }

  val canGoForward: Boolean
    get() = step == 0 && selected.canGoForward.value

  /** Why Finish is refused: a blank name or a package that is not a valid Java package name; null when it is not. */
  val error: String?
    get() = when {
      name.text.isBlank() -> "Please enter a name for the project"
      !SourceVersion.isName(packageName.text) -> "'${packageName.text}' is not a valid Java package name"
      else -> null
    }

  /** To the second page, with the values the entry wrote. */
  fun next() {
    check(canGoForward) { "${selected.entryId} cannot go forward" }
    selected.onProceeding(moduleModel, model)
    name.setTextAndPlaceCursorAtEnd(model.applicationName.get())
    packageName.setTextAndPlaceCursorAtEnd(model.packageName.get())
    val parent = File(System.getProperty("user.home"), "AndroidStudioProjects")
    location.setTextAndPlaceCursorAtEnd(File(parent, model.applicationName.get().replace(" ", "")).path)
    step = 1
  }

  fun previous() { step = 0 }

  /** Writes the project, opens it and hands it on; the opened project. */
  fun finish(): Project {
    check(step == 1)
    model.applicationName.set(name.text.toString())
    model.packageName.set(packageName.text.toString())
    val dir = File(location.text.toString())
    (moduleModel.newRenderTemplate.valueOrNull ?: Template.NoActivity).render(dir, model.applicationName.get(), model.packageName.get())
    val config = model.migrationImportConfig.get().orElse(null)
    if (config != null) {
      File(config.importSourcePath).copyRecursively(File(dir, ".migration/import/source"), overwrite = true)
      model.imageAttachments.get().forEach { File(it.path).copyTo(File(dir, ".migration/import/attachments/${it.name}"), overwrite = true) }
    }
    model.userSkillDirectories.get().forEach { it.copyRecursively(File(dir, "${SkillPaths.SEARCH_SUB_DIRS.first()}/${it.name}"), overwrite = true) }
    dialog?.dispose()
    val project = StandinHost.current!!.openProject(dir.toPath()).project
    if (config != null) {
      PropertiesComponent.getInstance(project).setValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE", config.sourceType.name)
      PropertiesComponent.getInstance(project).setValue("GEMINI_MIGRATION_TARGET_PROJECT_TYPE", config.targetType.name)
    }
    NewProjectAgentHandoff.EP_NAME.extensionList.forEach { it.onProjectCreated(project, model) }
    return project
  }

  fun show() {
    dialog = JDialog(com.intellij.idea.MainFrame.shown(), "New Project", true).apply {
      contentPane = StudioComposePanel { Content() }
      setSize(1000, 700)
      setLocationRelativeTo(owner)
    }
    dialog?.isVisible = true
  }

  @Composable
  private fun Content() {
    Column(Modifier.fillMaxSize().padding(12.dp)) {
      Row(Modifier.weight(1f)) {
        Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
          entries.forEach { entry -> Box(Modifier.clickable(enabled = step == 0) { select(entry) }) { entry.AndroidProjectListEntry(entry == selected, true) } }
        }
        Box(Modifier.weight(1f).fillMaxSize()) {
          if (step == 0) key(selected) { selected.AndroidProjectEntryDetails() } else Configure()
        }
      }
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
        OutlinedButton({ dialog?.dispose() }) { Text("Cancel") }
        OutlinedButton(::previous, enabled = step == 1) { Text("Previous") }
        DefaultButton(::next, enabled = canGoForward) { Text("Next") }
        DefaultButton({ finish() }, enabled = step == 1 && error == null) { Text("Finish") }
      }
    }
  }

  @Composable
  private fun Configure() {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(model.displayText.get().ifBlank { "Configure your project" })
      listOf("Name" to name, "Package name" to packageName, "Save location" to location).forEach { (label, state) ->
        Text(label)
        TextArea(state, Modifier.fillMaxWidth().height(32.dp))
      }
      error?.let { Text(it, color = androidx.compose.ui.graphics.Color.Red) }
    }
  }

  /** A template as an entry of the first page. */
  private class TemplateEntry(val template: Template) : ChooseAndroidProjectEntry {
    override val entryId: String
      get() = template.name

    @Composable
    override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) =
      ProjectEntryListCell(template.name, StudioIconsCompose.Npw.Template, isSelected, isFocused)

    @Composable
    override fun AndroidProjectEntryDetails() {
      Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(template.name)
        Text(template.description)
      }
    }

    override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) =
      newProjectModuleModel.newRenderTemplate.setNullableValue(template)
  }
}
