/*
 * Pairs a task or attempt event with its handler and delivers it through handle, which here calls
 * that handler directly on the caller's thread.
 */
package mr3.dag

import mr3.AppContext
import mr3.api.common.EventHandler

import scala.concurrent.ExecutionContextExecutorService

private[dag] case class TaskEventDispatcherEvent[E <: TaskTaskAttemptEvent](handler: EventHandler[E], event: E)

private[dag] abstract class TaskEventDispatcher(creator: String, appContext: AppContext)
    extends EventHandler[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]] {
  /**
   * Defaults to the application's shared executor; subclasses may override it.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  val name = creator + " Dispatcher"

  // forwards the wrapped event to the handler it was dispatched with
  def handle(dispatcherEvent: TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]): Unit = dispatcherEvent match {
    case TaskEventDispatcherEvent(handler, event) => handler.handle(event)
  }

  /**
   * The single type parameter E ties handler and event together, so a mismatched pair fails to
   * type-check.
   */
  def dispatch[E <: TaskTaskAttemptEvent](handler: EventHandler[E], event: E): Unit = {
    handle(TaskEventDispatcherEvent(handler, event))
  }
}
