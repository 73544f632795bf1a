/*
 * Holds one lazily built gRPC channel to the backend and hands out blocking stubs over an
 * intercepted view of it that adds a bearer token to every call's headers. The channel is built
 * when a stub is first used, choosing plaintext or TLS from the host. The token is read from
 * Authenticator when each call starts, not when the stub is made. dispose shuts the channel down
 * with the application.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.Authenticator
import com.google.gca.aicode.AiCodeServiceGrpc
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors
import io.grpc.ForwardingClientCall
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder

/**
 * The AI Code backend's gRPC channel, at the address `-Dsml.backend.address` names (host:port); each
 * call carries the signed-in user's OAuth token.
 */
@Service(Service.Level.APP)
class AiCodeEndpoint(private val address: String? = System.getProperty("sml.backend.address")) : Disposable {
  private val channel: ManagedChannel by lazy {
    // This is thrown from the lazy initializer, so a missing address fails the first call. Because
    // lazy keeps no failed result, every later access throws again.
    val target = address ?: throw Status.UNAVAILABLE.withDescription("No backend address (sml.backend.address)").asRuntimeException()
    // For example, [::1]:8080 gives ::1 and localhost:50051 gives localhost; the brackets of IPv6
    // literals are stripped before the check below.
    val host = target.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
    // Plaintext only to this machine (the stand-in backend); elsewhere the token and prompts go over TLS.
    val builder = NettyChannelBuilder.forTarget(target)
    // Any address starting with 127. counts as this machine.
    if (host == "localhost" || host == "::1" || host.startsWith("127.")) builder.usePlaintext() else builder.useTransportSecurity()
    builder.build()
  }

  /**
   * Every stub goes through this view, the business backend's stubs included, so each call gets
   * the token.
   */
  internal val authorized: Channel by lazy { ClientInterceptors.intercept(channel, OAuthInterceptor) }

  /**
   * A new stub is made on each read; all of them share the one channel.
   */
  val aiCodeService: AiCodeServiceGrpc.AiCodeServiceBlockingStub get() = AiCodeServiceGrpc.newBlockingStub(authorized)

  val telemetryService: AiCodeServiceGrpc.AiCodeServiceBlockingStub get() = aiCodeService

  override fun dispose() {
    // Skipped without an address, since reading channel would throw there. With an address it
    // shuts the channel down, building it first if it was never used.
    if (address != null) channel.shutdownNow()
  }

  private object OAuthInterceptor : ClientInterceptor {
    override fun <Q, R> interceptCall(method: MethodDescriptor<Q, R>, options: CallOptions, next: Channel): ClientCall<Q, R> =
      object : ForwardingClientCall.SimpleForwardingClientCall<Q, R>(next.newCall(method, options)) {
        override fun start(listener: Listener<R>, headers: Metadata) {
          // The token is read per call, so a refreshed token is used. When signed out, the call
          // fails with UNAUTHENTICATED before anything is sent.
          val token = Authenticator.current().oauthToken
            ?: throw Status.UNAUTHENTICATED.withDescription("Not signed in").asRuntimeException()
          headers.put(AUTHORIZATION, "Bearer $token")
          super.start(listener, headers)
        }
      }
  }

  companion object {
    private val AUTHORIZATION: Metadata.Key<String> = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

    fun getInstance(): AiCodeEndpoint = service()
  }
}
