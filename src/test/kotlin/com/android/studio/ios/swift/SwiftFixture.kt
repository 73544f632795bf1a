/*
 * Shares one StandinHost on a temporary project across all the Swift tests and makes files, PSI
 * files and editors in it from source text. Each new file gets a fresh numbered name, so tests
 * never overwrite each other's files. Editors are made and driven on the Swing event thread
 * through onEdt, which also lets the events they queue run. SAMPLE is a Swift source that holds
 * every declaration, comment and literal form the tests check. outline flattens the structure view
 * of any text into one string that can be compared.
 */
package com.android.studio.ios.swift

import com.android.studio.ios.swift.structure.SwiftStructureViewElement
import com.intellij.idea.StandinEditor
import com.intellij.idea.StandinHost
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Files
import javax.swing.SwingUtilities

/** One stand-in host on a temporary project, shared by the Swift tests, and the Swift source they open. */
object SwiftFixture {
  /**
   * The ''' marks become triple quotes only after trimIndent, because a triple quote would end
   * this Kotlin raw string.
   */
  val SAMPLE = """
    import Foundation

    /// A shape that can be drawn.
    protocol Drawable {
        func draw() -> String
    }

    /* Colours that a shape
       can take. */
    enum Colour: String {
        case red = "r", green, blue
    }

    struct Point {
        var x: Double
        var y: Double
        static let origin = Point(x: 0, y: 0)
    }

    class Canvas {
        private var shapes: [Drawable] = []
        let title = '''
            Canvas "one"
            of shapes
            '''

        func add(_ shape: Drawable, at point: Point) {
            // Keep the shape.
            shapes.append(shape)
            print("added \(shape.draw()) at \(point.x)")
        }
    }

    extension Point: Drawable {
        func draw() -> String { "(\(x), \(y))" }
    }

  """.trimIndent().replace("'''", "\"\"\"")

  /**
   * Made on first use and kept for the whole run, so every test shares one project and the files
   * they make accumulate there.
   */
  val host: StandinHost by lazy { StandinHost(Files.createTempDirectory("swift-test")) }
  /**
   * Counts the files made so far, giving File0.swift, File1.swift and so on.
   */
  private var count = 0

  /** A new file of the project holding [text]. */
  fun file(text: String): VirtualFile {
    val path = host.projectDir.resolve("File${count++}.swift")
    Files.writeString(path, text)
    // A null from findFile fails the calling test at once.
    return host.findFile(path)!!
  }

  fun psiFile(text: String): PsiFile = PsiManager.getInstance(host.project).findFile(file(text))!!

  /** A stand-in editor on a new file holding [text], made on the event thread. */
  fun editor(text: String): StandinEditor {
    val file = file(text)
    // The editor is built on the event thread, as Swing components require, around the document
    // the platform holds for the file.
    return onEdt { StandinEditor(host, file, FileDocumentManager.getInstance().getDocument(file)!!) }
  }

  /** Runs [block] on the event thread, then lets the events it queued run. */
  fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // Catching inside the event thread carries a thrown failure back to the caller, where
    // getOrThrow throws it again.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    // A second, empty invokeAndWait returns only after every event the block queued ahead of it
    // has run.
    SwingUtilities.invokeAndWait {}
    return result!!.getOrThrow()
  }

  /** The declarations of [text] as the structure view shows them: `name{child,child}`. */
  fun outline(text: String): String {
    // An element with no children shows only its text, because takeIf drops an empty "{}". A leaf
    // reads "red" and a parent reads "Colour{red,green,blue}".
    fun show(element: TreeElement): String =
      element.getPresentation().presentableText + element.getChildren().joinToString(",", "{", "}", transform = ::show).takeIf { it != "{}" }.orEmpty()
    // Starts below the file element, so the result lists the top-level declarations, joined by
    // commas.
    return SwiftStructureViewElement(psiFile(text).node).getChildren().joinToString(",", transform = ::show)
  }
}
