/*
 * Immutable DAG event holding only the ID of a failed daemon vertex.
 */
package mr3.dag

import mr3.api.VertexID

case class DAGEventDaemonVertexFailed(vertexId: VertexID) extends DAGEvent
