/*
 * Runs containers inside a single local process, granting them from a fixed budget of memory and
 * cores read from MR3Conf rather than from a cluster manager. freeResource and activeContainers
 * are the shared state, and they are guarded by containerLock. reschedule takes groupLock and then
 * containerLock, walks the registered container groups, dequeues the requests that fit the free
 * budget, creates a LocalContainer for each and passes it to that group's TaskScheduler.
 * Completing or releasing a container returns its resource to the budget and then calls
 * reschedule, so waiting requests can use the space.
 */
package mr3.container

import java.nio.ByteBuffer
import java.util
import java.util.concurrent.atomic.AtomicLong

import mr3.AppContext
import mr3.api.common.MR3Conf
import mr3.common.Utils
import mr3.dag.{ContainerGroup, ResourceSchedulerTypeLocal}
import mr3.scheduler.{ContainerKind, TaskScheduler, TaskSchedulerEventContainerAllocated, TaskSchedulerEventContainerCompleted}
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, NMToken, Resource}

import scala.collection.mutable

import javax.crypto.spec.SecretKeySpec

private[mr3] abstract class LocalResourceScheduler(appContext: AppContext, clientToAmTokenKey: Option[String], mr3Conf: MR3Conf)
  extends ResourceScheduler(appContext, mr3Conf, name = classOf[LocalResourceScheduler].getSimpleName) {

  val resourceSchedulerType = ResourceSchedulerTypeLocal

  protected def asyncExecutionContext = appContext.executionContext

  private[this] val DEFAULT_HMAC_ALGORITHM = "HmacSHA1"

  /**
   * Has the configured minimum memory and a single core, and is reported as the minimum in the
   * registration response.
   */
  private[this] val minResource = {
    val minMemoryMb = mr3Conf.getAmLocalResourceSchedulerMinMemoryMb
    val minCores = 1L
    Utils.MR3Resource(minMemoryMb, minCores, 1)
  }

  private[this] val maxResource = {
    val maxMemoryMb = mr3Conf.getAmLocalResourceSchedulerMaxMemoryMb
    val maxCores = mr3Conf.getAmLocalResourceSchedulerCpuCores
    Utils.MR3Resource(maxMemoryMb, maxCores, 1)
  }

  /**
   * incrementAndGet starts at zero, so the first container ID is 1, and IDs stay unique across
   * threads.
   */
  private[this] val containerCounter = new AtomicLong(0)
  private def getId(): Long = containerCounter.incrementAndGet()

  /**
   * Maps each container to the TaskScheduler that received it, so a completion can be routed back
   * to that scheduler.
   */
  private[this] val activeContainers = mutable.Map.empty[LocalContainerID, (LocalContainer, TaskScheduler)]

  private[this] var freeResource = maxResource

  ResourceScheduler.LOG.info(s"LocalResourceScheduler created with min: $minResource and max: $maxResource")

  // free resource plus the resources of all active containers must add up to maxResource
  private def checkFreeResource: Boolean = {
    // For example, with a max of 8192 MB and 4 cores and two active containers of 2048 MB and 1
    // core each, the free resource must be exactly 4096 MB and 2 cores.
    maxResource == freeResource + activeContainers.values.map(_._1.getResource).fold(Utils.emptyMr3Resource)(_ + _) &&
      freeResource.isNonNegative
  }

  override protected def isActiveContainersEmpty: Boolean = activeContainers.isEmpty

  // not used
  override protected def containerLauncher: LocalContainerLauncher = {
    assert(false)
    null
  }

  override protected def removeActiveContainerForReserve(container: Container): Option[ContainerID] = {
    assert(false)
    None
  }

  override protected def setReserveContainerToActive(container: Container, taskScheduler: TaskScheduler): Unit = assert(false)

  override protected def removeStoppedReserveContainerFromActive(containerId: ContainerID): Unit = assert(false)

  override protected def dequeueSingleActiveContainerRequests(containerGroupId: ContainerGroup.ID, containerResource: Utils.MR3Resource): Option[TaskSchedulerContainerRequest] = {
    assert(false)
    None
  }

  def maxContainerResource: Utils.MR3Resource = maxResource

  /**
   * The whole cluster is this one process, so its total resource is the local maximum.
   */
  def numClusterNodes: Int = 1
  def clusterTotalResource: Resource = maxResource.toResource

  def initialize(): Unit = {}

  def start(): Unit = startHandler()

  def stop(): Unit = stopHandler()

  /**
   * Builds the registration response from minResource, maxResource, an HMAC-SHA1 key derived from
   * the client-to-AM token key, and empty lists of containers and NM tokens.
   */
  def registerAppMaster(appHostName: String, appHostPort: Int, appTrackingUrl: String): RegisterApplicationMasterResponse = {
    ResourceScheduler.LOG.info(s"Registering DAGAppMaster $name ${maxContainerResource}")
    val acls = new util.HashMap[ApplicationAccessType, String]
    acls.put(ApplicationAccessType.MODIFY_APP, "*")
    val key = clientToAmTokenKey.getOrElse("key")
    val masterKey = new SecretKeySpec(key.getBytes, DEFAULT_HMAC_ALGORITHM)
    val masterKeyBytes = ByteBuffer.wrap(masterKey.getEncoded)
    RegisterApplicationMasterResponse.newInstance(minResource.toResource, maxResource.toResource, acls, masterKeyBytes,
      new java.util.ArrayList[org.apache.hadoop.yarn.api.records.Container](), "root", new java.util.ArrayList[NMToken]())
  }

  def unregisterAppMaster(): Unit = {
    ResourceScheduler.LOG.info(s"Unregistering DAGAppMaster $name")
  }

  import ResourceSchedulerEvent._

  /**
   * Reschedule runs synchronously on the caller's thread.
   */
  def handle(event: ResourceSchedulerEvent): Unit = {
    event match {
      case Reschedule => reschedule()
      case _: UpdateResourceLimit => assert(false)
    }
  }

  private def reschedule(): Unit = {
    ResourceScheduler.LOG.info(s"LocalResourceScheduler.reschedule() $freeResource")

    groupLock.synchronized {
      containerLock.synchronized {
        val containerGroupMapIt = containerGroupMap.iterator
        // Both loops stop as soon as the free resource reaches zero, so later groups get nothing
        // in that pass.
        while (containerGroupMapIt.hasNext && freeResource.isNonZero) {
          val (_, containerGroupIds) = containerGroupMapIt.next()
          val containerGroupIdsIt = containerGroupIds.iterator
          while (containerGroupIdsIt.hasNext && freeResource.isNonZero) {
            val containerGroupId = containerGroupIdsIt.next()
            val status = statusMap.get(containerGroupId)
            assert(status != null, s"${statusMap} ${containerGroupId}")

            // Only requests that fit in the current free resource are taken from the group's
            // queue.
            val containerRequests: Array[TaskSchedulerContainerRequest] = status.dequeue(freeResource)
            if (containerRequests.nonEmpty) {
              val taskScheduler = status.taskScheduler
              containerRequests.foreach { cr =>
                val container: Container = createNewContainer(cr, taskScheduler)
                // Each container is recorded in activeContainers before the TaskScheduler is
                // notified, so a fast completion can find it.
                taskScheduler.handle(TaskSchedulerEventContainerAllocated(Seq((cr.containerTicket, container)), reservedInResourceScheduler = false, containerHost = None))
                ResourceScheduler.LOG.info(s"AllocatedCT ${container.getId} ${cr.containerTicket} ${container.getResource}")
              }
              // For example, three requests of 1024 MB and 1 core each, taken from 4096 MB and 4
              // cores, leave 1024 MB and 1 core. The invariant check is valid only after this
              // subtraction, because the new containers are already in activeContainers.
              freeResource = freeResource - containerRequests.head.resource * containerRequests.size // all containers request the same amount of resources; see dequeue()
              assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
            }
          }
        }
      }
    }
  }

  private def createNewContainer(request: TaskSchedulerContainerRequest, taskScheduler: TaskScheduler): LocalContainer = {
    val id = LocalContainerID(getId())
    val container = new LocalContainer(id, request.resource, request.getPriority)
    activeContainers.put(container.getId, (container, taskScheduler))
    container
  }

  def currentAvailableResourceForContainer(containerResource: Utils.MR3Resource,
                                           schedulerScheme: String, containerKindId: ContainerKind.ID, containerGroupId: ContainerGroup.ID): Utils.MR3Resource = {
    containerLock.synchronized {
      // The result is computed from freeResource under containerLock, so it matches the state that
      // reschedule uses.
      freeResource.maxAtLeast(containerResource)
    }
  }

  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    containerLock.synchronized {
      // Counted before retain removes the entries. The returned amount assumes each container used
      // the group's containerResource.
      val numActiveContainers = activeContainers.count(_._2._2.containerGroup.id == containerGroup.id)
      activeContainers.retain { case (_, (_, taskScheduler)) => taskScheduler.containerGroup.id != containerGroup.id }
      if (numActiveContainers > 0) {
        freeResource = freeResource + containerGroup.containerResource * numActiveContainers
        assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
      }
    }
  }

  /**
   * The tickets are ignored, and every pending request of the group is cancelled.
   */
  def cancelContainerRequests(containerGroupId: ContainerGroup.ID, containerTickets: Seq[Long]): Unit = {
    cancelContainerRequestsForContainerGroup(containerGroupId)
  }

  /**
   * The TaskScheduler is not notified here, unlike in containerCompleted. The freed space is then
   * offered to pending requests.
   */
  def releaseUnusedContainer(container: Container) = {
    removeContainer(container.getId)
    handle(Reschedule)
  }

  /**
   * The TaskScheduler is notified outside containerLock, and only after the container's resource
   * has been returned to the budget.
   */
  def containerCompleted(containerId: ContainerID): Unit = {
    val taskScheduler = removeContainer(containerId)
    taskScheduler.handle(TaskSchedulerEventContainerCompleted(Seq(containerId), reservedInResourceScheduler = false))
    handle(Reschedule)
  }

  /**
   * The ID must be a LocalContainerID that is still active, or the assertions fail. The method
   * returns the TaskScheduler that owned the container.
   */
  private def removeContainer(containerId: ContainerID): TaskScheduler = {
    containerLock.synchronized {
      assert(containerId.isInstanceOf[LocalContainerID])
      val localContainerId = containerId.asInstanceOf[LocalContainerID]
      assert(activeContainers.isDefinedAt(localContainerId), s"${activeContainers} ${localContainerId} ")
      val (container, taskScheduler) = activeContainers(localContainerId)
      activeContainers -= localContainerId
      freeResource = freeResource + container.getResource
      assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
      taskScheduler
    }
  }
}

private[container] object LocalResourceScheduler {
  val localClientId = 0L
}
