/*
 * Declares an input initializer: initialize yields events for the vertex manager, while the other
 * methods receive initializer events and vertex state updates.
 */
package mr3.api.dag

import mr3.api.{EventFromInputInitializerToVertexManager, EventToInputInitializer}

trait InputInitializer {
  @throws[Exception]
  def initialize(): List[EventFromInputInitializerToVertexManager]

  @throws[Exception]
  def handleInputInitializerEvent(events: List[EventToInputInitializer]): Unit

  @throws[Exception]
  def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit
}
