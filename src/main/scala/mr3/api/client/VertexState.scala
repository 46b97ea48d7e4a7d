/*
 * Defines the eleven vertex states as a Scala Enumeration and converts them one to one to and from
 * the protobuf VertexStateProto enum used by the client RPC protocol. encode and decode are exact
 * inverses that match every state by name, so decode(encode(s)) returns s for each state.
 * toHistoryEventType handles only the states that mark a history event and maps each to an
 * event-type string.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC

object VertexState extends Enumeration {
  type VertexState = Value

  // the list should be identical to VertexStateProto in DAGClientHandlerProtocol.proto
  val New, Initializing, Inited, Ready, Running, Succeeded, Failed, Committing, Terminating, Stopping, Killed = Value

  /**
   * Only Inited, Ready, Succeeded, Failed and Killed are matched, and any other state, such as
   * Running, raises a MatchError, so callers must pass just these. The three terminal states share
   * one string; for example, Failed gives "VERTEX_FINISHED".
   */
  private[mr3] def toHistoryEventType(state: VertexState): String = state match {
    case Inited =>
      "VERTEX_INITIALIZED"
    case Ready =>
      "VERTEX_STARTED"
    case Succeeded | Failed | Killed =>
      "VERTEX_FINISHED"
  }

  /**
   * Maps by name rather than by Value id, so reordering the val list changes the ids but not the
   * value sent.
   */
  private[mr3] def encode(state: VertexState): DAGClientHandlerProtocolRPC.VertexStateProto = state match {
    case New =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_NEW
    case Initializing =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_INITIALIZING
    case Inited =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_INITED
    case Ready =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_READY
    case Running =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_RUNNING
    case Succeeded =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_SUCCEEDED
    case Failed =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_FAILED
    case Committing =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_COMMITTING
    case Terminating =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_TERMINATING
    case Stopping =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_STOPPING
    case Killed =>
      DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_KILLED
  }

  /**
   * Reverses encode, and any proto value outside these eleven raises a MatchError.
   */
  private[mr3] def decode(proto: DAGClientHandlerProtocolRPC.VertexStateProto): VertexState = proto match {
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_NEW =>
      New
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_INITIALIZING =>
      Initializing
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_INITED =>
      Inited
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_READY =>
      Ready
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_RUNNING =>
      Running
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_SUCCEEDED =>
      Succeeded
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_FAILED =>
      Failed
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_COMMITTING =>
      Committing
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_TERMINATING =>
      Terminating
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_STOPPING =>
      Stopping
    case DAGClientHandlerProtocolRPC.VertexStateProto.VERTEX_KILLED =>
      Killed
  }
}
