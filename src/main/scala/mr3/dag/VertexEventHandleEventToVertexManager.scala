/*
 * Vertex event that wraps a collection of events for a vertex manager.
 */
package mr3.dag

import mr3.api.EventToVertexManager

case class VertexEventHandleEventToVertexManager(userCodeEvents: Iterable[EventToVertexManager]) extends VertexEventCore
