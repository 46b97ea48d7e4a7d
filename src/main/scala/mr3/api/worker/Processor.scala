/*
 * Declares the task processor contract: run receives inputs and outputs as framework-level types
 * in string-keyed maps, alongside initialize, event handling, close and per-thread setup and
 * cleanup hooks.
 */
package mr3.api.worker

import mr3.api.UserCodeEvent

trait FrameworkProcessor

trait Processor extends FrameworkProcessor {
  @throws[Exception]
  def initialize(): Unit

  @throws[Exception]
  def run(logicalInputs: Map[String, FrameworkLogicalInput], logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit

  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  @throws[Exception]
  def close(): Unit

  // Aborts the task running in the given thread
  def abort(runtimeTaskThread: Thread): Unit

  def setupThread(): Unit

  def cleanThread(): Unit
}
