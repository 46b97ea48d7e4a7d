/*
 * Defines a lifecycle contract for handlers of events of type E, plus a package-private shared
 * logger wrapped in Logger.
 */
package mr3.api.common

import org.slf4j.LoggerFactory

trait EventHandler[E] {

  def name: String

  def startHandler(): Unit

  def stopHandler(): Unit

  def handle(event: E): Unit

  def flushEvents(): Unit
}

// ----------------------------------------------------------------------

private[mr3] object EventHandler {
  val LOG = Logger(LoggerFactory.getLogger(EventHandler.getClass.getSimpleName))
}
