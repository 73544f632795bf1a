// Stand-in for the IDE that loads this plug-in: an application and a project on the IntelliJ core's
// CoreApplicationEnvironment/CoreProjectEnvironment, with the plug-in's META-INF/plugin.xml read by
// the core's own descriptor loader. It registers the declared services, extension points and
// extensions, actions and groups, tool windows, settings pages and notification groups, and runs
// the project's startup activities.
package com.intellij.idea

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.CoreProjectEnvironment
import com.intellij.ide.plugins.ActionDescriptorName
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.lang.ParserDefinition
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextParserDefinition
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValueSource
import com.intellij.openapi.util.registry.ValueWithSource
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiTreeChangeListener
import com.intellij.psi.impl.PsiTreeChangePreprocessor
import com.intellij.util.xml.dom.XmlElement
import java.lang.reflect.Modifier
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.IdentityHashMap
import java.util.ResourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class StandinHost(val projectDir: Path, val stateStore: StandinStateStore = StandinStateStore()) {
  val disposable: Disposable = Disposer.newDisposable("stand-in host")
  val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val projectScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val appEnvironment =
    object : com.intellij.core.JavaCoreApplicationEnvironment(disposable, false) {
      override fun createLocalFileSystem(): com.intellij.openapi.vfs.local.CoreLocalFileSystem = com.intellij.openapi.vfs.LocalFileSystem()

      override fun createApplication(parentDisposable: Disposable): MockApplication = StandinApplication(parentDisposable)
    }
  val projectEnvironment =
    object : com.intellij.core.JavaCoreProjectEnvironment(disposable, appEnvironment) {
      override fun createProject(parent: org.picocontainer.PicoContainer, parentDisposable: Disposable): MockProject =
        StandinProject(parent, parentDisposable)
    }
  val application: MockApplication get() = appEnvironment.application
  val project: MockProject get() = projectEnvironment.project
  val descriptor: IdeaPluginDescriptorImpl = loadDescriptor(PLUGIN_XML)

  /** The host's own extension points and extensions (META-INF/standin-host.xml of the stubs). */
  val hostDescriptor: IdeaPluginDescriptorImpl? = javaClass.classLoader.getResource(HOST_XML)?.let { loadDescriptor(HOST_XML) }

  /** Settings pages in the order plugin.xml declares them, created when the Settings dialog opens. */
  val configurableFactories = mutableListOf<Pair<String, () -> Configurable?>>()
  val startupActivities = mutableListOf<ProjectActivity>()

  init {
    application.picoContainer.registerComponentInstance(CoroutineScope::class.java.name, appScope)
    project.picoContainer.registerComponentInstance(CoroutineScope::class.java.name, projectScope)
    appEnvironment.registerApplicationService(ActionManager::class.java, ActionManager())
    appEnvironment.registerApplicationService(NotificationGroupManager::class.java, NotificationGroupManager())
    // The platform's EDT dispatcher (Dispatchers.EDT) is Swing's event thread.
    appEnvironment.registerApplicationService(
      com.intellij.openapi.application.CoroutineSupport::class.java,
      object : com.intellij.openapi.application.CoroutineSupport {
        override fun edtDispatcher() = kotlinx.coroutines.Dispatchers.Main

        override fun uiDispatcher() = kotlinx.coroutines.Dispatchers.Main
      },
    )
    // Documents without the IDE's threading checks, which need the platform's own coroutines library.
    application.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
    appEnvironment.registerApplicationService(FileDocumentManager::class.java, StandinFileDocumentManager())
    appEnvironment.registerApplicationService(com.intellij.ide.util.PsiNavigationSupport::class.java, StandinPsiNavigationSupport())
    // PSI changes (such as a reloaded file's) check that they run where the platform allows writing, and go to the
    // project's tree change preprocessors and listeners.
    appEnvironment.registerApplicationService(com.intellij.openapi.application.TransactionGuard::class.java, com.intellij.openapi.application.TransactionGuardImpl())
    // Java references resolve through the augment providers (none here).
    CoreApplicationEnvironment.registerApplicationExtensionPoint(com.intellij.psi.augment.PsiAugmentProvider.EP_NAME, com.intellij.psi.augment.PsiAugmentProvider::class.java)
    CoreApplicationEnvironment.registerExtensionPoint(project.extensionArea, PsiTreeChangePreprocessor.EP.name, PsiTreeChangePreprocessor::class.java)
    CoreApplicationEnvironment.registerExtensionPoint(project.extensionArea, PsiTreeChangeListener.EP.name, PsiTreeChangeListener::class.java)
    project.registerService(ToolWindowManager::class.java, ToolWindowManager(project))
    appEnvironment.registerFileType(PlainTextFileType.INSTANCE, PLAIN_TEXT_EXTENSIONS)
    appEnvironment.registerParserDefinition(PlainTextParserDefinition())
    appEnvironment.registerFileType(StandinXmlFileType, "xml")
    appEnvironment.registerParserDefinition(StandinXmlParserDefinition())
    StandinJvmLanguages.register(appEnvironment, projectEnvironment, projectDir)
    registerPlugin()
    current = this
  }

  private fun loadDescriptor(path: String): IdeaPluginDescriptorImpl {
    val url = javaClass.classLoader.getResource(path) ?: error("$path is not on the class path")
    val root: Path =
      if (url.protocol == "jar") Paths.get(java.net.URI(url.path.substringBefore("!")))
      else Paths.get(url.toURI()).parent.parent
    // The core's own plugin.xml reader; Kotlin-internal, so reached through its JVM name.
    val loader = Class.forName("com.intellij.ide.plugins.PluginDescriptorLoader")
    return loader.getMethod("loadForCoreEnv", Path::class.java, String::class.java).invoke(null, root, path.substringAfter("META-INF/"))
      as IdeaPluginDescriptorImpl? ?: error("Cannot read $url")
  }

  private fun registerPlugin() {
    val descriptors = listOfNotNull(hostDescriptor, descriptor)
    for (d in descriptors) {
      d.appContainerDescriptor.services.forEach { registerService(application, it.serviceInterface, it.serviceImplementation) }
      d.projectContainerDescriptor.services.forEach { registerService(project, it.serviceInterface, it.serviceImplementation) }
      for ((area, container) in listOf(application.extensionArea to d.appContainerDescriptor, project.extensionArea to d.projectContainerDescriptor)) {
        area.registerExtensionPoints(container.extensionPoints ?: emptyList(), d)
      }
    }
    for (d in descriptors) {
      for ((area, container) in listOf(application.extensionArea to d.appContainerDescriptor, project.extensionArea to d.projectContainerDescriptor)) {
        d.registerExtensions(area.nameToPointMap, container, null)
      }
    }
    // The project listeners plugin.xml declares, each on its topic (the topic field of its listener interface).
    for (d in descriptors) d.projectContainerDescriptor.listeners?.forEach { l ->
      val topicClass = loadClass(l.topicClassName)
      @Suppress("UNCHECKED_CAST")
      val topic = topicClass.fields.map { it.get(null) }.filterIsInstance<com.intellij.util.messages.Topic<*>>().first { it.listenerClass == topicClass } as com.intellij.util.messages.Topic<Any>
      project.messageBus.connect(project).subscribe(topic, instantiate(l.listenerClassName))
    }
    // Registry keys that plugin.xml declares, at their default values (the core's Registry reads only its own bundle).
    hostExtensions("registryKey").forEach {
      Registry.getInstance().getStoredProperties()
        .putIfAbsent(it.getAttributeValue("key")!!, ValueWithSource(it.getAttributeValue("defaultValue")!!, RegistryValueSource.SYSTEM))
    }
    hostExtensions("notificationGroup").forEach {
      val id = it.getAttributeValue("id")!!
      NotificationGroupManager.getInstance().groups[id] = NotificationGroup(id)
    }
    hostExtensions("fileType").forEach { e ->
      val type = loadClass(e.getAttributeValue("implementationClass")!!).getField(e.getAttributeValue("fieldName") ?: "INSTANCE")
      appEnvironment.registerFileType(type.get(null) as FileType, e.getAttributeValue("extensions")!!)
    }
    hostExtensions("lang.parserDefinition").forEach {
      appEnvironment.registerParserDefinition(instantiate(it.getAttributeValue("implementationClass")!!) as ParserDefinition)
    }
    ExtensionPointName<ColorSettingsPage>("com.intellij.colorSettingsPage").extensionList.forEach { page ->
      configurableFactories += "Color Scheme: ${page.getDisplayName()}" to { ColorSettingsConfigurable(page) }
    }
    hostExtensions("postStartupActivity").forEach { startupActivities += instantiate(it.getAttributeValue("implementation")!!) as ProjectActivity }
    hostExtensions("applicationInitializedListener").forEach {
      val listener = instantiate(it.getAttributeValue("implementation")!!) as com.intellij.ide.ApplicationInitializedListener
      runBlocking { listener.execute() }
    }
    for (tag in listOf("applicationConfigurable", "projectConfigurable")) {
      hostExtensions(tag).forEach { e ->
        val name = e.getAttributeValue("displayName") ?: e.getAttributeValue("key") ?: e.getAttributeValue("id")!!
        configurableFactories += name to {
          e.getAttributeValue("instance")?.let { instantiate(it) as Configurable }
            ?: (instantiate(e.getAttributeValue("provider")!!) as ConfigurableProvider).takeIf { it.canCreateConfigurable() }?.createConfigurable()
        }
      }
    }
    hostExtensions("toolWindow").forEach { e ->
      val id = e.getAttributeValue("id")!!
      val icon = e.getAttributeValue("icon")?.let { IconLoader.getIcon(it, javaClass) }
      var factory: ToolWindowFactory? = null
      ToolWindowManager.getInstance(project).toolWindows[id] =
        ToolWindow(id, project, icon) { window ->
          if (factory == null) {
            factory = instantiate(e.getAttributeValue("factoryClass")!!) as ToolWindowFactory
            factory!!.init(window)
            factory!!.createToolWindowContent(project, window)
          }
          toolWindowShown(window)
        }
    }
    registerActions()
  }

  /** Called when a tool window is shown; the main window puts it on screen. */
  var toolWindowShown: (ToolWindow) -> Unit = {}

  /** The extensions (the host's own, then the plug-in's) of a platform extension point that the host itself serves; the loader keeps no element for a lone "implementation". */
  private fun hostExtensions(tag: String): List<XmlElement> =
    listOfNotNull(hostDescriptor, descriptor).flatMap { it.epNameToExtensions["com.intellij.$tag"].orEmpty() }.map {
      it.element ?: XmlElement(tag, mapOf("implementation" to it.implementation!!), emptyList(), null)
    }

  private fun registerService(container: ComponentManager, iface: String?, impl: String?) {
    val implClass = loadClass(impl ?: iface!!)
    val pico = (container as com.intellij.mock.MockComponentManager).picoContainer
    // One instance however many threads ask for it first: the core's adapter does not guard its creation.
    val adapter = pico.registerComponentImplementation(iface ?: impl!!, implClass)
    pico.unregisterComponent(adapter.componentKey)
    pico.registerComponent(object : org.picocontainer.ComponentAdapter by adapter {
      override fun getComponentInstance(): Any = synchronized(this) { adapter.componentInstance }
    })
  }

  private fun registerActions() {
    val manager = ActionManager.getInstance()
    val bundle = descriptor.actions.firstNotNullOfOrNull { it.resourceBundle }?.let { ResourceBundle.getBundle(it) }
    fun text(e: XmlElement, kind: String): String? {
      val id = e.getAttributeValue("id")
      return e.getAttributeValue("text") ?: bundle?.takeIf { it.containsKey("$kind.$id.text") }?.getString("$kind.$id.text")
    }
    fun register(e: XmlElement, parent: DefaultActionGroup?): AnAction? {
      val action: AnAction =
        when (e.name) {
          "action" -> instantiate(e.getAttributeValue("class")!!) as AnAction
          "group" -> (e.getAttributeValue("class")?.let { instantiate(it) } ?: DefaultActionGroup(null, e.getAttributeValue("popup") == "true")) as AnAction
          "reference" -> manager.getAction(e.getAttributeValue("ref") ?: e.getAttributeValue("id")!!) ?: return null
          else -> return null
        }
      val id = e.getAttributeValue("id")
      if (e.name != "reference") {
        if (action.templatePresentation.text == null) action.templatePresentation.text = text(e, e.name) ?: id
        e.getAttributeValue("description")?.let { action.templatePresentation.description = it }
        e.getAttributeValue("icon")?.takeIf { it.startsWith("/") }?.let { action.templatePresentation.icon = IconLoader.getIcon(it, javaClass) }
        if (id != null) manager.registerAction(id, action)
      }
      parent?.add(action)
      if (action is DefaultActionGroup) e.children.forEach { register(it, action) }
      e.children.filter { it.name == "add-to-group" }.forEach { addTo ->
        (manager.getAction(addTo.getAttributeValue("group-id")!!) as? DefaultActionGroup)?.add(action)
      }
      return action
    }
    listOfNotNull(hostDescriptor, descriptor).flatMap { it.actions }.filter { it.name == ActionDescriptorName.action || it.name == ActionDescriptorName.group }
      .forEach { register(it.element, null) }
    hostExtensions("actionConfigurationCustomizer").forEach {
      (instantiate(it.getAttributeValue("implementation")!!) as com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer).customize(manager)
    }
  }

  /** Runs the startup activities of the open project. */
  fun runStartupActivities() {
    startupActivities.forEach { activity -> projectScope.launch { activity.execute(project) } }
  }

  fun loadClass(name: String): Class<*> = Class.forName(name, true, javaClass.classLoader)

  /** Creates a plug-in class the way the platform does: with the project, a coroutine scope, both, or nothing. */
  fun instantiate(className: String): Any {
    val cls = loadClass(className)
    val ctors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (ctor in ctors) {
      val args = ctor.parameterTypes.map { type ->
        when {
          Project::class.java.isAssignableFrom(type) -> project
          type == CoroutineScope::class.java -> projectScope
          else -> null
        }
      }
      if (args.any { it == null }) continue
      ctor.isAccessible = true
      return ctor.newInstance(*args.toTypedArray())
    }
    error("No constructor of $className takes (), (Project) or (CoroutineScope)")
  }

  fun findFile(path: Path): VirtualFile? = appEnvironment.localFileSystem.findFileByNioFile(path)

  private var disposed = false

  fun dispose() {
    if (disposed) return
    disposed = true
    application.messageBus.syncPublisher(com.intellij.openapi.project.ProjectCloseListener.TOPIC).projectClosingBeforeSave(project)
    stateStore.saveAll()
    appScope.cancel()
    projectScope.cancel()
    // As the IDE does on closing, the work started in the project ends before it is disposed (a listener's background
    // check would otherwise reach the next application through ApplicationManager); a blocked one is waited for 2 s.
    runBlocking { withTimeoutOrNull(2_000) { projectScope.coroutineContext.job.join(); appScope.coroutineContext.job.join() } }
    Disposer.dispose(disposable)
    if (current === this) current = null
  }

  /** Closes this project and opens [dir] in a new host with the same settings; [projectOpened] is told (the main window follows). */
  fun openProject(dir: Path): StandinHost {
    dispose()
    return StandinHost(dir.normalize(), stateStore).also { projectOpened(it) }
  }

  /** The application: keeps the state of each stateful service from the config folder. */
  private inner class StandinApplication(parent: Disposable) : MockApplication(parent) {
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /** The stand-in is a running IDE, not a test fixture. */
    override fun isUnitTestMode(): Boolean = false

    /** A service is handed out once its state is loaded, also to a thread that asks while another loads it. */
    override fun registerComponentInDisposer(o: Any?) {
      super.registerComponentInDisposer(o)
      if (o != null) synchronized(seen) { if (seen.add(o)) stateStore.load(o, projectDir = null) }
    }
  }

  /** The project: its folder, and light project services created on first use. */
  private inner class StandinProject(parent: org.picocontainer.PicoContainer, parentDisposable: Disposable) :
    MockProject(parent, parentDisposable) {
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    override fun getBasePath(): String = projectDir.toString()

    override fun getName(): String = projectDir.fileName.toString()

    override fun getBaseDir(): VirtualFile? = findFile(projectDir)

    /** One instance per service, however many threads ask for it first (the core's container does not guard its creation). */
    override fun <T : Any?> getService(serviceClass: Class<T>): T? {
      synchronized(this) {
        super.getService(serviceClass)?.let { return it }
        val annotation = serviceClass.getAnnotation(Service::class.java) ?: return null
        if (!Modifier.isFinal(serviceClass.modifiers) || Service.Level.PROJECT !in annotation.value) return null
        if (picoContainer.getComponentAdapter(serviceClass.name) == null) {
          picoContainer.registerComponentImplementation(serviceClass.name, serviceClass)
        }
        return super.getService(serviceClass)
      }
    }

    override fun registerComponentInDisposer(o: Any?) {
      super.registerComponentInDisposer(o)
      if (o != null && seen.add(o)) stateStore.load(o, projectDir)
    }
  }

  companion object {
    const val PLUGIN_XML = "META-INF/plugin.xml"
    const val HOST_XML = "META-INF/standin-host.xml"
    const val PLAIN_TEXT_EXTENSIONS = "txt;md;json;properties;gradle;toml;yaml;yml"

    init {
      // The core's PathManager looks for an installation home; the stand-in's is its own folder.
      if (System.getProperty("idea.home.path") == null) {
        val home = java.nio.file.Files.createDirectories(Paths.get(System.getProperty("user.home"), ".standin-host"))
        System.setProperty("idea.home.path", home.toString())
      }
      // The config folder of -Dstandin.config is the platform's config path too (where the plug-in keeps files of its own),
      // also over the placeholder that the Kotlin compiler leaves there when `mvn compile exec:java` runs it in this JVM.
      if (System.getProperty("idea.config.path").let { it == null || it == "some/non/existent/path" }) {
        System.getProperty("standin.config")?.let { System.setProperty("idea.config.path", it) }
      }
      // Messages published on the core's message bus take the thread's context from a thread local,
      // not from the platform's own coroutines library, which the core jar lacks.
      if (System.getProperty("ide.enable.implicit.blocking.context") == null) System.setProperty("ide.enable.implicit.blocking.context", "false")
    }

    /** The running host, for the parts of the stand-in that the plug-in reaches through static calls. */
    @Volatile var current: StandinHost? = null

    /** Told of each project opened after the first (the start shows its main window). */
    var projectOpened: (StandinHost) -> Unit = {}
  }
}
