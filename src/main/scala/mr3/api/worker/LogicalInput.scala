/*
 * Declares the input contract: a framework start hook, plus user lifecycle methods where
 * initialize and close each return UserCodeEvent lists.
 */
package mr3.api.worker

import mr3.api.UserCodeEvent

trait FrameworkLogicalInput {
  @throws[Exception]
  def start(): Unit
}

trait LogicalInput extends FrameworkLogicalInput {
  @throws[Exception]
  def initialize(): List[UserCodeEvent]

  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  @throws[Exception]
  def close(): List[UserCodeEvent]
}

trait RunLogicalInput {
  def name: String
}
