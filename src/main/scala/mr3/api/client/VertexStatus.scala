/*
 * Bundles a vertex's state, progress and optional Tez counters, and converts that bundle to and
 * from VertexStatusProto for the client RPC protocol by handing each field to its own encode or
 * decode helper.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC
import mr3.common.DAGClientHandlerProtoConverters._
import org.apache.tez.common.counters.TezCounters

// counters: None if not available (yet)
case class VertexStatus(state: VertexState.Value, progress: Progress, counters: Option[TezCounters])

private[mr3] object VertexStatus {
  // use Killed for state and Progress.default for progress
  val unrecoverableVertexStatus = VertexStatus(VertexState.Killed, Progress.default, None)

  def encode(vertexStatus: VertexStatus): DAGClientHandlerProtocolRPC.VertexStatusProto = {
    val builder = DAGClientHandlerProtocolRPC.VertexStatusProto.newBuilder()
    builder.setState(VertexState.encode(vertexStatus.state)).setProgress(Progress.encode(vertexStatus.progress))
    // Counters are set only when Some, and leaving the field unset lets decode's hasCounters check
    // restore None, so the Option survives a round trip.
    vertexStatus.counters.foreach { case c =>
      builder.setCounters(convertToTezCountersProto(c))
    }
    builder.build()
  }

  def decode(proto: DAGClientHandlerProtocolRPC.VertexStatusProto): VertexStatus = {
    VertexStatus(VertexState.decode(proto.getState),
      Progress.decode(proto.getProgress),
      if (proto.hasCounters) Some(convertFromTezCountersProto(proto.getCounters)) else None
    )
  }
}
