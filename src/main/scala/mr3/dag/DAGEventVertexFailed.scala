/*
 * DAG event for a failed vertex, carrying its ID, optional diagnostic text, task count and
 * duration.
 */
package mr3.dag

import mr3.api.VertexID

import scala.concurrent.duration.Duration

case class DAGEventVertexFailed(
  vertexId: VertexID,
  diagnostic: Option[String],
  numTasks: Int,
  duration: Duration) extends DAGEvent
