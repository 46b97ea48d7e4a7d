/*
 * Pairs an event with the handler meant for it, so one dispatcher can route events of any
 * DispatchEvent type; start and stop only call startHandler and stopHandler, and initialize does
 * nothing.
 */
package mr3.master

import mr3.AppContext
import mr3.api.common.EventHandler
import mr3.common.DispatchEvent

import scala.concurrent.ExecutionContextExecutorService

private[mr3] case class DispatcherEvent[E <: DispatchEvent] (handler: EventHandler[E], event: E)

private[mr3] abstract class Dispatcher(appContext: AppContext)
  extends Service(classOf[Dispatcher].getSimpleName)
    with EventHandler[DispatcherEvent[_]] {

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  def initialize(): Unit = {}

  def start(): Unit = {
    startHandler()
  }

  def stop(): Unit = {
    stopHandler()
  }

  /**
   * Runs the paired handler synchronously on the caller's thread.
   */
  def handle(dispatcherEvent: DispatcherEvent[_]): Unit = dispatcherEvent match {
    case DispatcherEvent(handler, event) => handler.handle(event)
  }
}
