/*
 * Immutable VertexEventCore case class holding one VertexID field, destVertexId, compared by
 * value.
 */
package mr3.dag

import mr3.api.VertexID

case class VertexEventDestVertexSucceeded(destVertexId: VertexID) extends VertexEventCore
