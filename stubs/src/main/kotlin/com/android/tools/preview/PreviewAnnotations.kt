// Stand-in for the Android IDE's @Preview reading (com.android.tools.preview): a preview element from a
// @Preview's attributes (name, widthDp, heightDp) on a method; a method with @PreviewParameter
// parameters becomes a template of previews.
package com.android.tools.preview

interface AnnotationAttributesProvider {
  fun <T> getAttributeValue(attributeName: String): T?

  fun getIntAttribute(attributeName: String): Int?

  fun getStringAttribute(attributeName: String): String?

  fun getFloatAttribute(attributeName: String): Float?

  fun getBooleanAttribute(attributeName: String): Boolean?

  fun <T> getDeclaredAttributeValue(attributeName: String): T?

  fun findClassNameValue(name: String): String?
}

interface AnnotatedMethod<T> {
  val name: String
  val qualifiedName: String
  val methodBody: T?
  val parameterAnnotations: List<Pair<String, AnnotationAttributesProvider>>
}

/** The previews of a method with @PreviewParameter parameters: one per provided value, which needs the app's classes loaded, so none here. */
class ParametrizedComposePreviewElementTemplate<T>(
  base: ComposePreviewElement<T>,
  val parameters: Collection<Pair<String, AnnotationAttributesProvider>>,
  private val classLoaderProvider: () -> ClassLoader?,
) : ComposePreviewElement<T>(base.methodFqn, base.displaySettings, base.configuration, base.previewElementDefinition) {
  override fun resolve(): Sequence<ComposePreviewElementInstance<T>> = emptySequence()
}

fun <T> previewAnnotationToPreviewElement(
  annotationAttributesProvider: AnnotationAttributesProvider,
  annotatedMethod: AnnotatedMethod<T>,
  moduleClasspath: Any?,
  parametrizedElementProvider: (ComposePreviewElement<T>, Collection<Pair<String, AnnotationAttributesProvider>>) -> ComposePreviewElement<T>,
  methodDisplayNameProvider: (String?) -> String,
): ComposePreviewElement<T> {
  // Only the name, widthDp and heightDp attributes are read here, while the IDE's builder also
  // carries attributes such as locale, fontScale, uiMode and device into the preview's
  // configuration.
  val base =
    ComposePreviewElement(
      annotatedMethod.qualifiedName,
      PreviewDisplaySettings(methodDisplayNameProvider(annotationAttributesProvider.getStringAttribute("name"))),
      PreviewConfiguration(annotationAttributesProvider.getIntAttribute("widthDp") ?: 360, annotationAttributesProvider.getIntAttribute("heightDp") ?: 640),
      annotatedMethod.methodBody,
    )
  return if (annotatedMethod.parameterAnnotations.isEmpty()) base else parametrizedElementProvider(base, annotatedMethod.parameterAnnotations)
}
