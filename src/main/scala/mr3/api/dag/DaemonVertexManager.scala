/*
 * Connects a vertex runtime to a user-supplied plugin: the manager builds the plugin by reflection
 * from the descriptor's class name and hands it a context whose methods send events back through
 * the same vertex. Each user-code event passed to handle is forwarded to the plugin one by one, in
 * order, inside runUserCode.
 */
package mr3.api.dag

import mr3.api.{DaemonVertexRuntime, EventToProcessor, EventToVertexManager}
import mr3.common.{ReflectionUtils, Utils}

import scala.concurrent.ExecutionContextExecutorService

abstract class DaemonVertexManager(protected val vertex: DaemonVertexRuntime, pluginDescriptor: VertexManagerPluginDescriptor)
  extends VertexManager[DaemonVertexManagerEvent] {
  val name: String = s"DaemonVertexManager[${vertex.seedName}]"

  protected def asyncExecutionContext: ExecutionContextExecutorService = {
    vertex.dagExecutionContext
  }

  // the plugin class is expected to take a DaemonVertexManagerPluginContext as its only constructor argument
  private val plugin: DaemonVertexManagerPlugin = {
    val pluginContext = new DaemonVertexManagerPluginContext(vertex)
    // This runs while the manager is constructed, so the plugin exists before initialize or handle
    // can be called.
    ReflectionUtils.createClazzInstance(
      pluginDescriptor.className, Array(classOf[DaemonVertexManagerPluginContext]), Array(pluginContext))
  }

  def initialize() = {
    // The user check only runs when debug logging is on; otherwise the left side short-circuits
    // the assert to true.
    assert(!VertexManager.LOG.isDebugEnabled || Utils.getCurrentUser() == vertex.dagUgi)
    plugin.initialize()
  }

  def handle(event: DaemonVertexManagerEvent) = {
    assert(!VertexManager.LOG.isDebugEnabled || Utils.getCurrentUser() == vertex.dagUgi)
    event match {
      // The second field of the event is ignored.
      case VertexManagerEventUserCodeEventReceived(vmUserCodeEvents, _) =>
        runUserCode {
          vmUserCodeEvents foreach {
            ev =>
              plugin.handleEvent(ev)
          }
        }
    }
  }
}

class DaemonVertexManagerPluginContext(vertex: DaemonVertexRuntime) {
  def sendEventToVertexManager(events: Iterable[EventToVertexManager]) =
    vertex.sendEventFromVertexManagerToVertexManager(events)

  def sendEventToProcessor(events: Iterable[EventToProcessor]) =
    vertex.sendEventFromVertexManagerToProcessor(events)
}

/**
 * Implementations need a public constructor taking only a DaemonVertexManagerPluginContext, since
 * that is how the manager creates them.
 */
trait DaemonVertexManagerPlugin {
  @throws[Exception]
  def initialize(): Unit

  @throws[Exception]
  def handleEvent(event: EventToVertexManager): Unit
}
