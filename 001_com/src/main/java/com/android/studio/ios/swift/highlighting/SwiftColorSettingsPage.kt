/*
 * Supplies the editor's color settings page for Swift: it lists the configurable highlighting
 * categories and a preview sample, and it returns the highlighter that colors that sample. The
 * preview gets its colors from two sources. Tokens are colored by the SwiftSyntaxHighlighter from
 * getHighlighter, and `<tag>` spans in the demo text are colored through the tag map. All the data
 * lives in a private companion, so every page instance shares the same descriptor array, tag map
 * and sample text.
 */
package com.android.studio.ios.swift.highlighting

import com.android.studio.ios.swift.SwiftFileType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.Icon

/**
 * Color settings page listing the configurable Swift highlighting categories
 * plus a sample file used for the live preview.
 */
class SwiftColorSettingsPage : ColorSettingsPage {

    /**
     * Reuses the Swift file type's icon, so the page and Swift files show the same icon.
     */
    override fun getIcon(): Icon = SwiftFileType.icon

    /**
     * A new highlighter is built on each call; it colors the sample's plain tokens, such as
     * keywords, numbers, comments, attributes, directives and punctuation, which carry no tags.
     */
    override fun getHighlighter(): SyntaxHighlighter = SwiftSyntaxHighlighter()

    /**
     * Returned with its tags still in it; the page removes the tags and applies the keys from TAGS
     * to the enclosed text.
     */
    override fun getDemoText(): String = DEMO_TEXT

    /** `<tag>name</tag>` spans in [DEMO_TEXT] color that name with the mapped key. */
    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = TAGS

    /**
     * Returns the shared companion array itself rather than a copy, so changing its contents would
     * change what every later call returns.
     */
    override fun getAttributeDescriptors(): Array<AttributesDescriptor> = DESCRIPTORS

    /**
     * Empty, so the page offers only text attribute settings and no plain color settings.
     */
    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY

    /**
     * Named after the file type, which keeps the page title in step with the language's display
     * name.
     */
    override fun getDisplayName(): String = SwiftFileType.name

    /**
     * Built once and shared, because the page's getters return these objects directly.
     */
    private companion object {
        /**
         * Each label is shown in the settings tree, and "//" splits a label into a group and an
         * entry. For example, "Comments//Line comment" appears as "Line comment" under "Comments".
         * Only the keys listed here can be edited on this page.
         */
        private val DESCRIPTORS = arrayOf(
            AttributesDescriptor("Keyword", SwiftSyntaxHighlighter.KEYWORD),
            AttributesDescriptor("String//String text", SwiftSyntaxHighlighter.STRING),
            AttributesDescriptor("String//Escape sequence", SwiftSyntaxHighlighter.STRING_ESCAPE),
            AttributesDescriptor("String//Interpolated expression", SwiftSyntaxHighlighter.INTERPOLATED_EXPRESSION),
            AttributesDescriptor("Number", SwiftSyntaxHighlighter.NUMBER),
            AttributesDescriptor("Comments//Line comment", SwiftSyntaxHighlighter.LINE_COMMENT),
            AttributesDescriptor("Comments//Block comment", SwiftSyntaxHighlighter.BLOCK_COMMENT),
            AttributesDescriptor("Comments//Documentation comment", SwiftSyntaxHighlighter.DOC_COMMENT),
            AttributesDescriptor("Attribute", SwiftSyntaxHighlighter.ATTRIBUTE),
            AttributesDescriptor("Compiler directive", SwiftSyntaxHighlighter.DIRECTIVE),
            AttributesDescriptor("Operator", SwiftSyntaxHighlighter.OPERATOR),
            AttributesDescriptor("Braces and Operators//Parentheses", SwiftSyntaxHighlighter.PARENTHESES),
            AttributesDescriptor("Braces and Operators//Brackets", SwiftSyntaxHighlighter.BRACKETS),
            AttributesDescriptor("Braces and Operators//Braces", SwiftSyntaxHighlighter.BRACES),
            AttributesDescriptor("Braces and Operators//Comma", SwiftSyntaxHighlighter.COMMA),
            AttributesDescriptor("Braces and Operators//Semicolon", SwiftSyntaxHighlighter.SEMICOLON),
            AttributesDescriptor("Braces and Operators//Dot", SwiftSyntaxHighlighter.DOT),
            AttributesDescriptor("Types//Type declaration", SwiftSyntaxHighlighter.TYPE_DECLARATION),
            AttributesDescriptor("Types//Protocol declaration", SwiftSyntaxHighlighter.PROTOCOL_DECLARATION),
            AttributesDescriptor("Types//Type reference", SwiftSyntaxHighlighter.TYPE_REFERENCE),
            AttributesDescriptor("Types//Type parameter", SwiftSyntaxHighlighter.TYPE_PARAMETER),
            AttributesDescriptor("Functions//Function declaration", SwiftSyntaxHighlighter.FUNCTION_DECLARATION),
            AttributesDescriptor("Functions//Function call", SwiftSyntaxHighlighter.FUNCTION_CALL),
            AttributesDescriptor("Parameter", SwiftSyntaxHighlighter.PARAMETER),
            AttributesDescriptor("Label", SwiftSyntaxHighlighter.LABEL),
            AttributesDescriptor("Properties and Variables//Instance property", SwiftSyntaxHighlighter.PROPERTY),
            AttributesDescriptor("Properties and Variables//Static property", SwiftSyntaxHighlighter.STATIC_PROPERTY),
            AttributesDescriptor("Properties and Variables//Enum case", SwiftSyntaxHighlighter.ENUM_CASE),
            AttributesDescriptor("Properties and Variables//Global variable", SwiftSyntaxHighlighter.GLOBAL_VARIABLE),
            AttributesDescriptor("Properties and Variables//Local variable", SwiftSyntaxHighlighter.LOCAL_VARIABLE),
        )

        /**
         * Tag names must match the tags in DEMO_TEXT exactly; all fifteen are used there. Each
         * tag's key also appears in DESCRIPTORS, so editing that entry recolors the tagged preview
         * text. For example, in `"\(prefix)"` the `\(` and `)` are tagged esc and `prefix` is
         * tagged interp.
         */
        private val TAGS = mapOf(
            "typeDecl" to SwiftSyntaxHighlighter.TYPE_DECLARATION,
            "protocolDecl" to SwiftSyntaxHighlighter.PROTOCOL_DECLARATION,
            "typeRef" to SwiftSyntaxHighlighter.TYPE_REFERENCE,
            "typeParam" to SwiftSyntaxHighlighter.TYPE_PARAMETER,
            "funcDecl" to SwiftSyntaxHighlighter.FUNCTION_DECLARATION,
            "call" to SwiftSyntaxHighlighter.FUNCTION_CALL,
            "param" to SwiftSyntaxHighlighter.PARAMETER,
            "label" to SwiftSyntaxHighlighter.LABEL,
            "prop" to SwiftSyntaxHighlighter.PROPERTY,
            "staticProp" to SwiftSyntaxHighlighter.STATIC_PROPERTY,
            "enumCase" to SwiftSyntaxHighlighter.ENUM_CASE,
            "global" to SwiftSyntaxHighlighter.GLOBAL_VARIABLE,
            "local" to SwiftSyntaxHighlighter.LOCAL_VARIABLE,
            "esc" to SwiftSyntaxHighlighter.STRING_ESCAPE,
            "interp" to SwiftSyntaxHighlighter.INTERPOLATED_EXPRESSION,
        )

        // Sample Swift source; tagged spans are colored with the keys in TAGS.
        private val DEMO_TEXT = """
            import SwiftUI

            /// A view that counts taps.
            @MainActor
            struct <typeDecl>CounterView</typeDecl>: <typeRef>View</typeRef> {
                static let <staticProp>maximum</staticProp> = 99
                @State private var <prop>count</prop> = 0
                let <prop>prefix</prop>: <typeRef>String</typeRef> = "Taps"

                var <prop>body</prop>: some <typeRef>View</typeRef> {
                    /* The label shows the current count. */
                    <typeRef>Button</typeRef>("<esc>\(</esc><interp>prefix</interp><esc>)</esc>: <esc>\(</esc><interp>count</interp><esc>)</esc>") { <prop>count</prop> += 1 }
                }

                func <funcDecl>increment</funcDecl><<typeParam>T</typeParam>>(<param>by</param> <param>step</param>: <typeParam>T</typeParam>) {
                    let <local>next</local> = <prop>count</prop> + <param>step</param>
                    <label>loop</label>: while <local>next</local> > <typeRef>CounterView</typeRef>.<staticProp>maximum</staticProp> { break <label>loop</label> }
                    <call>print</call>("Next: <esc>\(</esc><interp>next</interp><esc>)</esc><esc>\n</esc>")
                }
            }

            protocol <protocolDecl>Resettable</protocolDecl> {}
            enum <typeDecl>Mode</typeDecl> { case <enumCase>light</enumCase>, <enumCase>dark</enumCase> }

            #if DEBUG
            #Preview { <typeRef>CounterView</typeRef>() }
            #endif

            // Contextual keywords used as names are not highlighted as keywords.
            let <global>package</global> = [1, 2, 3].<call>prefix</call>(2)
            let <global>mask</global> = 0xFF_FF; let <global>ratio</global> = 1.5e3
        """.trimIndent()
    }
}
