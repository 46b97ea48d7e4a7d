/*
 * Case class vertex event that carries only the ID of a prerequisite vertex.
 */
package mr3.dag

import mr3.api.VertexID

case class VertexEventStable(prerequisiteVertexId: VertexID) extends VertexEventCore
