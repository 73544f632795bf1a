// Stand-in for the Android IDE's fast preview compiler (com.android.tools.idea.editors.fast): a file
// with a syntax error fails to compile; otherwise each class of a Kotlin file (its file facade for the
// top-level functions) is written as a class file with its functions and their annotations, as the
// previews are read from compiled code.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import java.io.File
import java.nio.file.Files
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.org.objectweb.asm.ClassWriter
import org.jetbrains.org.objectweb.asm.Opcodes

class FastPreviewManager private constructor(private val project: Project) {
  /** Compiles [file]; the result and the folder of the class files. */
  suspend fun compileRequest(file: PsiFile, buildTarget: BuildTargetReference): Pair<CompilationResult, String> {
    val output = Files.createTempDirectory("fast-preview").toFile()
    val result =
      readAction {
        val error = PsiTreeUtil.findChildOfType(file, PsiErrorElement::class.java)
        when {
          error != null -> {
            val line = file.viewProvider.document?.getLineNumber(error.textOffset)?.plus(1)
            CompilationResult.CompilationError(IllegalStateException("${file.name}:${line ?: "?"}: ${error.errorDescription}"))
          }
          file !is KtFile -> CompilationResult.CompilationError(IllegalStateException("${file.name} is not a Kotlin file"))
          else -> {
            writeClasses(file, output)
            CompilationResult.Success
          }
        }
      }
    return result to output.path
  }

  private fun writeClasses(file: KtFile, output: File) {
    val facade = JvmFileClassUtil.getFileClassInfoNoResolve(file).facadeClassFqName.asString()
    PsiTreeUtil.findChildrenOfType(file, KtNamedFunction::class.java)
      .groupBy { PsiTreeUtil.getParentOfType(it, KtClassOrObject::class.java)?.fqName?.asString() ?: facade }
      .forEach { (owner, functions) ->
        val internalName = owner.replace('.', '/')
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, internalName, null, "java/lang/Object", null)
        functions.forEach { function ->
          val method = writer.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, function.name, "()V", null, null)
          function.annotationEntries.forEach { annotation ->
            val visitor = method.visitAnnotation("L${annotationName(file, annotation).replace('.', '/')};", true)
            annotation.valueArguments.forEach { argument ->
              val name = argument.getArgumentName()?.asName?.asString() ?: "value"
              when (val value = argument.getArgumentExpression()) {
                is KtStringTemplateExpression -> visitor.visit(name, value.text.removeSurrounding("\""))
                is KtConstantExpression -> value.text.let { it.toIntOrNull() ?: it.toBooleanStrictOrNull() }?.let { visitor.visit(name, it) }
                else -> {}
              }
            }
            visitor.visitEnd()
          }
          method.visitEnd()
        }
        writer.visitEnd()
        File(output, "$internalName.class").apply { parentFile.mkdirs() }.writeBytes(writer.toByteArray())
      }
  }

  /** The annotation's qualified name, by the file's imports, else in the file's package. */
  private fun annotationName(file: KtFile, annotation: KtAnnotationEntry): String {
    val shortName = annotation.shortName?.asString().orEmpty()
    return file.importDirectives.firstOrNull { it.importedFqName?.shortName()?.asString() == shortName }?.importedFqName?.asString()
      ?: file.packageFqName.child(org.jetbrains.kotlin.name.Name.identifier(shortName)).asString()
  }

  companion object {
    /**
     * Returns a new manager on each call, where the IDE's manager is one service per project.
     */
    @JvmStatic fun getInstance(project: Project): FastPreviewManager = FastPreviewManager(project)
  }
}
