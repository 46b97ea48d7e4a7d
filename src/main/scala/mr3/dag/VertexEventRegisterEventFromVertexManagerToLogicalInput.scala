/*
 * Defines a runtime vertex event wrapping a collection of messages, each typed by
 * EventFromVertexManagerToLogicalInput and RootInputMetaData.
 */
package mr3.dag

import mr3.api.EventFromVertexManagerToLogicalInput
import mr3.api.common.RootInputMetaData
import mr3.common.Message

case class VertexEventRegisterEventFromVertexManagerToLogicalInput(
  messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]) extends VertexEventRuntime
