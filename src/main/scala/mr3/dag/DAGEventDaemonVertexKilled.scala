/*
 * Immutable DAG event holding only the ID of a killed daemon vertex.
 */
package mr3.dag

import mr3.api.VertexID

case class DAGEventDaemonVertexKilled(vertexId: VertexID) extends DAGEvent
