package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ModelError.HelpLink
import com.android.studio.ml.ParsedRpcError
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.rpc.ErrorInfo
import com.google.rpc.Help
import io.grpc.protobuf.StatusProto

/**
 * Parses gRPC errors and their metadata into a structured [ParsedRpcError].
 */
@Suppress("ExceptionRaised")
object GrpcErrorParser {

    /**
     * Parses a Throwable (typically a StatusRuntimeException) into a [ParsedRpcError].
     * This method is lenient and will return a [ParsedRpcError] with default values if parsing fails.
     *
     * @param e The error to parse.
     * @param traceId An optional trace id attached to the parsed error.
     * @return A new [ParsedRpcError] instance.
     */
    fun parseGrpcError(e: Throwable, traceId: String? = null): ParsedRpcError {
        // Status.fromThrowable walks the cause chain for a gRPC status and yields UNKNOWN when
        // none is found, so status and code are always set.
        val jdkStatus = io.grpc.Status.fromThrowable(e)

        val status = jdkStatus.toStudioBotStatus()
        val code = jdkStatus.code.value()

        // Structured status with error details, if the error carries one.
        val protoStatus =
            try {
                // Any failure while extracting the rich status is treated the same as having no
                // details at all, keeping this method lenient.
                StatusProto.fromThrowable(e)
            } catch (e1: Throwable) {
                null
            }

        if (protoStatus == null) {
            // The raw exception message is only kept when it adds something beyond the status
            // description, which the formatted error already carries; otherwise it is empty.
            return ParsedRpcError(
                status = status,
                code = code,
                errorDetailedMessage =
                    e.message.takeIf { !it.isNullOrBlank() && it != jdkStatus.description } ?: "",
                traceId = traceId,
            )
        }
        var domain: String? = null
        var reason: String? = null
        var metadata: Map<String, String> = emptyMap()
        val links = mutableListOf<HelpLink>()

        // If several ErrorInfo details appear, the last one wins for reason, domain and metadata,
        // while Help links from every Help detail accumulate.
        for (detail in protoStatus.detailsList) {
            try {
                if (detail.`is`(ErrorInfo::class.java)) {
                    val errorInfo: ErrorInfo = detail.unpack(ErrorInfo::class.java)
                    reason = errorInfo.reason
                    domain = errorInfo.domain
                    metadata = errorInfo.metadataMap
                } else if (detail.`is`(Help::class.java)) {
                    val helpDetail = detail.unpack(Help::class.java)
                    helpDetail.linksList
                        .filter { it.url.isNotBlank() }
                        .forEach { grpcLink -> links.add(HelpLink(grpcLink.description, grpcLink.url)) }
                }
            } catch (_: Throwable) {
                // Ignore detail unpack errors
            }
        }

        // Prefer the proto message, then the status description, then the exception message; the
        // result can still be null if all three are absent.
        val finalMessage =
            protoStatus.message.takeIf { it.isNotBlank() } ?: jdkStatus.description ?: e.message

        return ParsedRpcError(
            status = status,
            code = protoStatus.code,
            errorDetailedMessage = finalMessage,
            errorDomain = domain,
            errorReason = reason,
            errorMetadata = metadata,
            helpLinks = links,
            traceId = traceId,
        )
    }

    /**
     * Converts a Throwable into a [StatusRuntimeException].
     *
     * If [e] is already a [StatusRuntimeException], it is returned directly.
     *
     * Otherwise, the error is parsed using [parseGrpcError] and a new
     * [StatusRuntimeException] is created while preserving the cause.
     */
    fun toStatusRuntimeException(e: Throwable): StatusRuntimeException {
        // Returned as-is so an existing status and message are not reparsed and wrapped a second
        // time.
        if (e is StatusRuntimeException) {
            return e
        }
        val parsedError = parseGrpcError(e)
        return StatusRuntimeException(
            status = parsedError.status,
            message = parsedError.formatErrorMessage(),
            cause = e,
        )
    }

    /** Converts an [io.grpc.Status] to a [Status]. */
    private fun io.grpc.Status.toStudioBotStatus(): Status =
        when (this.code) {
            // Kept so the when stays exhaustive over a platform-typed code that the compiler
            // treats as possibly null.
            null -> Status.UNKNOWN
            io.grpc.Status.Code.OK -> Status.OK
            io.grpc.Status.Code.CANCELLED -> Status.CANCELLED
            io.grpc.Status.Code.UNKNOWN -> Status.UNKNOWN
            io.grpc.Status.Code.INVALID_ARGUMENT -> Status.INVALID_ARGUMENT
            io.grpc.Status.Code.DEADLINE_EXCEEDED -> Status.DEADLINE_EXCEEDED
            io.grpc.Status.Code.NOT_FOUND -> Status.NOT_FOUND
            io.grpc.Status.Code.ALREADY_EXISTS -> Status.ALREADY_EXISTS
            io.grpc.Status.Code.PERMISSION_DENIED -> Status.PERMISSION_DENIED
            io.grpc.Status.Code.RESOURCE_EXHAUSTED -> Status.RESOURCE_EXHAUSTED
            io.grpc.Status.Code.FAILED_PRECONDITION -> Status.FAILED_PRECONDITION
            io.grpc.Status.Code.ABORTED -> Status.ABORTED
            io.grpc.Status.Code.OUT_OF_RANGE -> Status.OUT_OF_RANGE
            io.grpc.Status.Code.UNIMPLEMENTED -> Status.UNIMPLEMENTED
            io.grpc.Status.Code.INTERNAL -> Status.INTERNAL
            io.grpc.Status.Code.UNAVAILABLE -> Status.UNAVAILABLE
            io.grpc.Status.Code.DATA_LOSS -> Status.DATA_LOSS
            io.grpc.Status.Code.UNAUTHENTICATED -> Status.UNAUTHENTICATED
        }
}
