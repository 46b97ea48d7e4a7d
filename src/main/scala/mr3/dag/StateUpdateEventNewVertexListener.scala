/*
 * Immutable StateUpdateEvent bundling a vertex name, a set of vertex state updates and a listener.
 */
package mr3.dag

import mr3.api.dag.VertexStateUpdateListener
import mr3.api.dag.StateUpdateEvent
import mr3.api.dag.VertexStateUpdate

private[dag] case class StateUpdateEventNewVertexListener(vertexName: String,
  updates: Set[VertexStateUpdate], listener: VertexStateUpdateListener) extends StateUpdateEvent
