/*
 * Immutable VertexEventCore case class pairing a TaskAttemptID with a Scala Duration value.
 */
package mr3.dag

import mr3.api.TaskAttemptID

import scala.concurrent.duration.Duration

case class VertexEventTaskProgress(taskAttemptId: TaskAttemptID, duration: Duration) extends VertexEventCore
