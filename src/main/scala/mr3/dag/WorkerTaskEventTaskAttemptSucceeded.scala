/*
 * Reports a successful task attempt by its ID, together with a YARN node ID and a duration.
 */
package mr3.dag

import mr3.api.TaskAttemptID
import org.apache.hadoop.yarn.api.records.NodeId

import scala.concurrent.duration.Duration

case class WorkerTaskEventTaskAttemptSucceeded(
  taskAttemptId: TaskAttemptID,
  nodeId: NodeId,
  duration: Duration
) extends WorkerTaskEvent
