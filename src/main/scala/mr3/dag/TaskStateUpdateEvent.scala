/*
 * Final, package-private state update event that identifies a task attempt by its ID alone.
 */
package mr3.dag

import mr3.api.TaskAttemptID
import mr3.api.dag.StateUpdateEvent

private[dag] final case class TaskStateUpdateEvent(taskAttemptId: TaskAttemptID) extends StateUpdateEvent
