// Stand-in for the platform's external-system operation results (com.intellij.openapi.externalSystem.model.
// task.event): how a Gradle test or suite ended, when, and its failures.
package com.intellij.openapi.externalSystem.model.task.event

interface OperationResult {
  val startTime: Long
  val endTime: Long
}

class SuccessResult(override val startTime: Long, override val endTime: Long) : OperationResult

class SkippedResult(override val startTime: Long, override val endTime: Long) : OperationResult

class FailureResult(override val startTime: Long, override val endTime: Long, val failures: List<Failure>) : OperationResult

/**
 * Only a message here; the platform's Failure also has a description and causes.
 */
open class Failure(val message: String?)

/** A test's failure with the stack trace it threw. */
open class TestFailure(message: String?, val stackTrace: String?) : Failure(message)

/** A failed assertion of a test. */
class TestAssertionFailure(message: String?, stackTrace: String?) : TestFailure(message, stackTrace)
