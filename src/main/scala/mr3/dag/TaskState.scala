/*
 * Lists task lifecycle states and maps the started or finished ones to history event type names.
 */
package mr3.dag

private[mr3] object TaskState extends Enumeration {
  type TaskState = Value
  val New, Running, Succeeded, Failed, Stopping, Killed = Value

  /**
   * Takes only Running, Succeeded, Failed or Killed; New or Stopping match no case and throw
   * MatchError.
   */
  def toHistoryEventType(state: TaskState): String = {
    state match {
      case Running => "TASK_STARTED"
      case Succeeded | Failed | Killed => "TASK_FINISHED"
    }
  }
}
