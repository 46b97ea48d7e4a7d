/*
 * A TaskAttemptEvent pairing a TaskRunnerMessage that carries a TaskRunnerEventTaskCompleted
 * payload with a Duration; case-class equality compares both fields.
 */
package mr3.dag

import mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerMessage}

import scala.concurrent.duration.Duration

case class TaskAttemptEventTACompleted(finalMsg: TaskRunnerMessage[TaskRunnerEventTaskCompleted],
                                       duration: Duration)
  extends TaskAttemptEvent
