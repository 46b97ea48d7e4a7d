/*
 * Immutable WorkerTaskEvent case class whose only field is a TaskAttemptID, taskAttemptId.
 */
package mr3.dag

import mr3.api.TaskAttemptID

case class WorkerTaskEventTaskAttemptLaunched(taskAttemptId: TaskAttemptID) extends WorkerTaskEvent
