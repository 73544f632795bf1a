/*
 * Finds the Compose preview methods among compiled classes by reading class files with ASM,
 * without loading them. Only classes under the overlay directory are scanned for methods; each
 * method annotation is expanded to its @Preview uses, either the annotation itself or the @Preview
 * annotations on a multipreview annotation class. That class is looked up in the overlay, then the
 * compiler output folders, then the class-root folders, and the answer is cached per descriptor.
 * Methods with at least one @Preview become ComposePreviewMethod values carrying their annotation
 * and parameter values.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.preview.multipreview.AnnotationRepresentation
import com.android.tools.preview.multipreview.ComposePreviewMethod
import com.android.tools.preview.multipreview.MethodRepresentation
import com.android.tools.preview.multipreview.ParameterRepresentation
import java.io.File
import java.nio.file.Path
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

private const val PREVIEW = "Landroidx/compose/ui/tooling/preview/Preview;"

/** One annotation on a compiled method or class, with the values set on it. */
private class AnnotationUse(val descriptor: String, val values: MutableMap<String, Any> = mutableMapOf())

/**
 * fqn is the dotted class name, a dot and the method name; parameters holds one list per argument
 * of the method descriptor, in order, and an empty list where an argument has no annotations.
 */
private class CompiledMethod(val fqn: String, val annotations: List<AnnotationUse>, val parameters: List<List<AnnotationUse>>)

/**
 * The methods of the classes in [overlayDirectory] that carry @Preview, directly or through a
 * multipreview annotation (an annotation class that carries @Preview) found in [overlayDirectory],
 * [compilerOutputDirs] or the folders of [classRoots].
 */
internal fun discoverComposePreviewMethodsInBackground(compilerOutputDirs: List<File>, classRoots: List<File>, overlayDirectory: Path): List<ComposePreviewMethod> {
  /**
   * The overlay comes first, so its copy of an annotation class wins over the other folders; class
   * roots that are not directories are left out, because the lookup builds a file path inside each
   * folder.
   */
  val searchDirs = listOf(overlayDirectory.toFile()) + compilerOutputDirs + classRoots.filter { it.isDirectory }
  val multipreviews = mutableMapOf<String, List<AnnotationUse>>()
  fun previewsOf(annotation: AnnotationUse): List<AnnotationUse> =
    if (annotation.descriptor == PREVIEW) listOf(annotation)
    else multipreviews.getOrPut(annotation.descriptor) {
      // For example, "Lcom/example/Previews;" becomes "com/example/Previews.class", relative to
      // each search folder.
      val path = annotation.descriptor.removePrefix("L").removeSuffix(";") + ".class"
      // Only @Preview annotations placed directly on the annotation class are taken; an annotation
      // class found in no folder gives no previews.
      searchDirs.map { File(it, path) }.firstOrNull { it.isFile }?.let { readClass(it).second.filter { a -> a.descriptor == PREVIEW } }.orEmpty()
    }
  /**
   * walk() visits the whole overlay tree; every method of every class file is read, including
   * methods without annotations, which drop out in the next step.
   */
  return overlayDirectory.toFile().walk().filter { it.extension == "class" }.flatMap { readClass(it).first }.mapNotNull { method ->
    val previews = method.annotations.flatMap(::previewsOf)
    if (previews.isEmpty()) null
    else ComposePreviewMethod(
      MethodRepresentation(method.fqn, method.parameters.map { ParameterRepresentation(it.flatMap { a -> a.values.entries }.associate { e -> e.key to e.value }) }),
      previews.map { AnnotationRepresentation(it.values) },
    )
  }.toList()
}

/** The methods of the class file [file], and the annotations of the class itself. */
private fun readClass(file: File): Pair<List<CompiledMethod>, List<AnnotationUse>> {
  val methods = mutableListOf<CompiledMethod>()
  val classAnnotations = mutableListOf<AnnotationUse>()
  // The AnnotationUse is added to the list before ASM reports its values, and the returned visitor
  // fills in those values as they arrive. Only values passed to visit are recorded, since
  // visitEnum, visitArray and visitAnnotation are not overridden.
  fun collect(list: MutableList<AnnotationUse>, descriptor: String): AnnotationVisitor {
    val use = AnnotationUse(descriptor).also(list::add)
    return object : AnnotationVisitor(Opcodes.ASM9) {
      override fun visit(name: String?, value: Any?) {
        // Null names or values are skipped, so values only ever holds non-null entries.
        if (name != null && value != null) use.values[name] = value
      }
    }
  }
  // SKIP_CODE leaves out method bodies, since only names, descriptors and annotations are needed.
  ClassReader(file.readBytes()).accept(
    object : ClassVisitor(Opcodes.ASM9) {
      private var className = ""

      override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
        // ASM gives the internal name with slashes, such as "com/example/MainKt", which becomes
        // "com.example.MainKt".
        className = name.replace('/', '.')
      }

      override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor = collect(classAnnotations, descriptor)

      override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor {
        val annotations = mutableListOf<AnnotationUse>()
        val parameters = mutableMapOf<Int, MutableList<AnnotationUse>>()
        // The argument count comes from the method descriptor, so the parameter list has exactly
        // that many entries even when only some parameters are annotated.
        val count = Type.getArgumentTypes(descriptor).size
        return object : MethodVisitor(Opcodes.ASM9) {
          override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor = collect(annotations, descriptor)

          /**
           * ASM passes the parameter index, and the list for that index is created on first use.
           */
          override fun visitParameterAnnotation(parameter: Int, descriptor: String, visible: Boolean): AnnotationVisitor =
            collect(parameters.getOrPut(parameter) { mutableListOf() }, descriptor)

          /**
           * visitEnd runs after all of the method's annotations have been visited, so the
           * CompiledMethod is built with complete lists.
           */
          override fun visitEnd() {
            methods += CompiledMethod("$className.$name", annotations, (0 until count).map { parameters[it].orEmpty() })
          }
        }
      }
    },
    ClassReader.SKIP_CODE,
  )
  return methods to classAnnotations
}
