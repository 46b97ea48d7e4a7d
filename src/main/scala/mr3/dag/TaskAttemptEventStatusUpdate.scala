/*
 * A TaskAttemptEvent wrapping one TaskRunnerMessage typed to a TaskRunnerEventTaskStatusUpdate
 * payload.
 */
package mr3.dag

import mr3.worker.{TaskRunnerEventTaskStatusUpdate, TaskRunnerMessage}

case class TaskAttemptEventStatusUpdate(statusUpdateMsg: TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate])
  extends TaskAttemptEvent
