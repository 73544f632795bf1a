// Stand-in for the Android IDE's bytecode preview model (com.android.tools.preview.multipreview): a
// compiled method with its @Preview annotations' values and its parameters' annotation values.
package com.android.tools.preview.multipreview

data class ParameterRepresentation(val annotationParameters: Map<String, Any>)

data class MethodRepresentation(val methodFqn: String, val parameters: List<ParameterRepresentation>)

data class AnnotationRepresentation(val parameters: Map<String, Any>)

data class ComposePreviewMethod(val method: MethodRepresentation, val previewAnnotations: List<AnnotationRepresentation>)
