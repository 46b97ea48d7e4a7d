/*
 * Vertex event for a succeeded task, carrying its attempt ID and a Duration but no diagnostics.
 */
package mr3.dag

import mr3.api.{TaskAttemptID, TaskID}

import scala.concurrent.duration.Duration

case class VertexEventTaskSucceeded(
  taskId: TaskID,
  taskAttemptId: TaskAttemptID,
  report: TaskFinalReport,
  duration: Duration) extends VertexEventCore
