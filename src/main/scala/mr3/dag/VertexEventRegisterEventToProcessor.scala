/*
 * Defines a runtime vertex event pairing processor events with a single task index.
 */
package mr3.dag

import mr3.api.EventToProcessor

case class VertexEventRegisterEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int) extends VertexEventRuntime
