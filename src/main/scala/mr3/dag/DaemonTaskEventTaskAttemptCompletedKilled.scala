/*
 * Daemon task event carrying the TaskAttemptID of a single task attempt.
 */
package mr3.dag

import mr3.api.TaskAttemptID

case class DaemonTaskEventTaskAttemptCompletedKilled(taskAttemptId: TaskAttemptID) extends DaemonTaskEvent
