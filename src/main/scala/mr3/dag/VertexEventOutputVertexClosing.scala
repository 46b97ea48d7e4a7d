/*
 * Vertex event naming one output vertex by its identifier.
 */
package mr3.dag

import mr3.api.VertexID

case class VertexEventOutputVertexClosing(outputVertexId: VertexID) extends VertexEventCore
