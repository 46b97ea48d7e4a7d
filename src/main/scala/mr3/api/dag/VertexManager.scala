/*
 * Defines vertex managers as event handlers; runUserCode catches any Throwable, logs it, reports
 * it to the vertex runtime, then stops the handler.
 */
package mr3.api.dag

import mr3.api.VertexRuntime
import mr3.api.common.{EventHandler, Logger}

object VertexManager {
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger(getClass.getSimpleName))
}

trait VertexManager[E <: VertexManagerEvent] extends EventHandler[E] {
  @throws[Exception]
  def initialize(): Unit

  protected def vertex: VertexRuntime

  /**
   * The by-name action is evaluated only inside the try.
   */
  protected def runUserCode(action: => Unit): Unit = {
    try {
      action
    } catch {
      case e: Throwable =>
        VertexManager.LOG.warn(s"runUsercode() in ${name} failed", e)
        vertex.notifyVertexManagerUserCodeError(new Exception(e))
        stopHandler()
    }
  }
}
