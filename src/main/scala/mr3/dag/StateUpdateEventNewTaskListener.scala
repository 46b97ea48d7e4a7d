/*
 * Package-private state update event pairing a vertex ID with a TaskStateUpdateListener instance.
 */
package mr3.dag

import mr3.api.VertexID
import mr3.api.dag.StateUpdateEvent

private[dag] case class StateUpdateEventNewTaskListener(vertexId: VertexID, listener: TaskStateUpdateListener) extends StateUpdateEvent
