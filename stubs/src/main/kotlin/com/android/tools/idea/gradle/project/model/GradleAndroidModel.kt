// Stand-in for the Android IDE's synced Android model of a Gradle project (com.android.tools.idea.gradle.project.model):
// one selected variant, "debug", with the source sets and task names the Android Gradle plug-in gives it.
package com.android.tools.idea.gradle.project.model

import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.android.tools.idea.projectsystem.CommonTestType
import com.intellij.openapi.module.Module
import java.io.File

class GradleAndroidModel private constructor(private val dir: File, plugin: String) {
  /** The Android project: its type, PROJECT_TYPE_APP or PROJECT_TYPE_LIBRARY. */
  class AndroidProject(val projectType: ProjectType)

  enum class ProjectType { PROJECT_TYPE_APP, PROJECT_TYPE_LIBRARY }

  val androidProject: AndroidProject = AndroidProject(if (plugin == "library") ProjectType.PROJECT_TYPE_LIBRARY else ProjectType.PROJECT_TYPE_APP)

  private fun sources(set: String) = listOf(IdeSourceProvider(File(dir, "src/$set")))

  val activeSourceProviders: List<IdeSourceProvider> get() = sources("main")
  val testFixturesSourceProviders: List<IdeSourceProvider> get() = emptyList()
  val hostTestSourceProviders: Map<CommonTestType.HostTest, List<IdeSourceProvider>> get() = mapOf(CommonTestType.HostTest.UNIT_TEST to sources("test"))
  val deviceTestSourceProviders: Map<CommonTestType.DeviceTest, List<IdeSourceProvider>> get() = mapOf(CommonTestType.DeviceTest.ANDROID_TEST to sources("androidTest"))
  val testSuiteSourceProviders: Map<String, List<IdeSourceProvider>> get() = emptyMap()
  /**
   * This is always the debug variant here, whatever variant is selected in the IDE, whose synced
   * model follows that selection.
   */
  val selectedVariant: Variant get() = Variant("debug")

  /** The app's id: the build file's `applicationId`, else its `namespace`. */
  val applicationId: String
    get() = listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull { it.isFile }?.readText()
      ?.let { text -> listOf("applicationId", "namespace").firstNotNullOfOrNull { Regex("""$it\s*=?\s*["']([^"']+)""").find(text)?.groupValues?.get(1) } }
      .orEmpty()

  class Artifact(val name: IdeArtifactName, val assembleTaskName: String, val testOptions: TestOptions? = null)

  class TestOptions(val instrumentedTestTaskName: String?)

  class TestSuiteTarget(val testTaskName: String)

  class TestSuiteArtifact(val suiteName: String, val targets: List<TestSuiteTarget>)

  class Variant(val name: String) {
    private val cap = name.replaceFirstChar { it.uppercase() }
    val mainArtifact: Artifact get() = Artifact(IdeArtifactName.MAIN, "assemble$cap")
    val testFixturesArtifact: Artifact? get() = null
    val hostTestArtifacts: List<Artifact> get() = listOf(Artifact(IdeArtifactName.UNIT_TEST, "assemble${cap}UnitTest"))
    val deviceTestArtifacts: List<Artifact>
      get() = listOf(Artifact(IdeArtifactName.ANDROID_TEST, "assemble${cap}AndroidTest", TestOptions("connected${cap}AndroidTest")))
    val testSuiteArtifacts: List<TestSuiteArtifact> get() = emptyList()
  }

  companion object {
    /** The model of an Android project's holder module; null for other modules. */
    @JvmStatic fun get(module: Module): GradleAndroidModel? =
      (module as? StandinGradleModule)?.takeIf { it.sourceSet == null && it.gradleProject.isAndroid }?.let { GradleAndroidModel(it.gradleProject.dir, it.gradleProject.androidPlugin!!) }
  }
}

/** The Gradle model of a module: its project's build file. */
class GradleModuleModel(val buildFilePath: File?)

fun Module.getGradleModuleModel(): GradleModuleModel? = (this as? StandinGradleModule)?.let { GradleModuleModel(it.gradleProject.buildFile) }
