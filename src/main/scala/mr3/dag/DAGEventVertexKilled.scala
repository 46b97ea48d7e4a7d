/*
 * DAG event carrying only the VertexID of a killed vertex.
 */
package mr3.dag

import mr3.api.VertexID

case class DAGEventVertexKilled(vertexId: VertexID) extends DAGEvent
