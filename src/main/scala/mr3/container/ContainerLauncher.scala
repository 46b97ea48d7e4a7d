/*
 * Named service that handles ContainerLauncherEvents; start and stop run the event handler, and
 * subclasses remove all workers.
 */
package mr3.container

import mr3.api.common.EventHandler
import mr3.master.Service

private[mr3] abstract class ContainerLauncher(name: String)
  extends Service(name) with EventHandler[ContainerLauncherEvent] {

  def start(): Unit = startHandler()

  def stop(): Unit = stopHandler()

  def stopThenDeleteAllContainerWorkers(): Unit
}
