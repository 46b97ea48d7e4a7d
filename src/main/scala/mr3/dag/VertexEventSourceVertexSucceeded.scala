/*
 * Immutable VertexEventCore case class holding one VertexID field, srcVertexId, compared by value.
 */
package mr3.dag

import mr3.api.VertexID

case class VertexEventSourceVertexSucceeded(srcVertexId: VertexID) extends VertexEventCore
