/*
 * Keeps every live AMContainer keyed by ContainerID in a map that is guarded by, and signalled
 * through, its own monitor. createAddToAmContainerMap builds a container from session and group
 * local resources, starts its handler, builds its launch context, registers it and only then
 * requests the launch. handle routes each event to its container; once a container reports
 * completion it is stopped, removed, waiters are woken, and a reserved container is handed back to
 * the resource scheduler. waitUntilAllComplete blocks until the map empties through those
 * removals.
 */
package mr3.container

import mr3.common.{SyncHandling, Utils}
import mr3.AppContext
import mr3.api.common.{EventHandler, Logger, MR3Conf}
import mr3.dag.ContainerContext
import mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerCompleted}
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import scala.collection.mutable

private[container] object AMContainerMap {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[AMContainerMap].getSimpleName))
}

abstract private[mr3] class AMContainerMap(
  sessionBinaryConfMetaLocalResource: Option[(String, LocalResource)],
  sessionBinaryConfLocalResources: Map[String, LocalResource],
  appContext: AppContext,
  mr3Conf: MR3Conf)
extends EventHandler[AMContainerEvent] {

  import AMContainerMap._

  // Null is rejected, while an empty map is accepted.
  assert(sessionBinaryConfLocalResources != null)  // but may be empty

  val name = "AMContainerMap"

  private[this] val sessionLocalResources: Map[String, LocalResource] =
    // The meta pair is appended last, so it replaces a binary-conf entry with the same key.
    sessionBinaryConfLocalResources ++ sessionBinaryConfMetaLocalResource

  /**
   * Every access is wrapped in amContainers.synchronized, and the same monitor carries wait and
   * notifyAll.
   */
  private[this] val amContainers: mutable.Map[ContainerID, AMContainer] = mutable.Map.empty

  private[this] val maxHeapFractionForYarnContainerWorker: Double = mr3Conf.getContainerMaxJavaHeapFraction

  def createAddToAmContainerMap(
    container: Container,
    containerGroupLocalResources: Map[String, LocalResource],
    containerContext: ContainerContext,
    taskCommunicator: mr3.communicator.TaskCommunicatorForAMContainer,
    taskScheduler: TaskScheduler,
    allocatedNonNativeResource: Utils.MR3Resource,
    restartContainerWorkerInitial: Boolean,
    reservedInResourceScheduler: Boolean,
    physicalHost: String): AMContainer =
  {
    // Together with the next line: physicalHost is non-null exactly when the container is reserved
    // in the resource scheduler.
    assert(!reservedInResourceScheduler || physicalHost != null)
    assert(reservedInResourceScheduler || physicalHost == null)

    amContainers.synchronized {
      assert(!amContainers.isDefinedAt(container.getId), s"$amContainers ${container.getId}")
    }

    // Container-group entries override session entries that share a key.
    val initLocalResources = sessionLocalResources ++ containerGroupLocalResources
    val amContainer = new AMContainer(container, taskCommunicator, taskScheduler, initLocalResources.keys, allocatedNonNativeResource, appContext, physicalHost) with SyncHandling[AMContainerEvent]
    amContainer.startHandler()

    // Local containers get no heap fraction; all others use the configured fraction, such as
    // Some(0.8) for a setting of 0.8.
    val maxHeapFraction: Option[Double] = {
      if (container.isLocalContainer)
        None
      else
        Some(maxHeapFractionForYarnContainerWorker)
    }
    val containerLaunchContext =
      AMContainerUtil.createContainerLaunchContext(
        appContext, taskCommunicator.getServerAddress, initLocalResources, containerContext,
        container.getId, container.getResource, maxHeapFraction, mr3Conf)

    amContainers.synchronized {
      // Registered before launchRequest, so events arising from the launch are found by handle
      // instead of being logged as sent to a completed container.
      amContainers.put(container.getId, amContainer)
    }

    amContainer.launchRequest(containerLaunchContext, restartContainerWorkerInitial, reservedInResourceScheduler)
    amContainer
  }

  def handle(event: AMContainerEvent) = {
    // Only the lookup holds the lock; the event itself is processed outside it.
    val curAmContainer: Option[AMContainer] = amContainers.synchronized {
      amContainers.get(event.containerId)
    }
    curAmContainer match {
      case Some(amContainer) =>
        amContainer.handle(event)
        if (amContainer.isCompleted) {
          amContainer.stopHandler()
          amContainers.synchronized {
            amContainers -= event.containerId
            // Wakes any thread blocked in waitUntilAllComplete so it can re-check emptiness.
            amContainers.notifyAll()
          }
          LOG.info(s"AMContainer removed from amContainers: ${event.containerId}")

          event match {
            case completed: AMContainerEventContainerCompleted =>
              // Only a completion event whose flag marks a reservation releases the reserved slot.
              if (completed.reservedInResourceScheduler) {
                LOG.info(s"Call ResourceScheduler.setReadyReserveContainer(): ${event.containerId}")
                amContainer.resourceScheduler.setReadyReserveContainer(event.containerId, completed.physicalHost, completed.logicalHost)
              }
            case _ =>
          }
        }
      case None =>
        // ignore it because AMContainer may have already been terminated
        LOG.warn(s"$event sent to a completed Container ${event.containerId}")
    }
  }

  def sendStopRequestToAll() = {
    amContainers.synchronized {
      for ((containerId, _) <- amContainers) {
        // Stop requests go through the dispatcher, so their effects come back later via handle.
        appContext.dispatchToAmContainer(AMContainerEventContainerStopRequest(containerId))
      }
    }
  }

  @throws[InterruptedException]
  def waitUntilAllComplete() = {
    amContainers.synchronized {
      // Returns at once on an empty map; the loop re-checks after each wakeup.
      while (!amContainers.isEmpty) {
        amContainers.wait()
      }
    }
  }

  def stopAll() = {
    amContainers.synchronized {
      for ((containerId, amContainer) <- amContainers) {
        // Notifies each container's scheduler of completion but leaves the entries in the map.
        amContainer.taskScheduler.handle(TaskSchedulerEventContainerCompleted(List(containerId), false))
      }
    }
  }

  def getNumContainerWorkers: Int = {
    amContainers.synchronized {
      amContainers.size
    }
  }
}
