/*
 * Maps the four session states to and from their protocol-buffer enum constants, so a status sent
 * over RPC decodes back to the same Value.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC.SessionStatusProto

object SessionStatus extends Enumeration {
  val Initializing, Ready, Running, Shutdown = Value

  private[mr3] def encode(sessionStatus: Value): SessionStatusProto = sessionStatus match {
    case Initializing => SessionStatusProto.INITIALIZING
    case Ready => SessionStatusProto.READY
    case Running => SessionStatusProto.RUNNING
    case Shutdown => SessionStatusProto.SHUTDOWN
  }

  /**
   * A constant other than these four throws a MatchError, since no default case exists.
   */
  private[mr3] def decode(proto: SessionStatusProto): Value = proto match {
    case SessionStatusProto.INITIALIZING => Initializing
    case SessionStatusProto.READY => Ready
    case SessionStatusProto.RUNNING => Running
    case SessionStatusProto.SHUTDOWN => Shutdown
  }
}
