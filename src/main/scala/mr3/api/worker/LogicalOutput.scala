/*
 * Mirrors the input contract, except the framework-level output trait declares no start method.
 */
package mr3.api.worker

import mr3.api.UserCodeEvent

trait FrameworkLogicalOutput

trait LogicalOutput extends FrameworkLogicalOutput {
  @throws[Exception]
  def initialize(): List[UserCodeEvent]

  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  @throws[Exception]
  def close(): List[UserCodeEvent]
}

trait RunLogicalOutput {
  def name: String
}
