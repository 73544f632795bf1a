// Stand-in for the maker's AIDA backend's client-event call, served over gRPC by StandinModelServer on
// 127.0.0.1 for signed-in accounts: it keeps each RegisterClientEvent request, in order.
package com.intellij.idea

import com.google.labs.aida.proto.AidaServiceGrpc
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RegisterClientEventResponse
import io.grpc.stub.StreamObserver
import java.util.Collections

class StandinAidaService : AidaServiceGrpc.AidaServiceImplBase() {
  /** The client events received, in order. */
  val events: MutableList<RegisterClientEventRequest> = Collections.synchronizedList(mutableListOf())

  override fun registerClientEvent(request: RegisterClientEventRequest, response: StreamObserver<RegisterClientEventResponse>) {
    events += request
    response.onNext(RegisterClientEventResponse.getDefaultInstance())
    response.onCompleted()
  }
}
