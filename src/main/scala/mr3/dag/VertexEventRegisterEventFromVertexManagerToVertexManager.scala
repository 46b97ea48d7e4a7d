/*
 * Runtime vertex event carrying a batch of events addressed to a vertex manager, for registration.
 */
package mr3.dag

import mr3.api.EventToVertexManager

case class VertexEventRegisterEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]) extends VertexEventRuntime
