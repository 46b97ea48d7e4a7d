/*
 * DAG event pairing a vertex ID with a task count and an elapsed Duration.
 */
package mr3.dag

import mr3.api.VertexID

import scala.concurrent.duration.Duration

case class DAGEventVertexSucceeded(vertexId: VertexID, numTasks: Int, duration: Duration) extends DAGEvent
