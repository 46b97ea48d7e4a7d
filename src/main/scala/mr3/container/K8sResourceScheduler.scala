/*
 * Schedules worker containers on Kubernetes by tracking active containers, and their summed
 * resource, against a worker resource limit capped by a license ceiling. Polling and watch
 * producers feed a node snapshot store, which supplies cluster totals per container shape.
 * reschedule takes groupLock then containerLock, dequeues pending requests per container group
 * within the free resource, and creates containers with counter-based ids before telling each task
 * scheduler. Lowering the limit below current use instead asks task schedulers to stop the newest
 * containers first. initialize sets up the snapshot store, start launches the handler and both
 * producers, and stop clears state before shutting them down.
 */
package mr3.container

import mr3.api.common.{MR3Conf, MR3Constants}
import mr3.container.k8s.{NodesPollingSnapshotProducer, NodesSnapshotStore, NodesWatchSnapshotProducer}
import mr3.{AppContext, BuildInfo}
import mr3.common.Utils
import mr3.dag.{ContainerGroup, ResourceSchedulerTypeKubernetes}
import mr3.scheduler.{ContainerKind, TaskScheduler, TaskSchedulerEventContainerAllocated, TaskSchedulerEventContainerCompleted, TaskSchedulerEventStopContainerWorkersGracefully}
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.{NodeId, Resource}
import mr3.container.ResourceScheduler.LOG

import scala.collection.mutable
import scala.concurrent.duration._
import io.fabric8.kubernetes.client.KubernetesClient

import scala.concurrent.ExecutionContextExecutorService

private[mr3] abstract class K8sResourceScheduler(
  appContext: AppContext, k8sClient: KubernetesClient,
  mr3Conf: MR3Conf)
extends ResourceScheduler(appContext, mr3Conf, classOf[K8sResourceScheduler].getSimpleName) {

  val resourceSchedulerType = ResourceSchedulerTypeKubernetes

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  private[this] val scheduledExecutorService =
    Utils.newScheduledThreadPool(1, "K8sResourceScheduler", rethrow = false, ugi = None, isDaemon = true)

  private[this] val maxLicenseResource = new Utils.MR3Resource(BuildInfo.capacityInGbOnK8s * 1024, Long.MaxValue / Utils.MR3Resource.maxDivisor / 2 / 1024, 1) // BuildInfo.capacityInGbOnK8s in unit of GB

  /**
   * Built from the configured totals, with GB converted to MB (8 GB becomes 8192), floored at zero
   * by maxAtLeast and then capped by min against the license ceiling. It is replaced on each
   * UpdateResourceLimit event.
   */
  private[this] var workerResourceLimit: Utils.MR3Resource =
    new Utils.MR3Resource(mr3Conf.getK8sWorkerTotalMaxMemoryGb * 1024L, mr3Conf.getK8sWorkerTotalMaxCpuCores, 1).maxAtLeast(Utils.emptyMr3Resource).min(maxLicenseResource)

  /**
   * The store receives only the initial limit here; later limits are pushed to it by
   * setWorkerResourceLimit in handle.
   */
  private[this] val nodesSnapshotStore = new NodesSnapshotStore(this, k8sClient, workerResourceLimit)

  private[this] val nodesPollingSnapshotProducer = new NodesPollingSnapshotProducer(mr3Conf, k8sClient, scheduledExecutorService, nodesSnapshotStore)

  private[this] val nodesWatchSnapshotProducer = new NodesWatchSnapshotProducer(k8sClient, nodesSnapshotStore)

  private[this] var containerCounter: Long = 0L  // incremented to generate a new ContainerId

  /**
   * Insertion order matters: sendStopCrossDagReuse reverses this map to stop the newest containers
   * first. Each value pairs the container with the task scheduler to notify about it.
   */
  private[this] val activeContainers = mutable.LinkedHashMap[K8sContainerID, (K8sContainer, TaskScheduler)]()

  private[this] var activeContainerResource = Utils.emptyMr3Resource  // always equal to the sum of the Resource part of activeContainers.values

  assert(activeContainerResource == getActiveContainerResource)

  LOG.info("K8sResourceScheduler created: " + workerResourceLimit);

  /**
   * Recomputes the sum from scratch, for use after a bulk retain where per-entry subtraction is
   * not possible.
   */
  private def getActiveContainerResource: Utils.MR3Resource = {
    activeContainers.values.map(_._1.getResource).fold(Utils.emptyMr3Resource)(_ + _)
  }

  override protected def isActiveContainersEmpty: Boolean = {
    activeContainers.isEmpty
  }

  override protected def containerLauncher: K8sContainerLauncher = {
    appContext.getResourceSchedulerContainerLauncher(ResourceSchedulerTypeKubernetes)._2.asInstanceOf[K8sContainerLauncher]
  }

  /**
   * Called when an active container becomes a reserve container. It returns the id only if the
   * container was active, and subtracts its resource to keep activeContainerResource equal to the
   * sum.
   */
  override protected def removeActiveContainerForReserve(container: Container): Option[ContainerID] = {
    val k8sContainer = container.asInstanceOf[K8sContainer]
    activeContainers.remove(k8sContainer.getId).map { containerInfo =>
      activeContainerResource = activeContainerResource - containerInfo._1.getResource
      k8sContainer.getId /* ContainerID */
    }
  }

  /**
   * Inverse of removeActiveContainerForReserve: it re-registers the container with its task
   * scheduler and adds its resource back.
   */
  override protected def setReserveContainerToActive(container: Container, taskScheduler: TaskScheduler): Unit = {
    val k8sContainer = container.asInstanceOf[K8sContainer]
    activeContainers.put(k8sContainer.getId, (k8sContainer, taskScheduler))
    activeContainerResource = activeContainerResource + k8sContainer.getResource
  }

  override protected def removeStoppedReserveContainerFromActive(containerId: ContainerID): Unit = {
    // do nothing
  }

  override protected def dequeueSingleActiveContainerRequests(containerGroupId: ContainerGroup.ID, containerResource: Utils.MR3Resource): Option[TaskSchedulerContainerRequest] = {
    None  // do nothing for K8sResourceScheduler
  }

  //////////////////// BEGIN: Service Interface ////////////////////

  def initialize(): Unit = {
    nodesSnapshotStore.initialize()
  }

  def start(): Unit = {
    startHandler()

    nodesPollingSnapshotProducer.start()
    nodesWatchSnapshotProducer.start()
  }

  /**
   * Active state is cleared and its sum reset under containerLock. The thread pool is shut down
   * last, after the polling producer that was built on it has stopped.
   */
  def stop(): Unit = {
    containerLock.synchronized {
      LOG.info("activeContainers in stop(): " + activeContainers.keys)
      activeContainers.clear()
      activeContainerResource = Utils.emptyMr3Resource
    }

    // shutdown Kubernetes-related objects
    nodesWatchSnapshotProducer.stop()
    nodesPollingSnapshotProducer.stop()

    stopHandler()
    Utils.shutdownScheduledThreadPool(scheduledExecutorService, 30 seconds)
  }

  //////////////////// BEGIN: ResourceScheduler Interface ////////////////////

  def registerAppMaster(appHostName: String, appHostPort: Int, appTrackingUrl: String): RegisterApplicationMasterResponse = {
    LOG.info("Registering DAGAppMaster " + name)

    // The response carries only an ACL granting MODIFY_APP to "*" and a fixed key buffer; every
    // other field is null.
    val acls = new java.util.HashMap[org.apache.hadoop.yarn.api.records.ApplicationAccessType,String]
    acls.put(org.apache.hadoop.yarn.api.records.ApplicationAccessType.MODIFY_APP, "*")
    val key = java.nio.ByteBuffer.wrap("key".getBytes)
    RegisterApplicationMasterResponse.newInstance(null, null, acls, key, null, null, null)
  }

  def unregisterAppMaster(): Unit = {
    LOG.info("Unregistering DAGAppMaster " + name)
  }

  /**
   * There is no per-container cap here, so this always returns maxMr3Resource.
   */
  def maxContainerResource: Utils.MR3Resource = {
    Utils.maxMr3Resource
  }

  def numClusterNodes: Int = {  // may change over time
    nodesSnapshotStore.numClusterNodes
  }

  def clusterTotalResource: Resource = {  // may change over time
    nodesSnapshotStore.clusterTotalResource.toResource
  }

  def handle(event: ResourceSchedulerEvent): Unit = event match {
    case ResourceSchedulerEvent.Reschedule =>
      rescheduleReserveContainers()
      reschedule()

    case ResourceSchedulerEvent.UpdateResourceLimit(maxMemoryGb, maxCpuCores) =>
      // Core counts at or above Long.MaxValue / maxDivisor / 2 are rejected with an error log, and
      // the previous limit stays in force.
      if (maxCpuCores < Long.MaxValue / Utils.MR3Resource.maxDivisor / 2) {
        val workerTotalMaxResource = new Utils.MR3Resource(maxMemoryGb * 1024L, maxCpuCores, 1)
        workerResourceLimit = workerTotalMaxResource.maxAtLeast(Utils.emptyMr3Resource).min(maxLicenseResource)
        nodesSnapshotStore.setWorkerResourceLimit(workerResourceLimit)

        LOG.info("K8sResourceScheduler updated: " + workerResourceLimit);

        // Over-limit equals active plus reserve minus the new limit. For example, 81920 MB in use
        // against a new 65536 MB limit leaves 16384 MB over, so containers are stopped instead of
        // rescheduling.
        val resourceOverLimit = containerLock.synchronized {
          activeContainerResource + resourceInAllReserveContainers - workerResourceLimit
        }
        if (resourceOverLimit <= Utils.emptyMr3Resource) {
          reschedule()
        } else {
          // stop active containers until the resource in use fits within the new limit
          sendStopCrossDagReuse(resourceOverLimit)
        }
      } else {
        LOG.error("Cores too large in UpdateResourceLimit: " + maxCpuCores)
      }
  }

  /**
   * The lock order is groupLock then containerLock. reserveContainerResource is read once, but
   * activeContainerResource grows as createNewContainer runs, so later groups in the loop see less
   * free resource.
   */
  private def reschedule(): Unit = groupLock.synchronized {
    containerLock.synchronized {
      val containerGroupMapIt = containerGroupMap.toIterator

      val reserveContainerResource = resourceInAllReserveContainers

      for ((containerKindId, containerGroupIds) <- containerGroupMapIt) {
        for (containerGroupId <- containerGroupIds) {
          val status = statusMap.get(containerGroupId)
          assert(status != null, statusMap + " " + containerGroupId)
          val containerResource = status.containerResource

          // With autoscaling, the bound is the configured worker limit; otherwise it is the
          // snapshot's cluster total for this container shape.
          val resourceLimit = if (autoScalingEnabled) workerResourceLimit else nodesSnapshotStore.clusterTotalResourceForContainer(containerResource)

          // Clamped at zero, so a negative difference (limit 100 GB, active 70 GB, reserve 40 GB)
          // reaches dequeue as an empty resource.
          val freeResource = (resourceLimit - activeContainerResource - reserveContainerResource).maxAtLeast(Utils.emptyMr3Resource)

          val containerRequests = status.dequeue(freeResource)
          sendTaskSchedulerEventContainerAllocated(status.taskScheduler, containerRequests)

          LOG.info("K8sResourceScheduler.reschedule() for " + containerGroupId + ": " + freeResource + " "
            + containerRequests.size)
        }
      }
    }
  }

  /**
   * Each container is added to activeContainers before the event is sent, so every ticket in
   * TaskSchedulerEventContainerAllocated already has a tracked entry.
   */
  private def sendTaskSchedulerEventContainerAllocated(taskScheduler: TaskScheduler, containerRequests: Array[TaskSchedulerContainerRequest]): Unit = {
    // create Containers before sending TaskSchedulerEventContainerAllocated
    val containerTickets = containerRequests.map { request =>
      createNewContainer(request, taskScheduler)
    }.toSeq
    taskScheduler.handle(TaskSchedulerEventContainerAllocated(containerTickets, reservedInResourceScheduler = false, None))

    containerTickets.foreach { case (ticket, container) =>
      LOG.info("AllocatedCT " + container.getId + " " + ticket)
    }
  }

  /**
   * Runs under containerLock via reschedule. For example, the third container created gets
   * K8sContainerID 3 and NodeId k8s-node3:0. It returns the request's ticket paired with the new
   * container.
   */
  private def createNewContainer(request: TaskSchedulerContainerRequest, taskScheduler: TaskScheduler): (Long, K8sContainer) = {
    containerCounter += 1

    val containerId = new K8sContainerID(containerCounter)
    val nodeId = NodeId.newInstance("k8s-node" + containerCounter, 0)  // made-up NodeId for the new Pod
    val container = new K8sContainer(containerId, request.resource, request.getPriority(), nodeId)

    activeContainers += (containerId -> (container, taskScheduler))
    activeContainerResource += container.getResource

    (request.containerTicket, container)
  }

  /**
   * The loop walks the newest containers first, asking each owning task scheduler to stop that
   * container gracefully and subtracting its resource, until the overage is no longer positive or
   * no containers remain. With 16 GB over and 8 GB containers, two stops are sent. Entries are not
   * removed here.
   */
  private def sendStopCrossDagReuse(currentResourceOverLimit: Utils.MR3Resource): Unit = {
    // send StopContainerWorkersGracefully in reverse chronological order,
    // iterating over a snapshot of activeContainers taken under containerLock
    val activeContainersIt = containerLock.synchronized{ activeContainers.toSeq.reverse.iterator }

    var resourceOverLimit = currentResourceOverLimit
    while (activeContainersIt.hasNext && !(resourceOverLimit <= Utils.emptyMr3Resource)) {
      val (k8sContainerId, (k8sContainer, taskScheduler)) = activeContainersIt.next()

      LOG.info("Requesting to stop Kubernetes Container: " + k8sContainerId + " " + k8sContainer.getResource + " " + resourceOverLimit)

      taskScheduler.handle(TaskSchedulerEventStopContainerWorkersGracefully(stopAll = false, Some(k8sContainerId)))
      resourceOverLimit = resourceOverLimit - k8sContainer.getResource
    }
  }

  /**
   * Every branch starts from the snapshot total for this container shape.
   */
  def currentAvailableResourceForContainer(containerResource: Utils.MR3Resource, schedulerScheme: String,
                                           containerKindId: ContainerKind.ID, containerGroupId: ContainerGroup.ID): Utils.MR3Resource = {
    val snapshotResource = nodesSnapshotStore.clusterTotalResourceForContainer(containerResource)
    schedulerScheme match {
      // FIFO ignores active containers. It takes the snapshot minus all reserve resource, adds
      // back this kind's own reserve, and guarantees at least one container's worth.
      case MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FIFO =>
        val totalResource = containerLock.synchronized {
          (snapshotResource - resourceInAllReserveContainers).maxAtLeast(Utils.emptyMr3Resource)
        }
        (totalResource + resourceInReserveContainers(containerKindId)).maxAtLeast(containerResource)
      // FAIR takes the free resource after active and reserve, adds one containerResource per
      // surplus worker of this group, and also guarantees at least one container.
      case MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR =>
        val availableResource = containerLock.synchronized {
          (snapshotResource - activeContainerResource - resourceInAllReserveContainers).maxAtLeast(Utils.emptyMr3Resource)
        }
        val numSurplusContainerWorkers = getNumSurplusContainerWorkers(containerKindId, containerGroupId)
        (availableResource + containerResource * numSurplusContainerWorkers).maxAtLeast(containerResource)
      // Other schemes subtract only active resource, and the result may be zero rather than one
      // container.
      case _ =>
        containerLock.synchronized {
          (snapshotResource - activeContainerResource).maxAtLeast(Utils.emptyMr3Resource)
        }
    }
  }

  /**
   * Drops every active container whose task scheduler belongs to the group, then recomputes the
   * sum instead of subtracting entry by entry.
   */
  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    containerLock.synchronized {
      activeContainers.retain { case (k8sContainerId, (_, taskScheduler)) =>
        taskScheduler.containerGroup.id != containerGroup.id
      }
      activeContainerResource = getActiveContainerResource

      cleanupContainerGroupReserveContainers(containerGroup)
    }
  }

  //////////////////// END: ResourceScheduler Interface ////////////////////

  def cancelContainerRequests(containerGroupId: ContainerGroup.ID, containerTickets: Seq[Long]): Unit = {
    cancelContainerRequestsForContainerGroup(containerGroupId)
  }

  /**
   * The container is looked up in reserve first, and only then among active containers. No
   * completion event is sent, because the caller is the one releasing it. On success a reschedule
   * follows, outside containerLock.
   */
  def releaseUnusedContainer(container: Container): Unit = {
    val k8sContainerId = container.asInstanceOf[K8sContainer].getId

    val removedContainer = containerLock.synchronized {
      val isUnusedReserveContainer = releaseUnusedReserveContainer(k8sContainerId)
      isUnusedReserveContainer || removeActiveContainer(k8sContainerId, sendContainerCompleted = false)
    }

    if (removedContainer) {
      LOG.info("releaseUnusedContainer(): " + k8sContainerId)
      handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.warn("releaseUnusedContainer(): " + k8sContainerId + " already completed from reserveContainers[]")
    }
  }

  /**
   * Removing an active container notifies its task scheduler; otherwise reserve containers are
   * tried.
   */
  def containerCompleted(containerId: K8sContainerID): Unit = {
    val isContainerRemoved = containerLock.synchronized {
      // should send TaskSchedulerEventContainerCompleted if a container is removed successfully
      val isActiveContainerRemoved = removeActiveContainer(containerId, sendContainerCompleted = true)
      if (isActiveContainerRemoved) {
        true
      } else {
        completeReserveContainers(Seq(containerId))._1.nonEmpty
      }
    }

    // handle runs reschedule, which takes groupLock before containerLock, so it is called only
    // after containerLock is released to keep that order.
    if (isContainerRemoved) {
      LOG.info("containerCompleted(): " + containerId)
      handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.warn("containerCompleted() called for an unknown container: " + containerId)
    }
  }

  /**
   * Both callers hold containerLock. Returns true only if the id was active, subtracting its
   * resource to keep the sum invariant.
   */
  private def removeActiveContainer(containerId: K8sContainerID, sendContainerCompleted: Boolean): Boolean = {
    val containerInfo = activeContainers.remove(containerId)
    containerInfo.foreach { case (container, taskScheduler) =>
      activeContainerResource = activeContainerResource - container.getResource
      if (sendContainerCompleted) {
        taskScheduler.handle(TaskSchedulerEventContainerCompleted(Seq(containerId), false))
      }
    }
    containerInfo.isDefined
  }
}
