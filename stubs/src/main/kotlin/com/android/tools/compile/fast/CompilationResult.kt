// Stand-in for the Android IDE's fast compiler results (com.android.tools.compile.fast).
package com.android.tools.compile.fast

sealed class CompilationResult {
  interface WithThrowable {
    val e: Throwable
  }

  object Success : CompilationResult()

  data class CompilationError(override val e: Throwable) : CompilationResult(), WithThrowable
}

val CompilationResult.isSuccess: Boolean
  get() = this == CompilationResult.Success
