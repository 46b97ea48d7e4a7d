/*
 * Lists the nine states a DAG can be in and maps each one to and from the RPC protocol's
 * DAGStateProto, one to one, so that decode(encode(s)) returns s for every state. It also tells
 * which states are final and which history event a state belongs to.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC.DAGStateProto

object DAGState extends Enumeration {
  type DAGState = Value

  val New, Inited, Running, Succeeded, Failed, Committing, Terminating, Stopping, Killed = Value

  /**
   * Only Succeeded, Failed and Killed are final; Committing, Terminating and Stopping still count
   * as in progress and return false.
   */
  def isFinished(state: DAGState): Boolean = {
    state == Succeeded || state == Failed || state == Killed
  }

  /**
   * The three finished states share DAG_FINISHED; Committing, Terminating and Stopping have no
   * case, so passing them raises a MatchError.
   */
  private[mr3] def toHistoryEventType(state: DAGState): String = {
    state match {
      case New => "DAG_SUBMITTED"
      case Inited => "DAG_INITIALIZED"
      case Running => "DAG_STARTED"
      case Succeeded | Failed | Killed => "DAG_FINISHED"
    }
  }

  private[mr3] def encode(state: DAGState): DAGStateProto = {
    state match {
      case New => DAGStateProto.DAG_NEW
      case Inited => DAGStateProto.DAG_INITED
      case Running => DAGStateProto.DAG_RUNNING
      case Succeeded => DAGStateProto.DAG_SUCCEEDED
      case Failed => DAGStateProto.DAG_FAILED
      case Committing => DAGStateProto.DAG_COMMITTING
      case Terminating => DAGStateProto.DAG_TERMINATING
      case Stopping => DAGStateProto.DAG_STOPPING
      case Killed => DAGStateProto.DAG_KILLED
    }
  }

  private[mr3] def decode(proto: DAGStateProto): DAGState = {
    proto match {
      case DAGStateProto.DAG_NEW => New
      case DAGStateProto.DAG_INITED => Inited
      case DAGStateProto.DAG_RUNNING => Running
      case DAGStateProto.DAG_SUCCEEDED => Succeeded
      case DAGStateProto.DAG_FAILED => Failed
      case DAGStateProto.DAG_COMMITTING => Committing
      case DAGStateProto.DAG_TERMINATING => Terminating
      case DAGStateProto.DAG_STOPPING => Stopping
      case DAGStateProto.DAG_KILLED => Killed
    }
  }
}
