/*
 * Holds a method's name, qualified name, optional body and parameter annotation pairs as plain
 * values implementing AnnotatedMethod, with body and annotations defaulting to null and empty.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.preview.AnnotatedMethod
import com.android.tools.preview.AnnotationAttributesProvider

class SimpleAnnotatedMethod<T>(
  override val name: String,
  override val qualifiedName: String,
  override val methodBody: T? = null,
  override val parameterAnnotations: List<Pair<String, AnnotationAttributesProvider>> = emptyList()
) : AnnotatedMethod<T>
