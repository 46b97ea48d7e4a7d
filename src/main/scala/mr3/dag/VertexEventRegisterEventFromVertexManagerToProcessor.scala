/*
 * Runtime vertex event carrying a batch of processor-bound events to register, possibly empty.
 */
package mr3.dag

import mr3.api.EventToProcessor

case class VertexEventRegisterEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]) extends VertexEventRuntime
