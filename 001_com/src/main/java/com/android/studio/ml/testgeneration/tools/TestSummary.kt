/*
 * Holds the output and pass/fail counts of one test run. fromOutput wraps raw text with zero
 * counts and substitutes a message chosen by exit code when the text is blank.
 */
package com.android.studio.ml.testgeneration.tools

data class TestSummary(
  val output: String,
  val successCount: Int,
  val failureCount: Int,
) {

  companion object {

    fun fromOutput(output: String, exitCode: Int): TestSummary {
      val cleaned = output.trim().ifEmpty {
        if (exitCode == 0) "All tests passed successfully." else "Test execution failed."
      }
      return TestSummary(output = cleaned, successCount = 0, failureCount = 0)
    }
  }
}
