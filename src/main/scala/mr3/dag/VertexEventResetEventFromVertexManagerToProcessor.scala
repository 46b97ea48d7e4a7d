/*
 * Runtime vertex event carrying a batch of processor-bound events for a reset rather than
 * registration.
 */
package mr3.dag

import mr3.api.EventToProcessor

case class VertexEventResetEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]) extends VertexEventRuntime
