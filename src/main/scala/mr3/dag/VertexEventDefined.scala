/*
 * Defines a core vertex event whose only field is a dependent vertex's ID.
 */
package mr3.dag

import mr3.api.VertexID

case class VertexEventDefined(dependentVertexId: VertexID) extends VertexEventCore
