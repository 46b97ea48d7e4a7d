/*
 * Lists the master's lifecycle states and turns a state into a YARN FinalApplicationStatus or a
 * history event name.
 */
package mr3.master

import org.apache.hadoop.yarn.api.records.FinalApplicationStatus

private[mr3] object DAGAppMasterState extends Enumeration {
  type DAGAppMasterState = Value
  val New, Inited, Running, Succeeded, Failed, Killed, Error = Value

  /**
   * An end state reports its outcome only once the service has terminated; before that every state
   * maps to UNDEFINED. For example, Succeeded with false gives UNDEFINED and with true gives
   * SUCCEEDED, while Error with true gives KILLED.
   */
  def toFinalApplicationStatus(state: DAGAppMasterState.Value, isServiceTerminated: Boolean): FinalApplicationStatus = {
    state match {
      case DAGAppMasterState.New => FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Inited => FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Running => FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Succeeded =>
        if (isServiceTerminated) FinalApplicationStatus.SUCCEEDED
        else FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Failed =>
        if (isServiceTerminated) FinalApplicationStatus.FAILED
        else FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Killed =>
        if (isServiceTerminated) FinalApplicationStatus.KILLED
        else FinalApplicationStatus.UNDEFINED
      case DAGAppMasterState.Error =>
        if (isServiceTerminated) FinalApplicationStatus.KILLED
        else FinalApplicationStatus.UNDEFINED
    }
  }

  /**
   * Only New and Running have an event name, and any other state raises scala.MatchError.
   */
  def toHistoryEventType(state: DAGAppMasterState.Value): String = {
    state match {
      case DAGAppMasterState.New => "AM_LAUNCHED"
      case DAGAppMasterState.Running => "AM_STARTED"
    }
  }
}
