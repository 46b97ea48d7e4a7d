/*
 * Keeps one FIFO request queue per registered container group, orders the groups by an integer
 * priority, and lends reserve containers (taken from a higher-level scheduler) to whichever group
 * can use them. registerTaskScheduler adds a ContainerGroupStatus to statusMap and files the group
 * id under its priority in containerGroupMap. enqueueContainerRequests fills that queue and posts
 * Reschedule, and rescheduleReserveContainers walks the groups in ascending priority key to hand
 * Ready reserve containers to queued requests. A reserve container goes New, then Ready, then
 * Allocated, falls back from Allocated to Ready when rejected or when its group is cleaned up, and
 * leaves the map through runReserveContainer, stopReserveContainers or completeReserveContainers.
 * groupLock guards the priority and surplus maps and containerLock guards reserveContainers; where
 * both are held, groupLock is taken first.
 */
package mr3.container

import java.util.concurrent._

import mr3.scheduler._
import mr3.api.common.MR3Constants
import mr3.api.common.MR3Exception
import mr3.api.common.{EventHandler, Logger, MR3Conf}
import mr3.common.Utils
import mr3.common.Utils.MR3Resource
import mr3.dag
import mr3.dag.ResourceSchedulerType
import mr3.master.Service
import mr3.AppContext

import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.{Priority, Resource}
import org.apache.hadoop.yarn.client.api.AMRMClient

import org.slf4j.LoggerFactory

import scala.collection.immutable.{SortedMap, Map}
import scala.collection.mutable

object ResourceScheduler {
  /**
   * Shared logger, also used by ContainerGroupStatus further down.
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[ResourceScheduler].getSimpleName))
}

private[container] object ReserveContainerState extends Enumeration {
  type ReserveContainerState = Value
  val New, Ready, Allocated = Value
}

import ReserveContainerState._

/**
 * One reserve container entry, keyed by ContainerID in reserveContainers and replaced by copy on
 * every state change.
 */
private[container] case class ReserveContainer(
  containerKindId: ContainerKind.ID,
  container: Container,
  state: ReserveContainerState,
  taskScheduler: Option[TaskScheduler],
  physicalHost: String,
  logicalHost: String
) {
  // The three asserts tie each state to its fields: New has no scheduler and no hosts, Ready has
  // both hosts but no scheduler, and Allocated must name the TaskScheduler it was handed to.
  assert(state != New || (taskScheduler.isEmpty && physicalHost == null && logicalHost == null))
  assert(state != Ready || (taskScheduler.isEmpty && physicalHost != null && logicalHost != null))
  assert(state != Allocated || (taskScheduler.isDefined))

  def isNew: Boolean = state == New
  def isReady: Boolean = state == Ready
  def isAllocated: Boolean = state == Allocated
}

import mr3.container.ResourceScheduler._

private[mr3] abstract class ResourceScheduler(appContext: AppContext, mr3Conf: MR3Conf, name: String)
extends Service(name) with EventHandler[ResourceSchedulerEvent] {

  import Utils.emptyMr3Resource

  //
  // abstract methods
  //

  def resourceSchedulerType: ResourceSchedulerType

  @throws[MR3Exception]
  def registerAppMaster(appHostName: String, appHostPort: Int, appTrackingUrl: String): RegisterApplicationMasterResponse

  @throws[MR3Exception]
  def unregisterAppMaster(): Unit

  def maxContainerResource: MR3Resource
  def numClusterNodes: Int
  def clusterTotalResource: Resource

  /**
   * Read once at construction; only the fair scheme makes rescheduleReserveContainers demote a
   * group after it wins a reserve container.
   */
  private[this] val schedulerScheme = appContext.containerScheduler.schedulerScheme

  /**
   * Not read in this class; it is exposed to subclasses.
   */
  protected val autoScalingEnabled = mr3Conf.getEnableAutoScaling

  /**
   * rescheduleReserveContainers and the final assert in unregisterTaskScheduler take groupLock and
   * then containerLock, so any new code that needs both must use the same order to avoid deadlock.
   */
  protected val groupLock = new AnyRef
  protected val containerLock = new AnyRef

  // thread-safe collection
  protected val statusMap = new ConcurrentHashMap[dag.ContainerGroup.ID, ContainerGroupStatus]

  // priority -> ContainerGroup ids, in increasing order of priority
  protected[this] var containerGroupMap: Map[Int, Seq[dag.ContainerGroup.ID]] = SortedMap.empty

  /**
   * Checks three invariants: no priority bucket is empty, every listed group id has a status, and
   * no id appears twice. For example, Map(1 -> Seq(a), 2 -> Seq(a)) fails the third check.
   */
  protected def checkContainerGroupMap: Boolean = groupLock.synchronized {
    val allContainerGroupIds = containerGroupMap.values.flatten.toSeq
    val allContainerGroupIdsDistinct = allContainerGroupIds.distinct
    containerGroupMap.values.forall(_.nonEmpty) && 
    allContainerGroupIdsDistinct.forall(statusMap.containsKey(_)) &&
    allContainerGroupIds.size == allContainerGroupIdsDistinct.size
  }

  /**
   * Per container kind, holds the ids in the lower set and the total surplus of the upper set. The
   * entry is overwritten by updateSurplusContainerWorkerMap and read by
   * getNumSurplusContainerWorkers.
   */
  protected[this] val surplusContainerWorkerMap: mutable.Map[ContainerKind.ID, (Seq[dag.ContainerGroup.ID], Int)] = mutable.Map.empty
  /**
   * Guarded by containerLock. The protected helpers below that read or update it take no lock
   * themselves.
   */
  protected[this] val reserveContainers: mutable.Map[ContainerID, ReserveContainer] = mutable.Map.empty

  //
  // FederationScheduler   rSchedulers
  // [1] setReserveContainer(taskScheduler, container)
  // [2]                                              remove entry in activeContainers[], set ReserveContainer.New
  // [3]                                              launch a fake ContainerWorker
  // [4]                   setReadyReserveContainer()                                  set ReserveContainer.Ready
  // [5]                     replace actual taskSchedualer in ContainerWorker
  // [6] runReserveContainer()
  // [7]                                              move entry to activeContainers[], set TaskScheduler, remove ReserveContainer
  //
  // Allocated -> Ready (if rejected)
  //

  protected def isActiveContainersEmpty: Boolean

  /**
   * Target of the stop and completion events sent for reserve containers.
   */
  protected def containerLauncher: ContainerLauncher

  /**
   * Returns the id only if the subclass actually removed the container from its active set; None
   * means the container is not lent.
   */
  protected def removeActiveContainerForReserve(container: Container): Option[ContainerID]

  protected def setReserveContainerToActive(container: Container, taskScheduler: TaskScheduler)

  protected def removeStoppedReserveContainerFromActive(containerId: ContainerID)

  protected def dequeueSingleActiveContainerRequests(containerGroupId: dag.ContainerGroup.ID, containerResource: MR3Resource): Option[TaskSchedulerContainerRequest]

  //
  // called by FederationScheduler
  //

  def setReserveContainer(taskScheduler: TaskScheduler, container: Container): Unit = containerLock.synchronized {
    // A reserve entry is created only when the subclass gives up the container. The owning
    // TaskScheduler is then told it completed with the reserved flag set, and in state New neither
    // the scheduler nor the hosts are known yet.
    val removedContainerId = removeActiveContainerForReserve(container)
    removedContainerId.foreach { containerId =>
      reserveContainers += (containerId -> ReserveContainer(taskScheduler.containerKindId, container, New, None, null, null))
      taskScheduler.handle(TaskSchedulerEventContainerCompleted(List(containerId), true))
    }
  }

  /**
   * Moves a New entry to Ready with its host pair. If the id is gone, for example after
   * stopReserveContainers or completion, it only warns.
   */
  def setReadyReserveContainer(containerId: ContainerID, physicalHost: String, logicalHost: String): Unit = {
    val isReady = containerLock.synchronized {
      reserveContainers.get(containerId) match {
        case Some(reserveContainer) =>
          assert(reserveContainer.isNew)
          reserveContainers += (containerId -> reserveContainer.copy(state = Ready, physicalHost = physicalHost, logicalHost = logicalHost))
          true
        case None =>
          false
      }
    }
    if (isReady) {
      LOG.info(s"Container ready in reserveContainers[]: ${containerId}, ${physicalHost}, ${logicalHost}")
      // Posted after containerLock is released so that the Reschedule handling can pick up the new
      // Ready entry.
      handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.warn(s"Container already removed from reserveContainers[]: ${containerId}")
    }
  }

  /**
   * Returns true only for an Allocated entry: it becomes active under its assigned TaskScheduler
   * and leaves reserveContainers. A Ready entry (not yet or no longer assigned) or a missing id
   * returns false and changes nothing.
   */
  def runReserveContainer(container: Container): Boolean = containerLock.synchronized {
    val containerId = container.getId
    reserveContainers.get(containerId) match {
      case Some(reserveContainer) if reserveContainer.isAllocated =>
        LOG.info(s"runReserveContainer() moves to activeContainers[]: ${containerId}")
        setReserveContainerToActive(container, reserveContainer.taskScheduler.get)
        reserveContainers -= containerId
        true
      case Some(reserveContainer) =>
        assert(reserveContainer.isReady)
        LOG.warn(s"runReserveContainer() finds Ready: ${containerId}")
        false
      case None =>
        LOG.warn(s"runReserveContainer() does not find Allocated: ${containerId}")
        false
    }
  }

  /**
   * Stops every entry of the kind whatever its state, removes each from the subclass's active set,
   * and then drops them from the map.
   */
  def stopReserveContainers(containerKindId: ContainerKind.ID): Unit = containerLock.synchronized {
    reserveContainers.filter{ case (containerId, reserveContainer) => reserveContainer.containerKindId == containerKindId }
                     .foreach { case (containerId, reserveContainer) =>
      LOG.warn(s"Stopping reserve ContainerWorker: ${containerKindId}, ${containerId}, ${reserveContainer.state}")
      containerLauncher.handle(ContainerLauncherEventStopRequest(reserveContainer.container, isFromAmContainer = false))
      removeStoppedReserveContainerFromActive(containerId)
    }
    // Removal happens after the loop; filter already built a separate map, so the foreach never
    // iterates over entries that are being deleted.
    reserveContainers.retain { case (containerId, reserveContainer) => reserveContainer.containerKindId != containerKindId }
  }

  /**
   * Counts entries of the kind in every state: New, Ready and Allocated.
   */
  def numReserveContainers(containerKindId: ContainerKind.ID): Int = containerLock.synchronized {
    reserveContainers.count { case (containerId, reserveContainer) => reserveContainer.containerKindId == containerKindId }
  }

  //
  // called by TaskScheduler
  //

  def updateContainerGroupPriority(containerGroupId: dag.ContainerGroup.ID, priority: Int): Unit = {
    // duplicate priority is possible here
    groupLock.synchronized {
      // removeFromContainerGroupMap asserts that the id is present, so the group must already be
      // registered. Re-adding appends the id at the end of its new bucket.
      removeFromContainerGroupMap(containerGroupId)
      addToContainerGroupMap(priority, containerGroupId)
    }
    // The check and its message re-take groupLock; the message is by-name, so it is built only if
    // the check fails.
    assert(checkContainerGroupMap, groupLock.synchronized { containerGroupMap.toString })
    LOG.info("Updated TaskScheduler priority: " + containerGroupId + " " + priority)
  }

  def updateContainerGroupPriorityMap(priorityMap: Map[dag.ContainerGroup.ID, Int]): Unit = {
    // duplicate priority is impossible here
    groupLock.synchronized {
      for ((containerGroupId, newPriority) <- priorityMap) {
        // Skipping unchanged groups keeps their place within the bucket, because remove-then-add
        // would move them behind the other ids of the same priority.
        val noChangeInPriority = containerGroupMap.isDefinedAt(newPriority) && containerGroupMap(newPriority).contains(containerGroupId)
        if (!noChangeInPriority) {
          removeFromContainerGroupMap(containerGroupId)
          addToContainerGroupMap(newPriority, containerGroupId)
        }
      }
    }
    assert(checkContainerGroupMap, groupLock.synchronized { containerGroupMap.toString })
    LOG.info("Updated TaskScheduler priority: " + priorityMap)
  }

  //
  // called by CommitterContext
  //

  def updateSurplusContainerWorkerMap(containerKindId: ContainerKind.ID, containerGroupIdsInLowerSet: Seq[dag.ContainerGroup.ID], totalSurplusInUpperSet: Int): Unit = 
  // Replaces any earlier entry for the kind.
  groupLock.synchronized {
    surplusContainerWorkerMap += (containerKindId -> (containerGroupIdsInLowerSet, totalSurplusInUpperSet))
  }

  /**
   * Live key view of reserveContainers, read with no lock.
   */
  protected def reserveContainerIds: Iterable[ContainerID] = reserveContainers.keys

  /**
   * Sums the resources of all reserve containers in every state and kind, starting from
   * emptyMr3Resource, so an empty map yields emptyMr3Resource.
   */
  protected def resourceInAllReserveContainers: MR3Resource =
    reserveContainers.map{ case (_, reserveContainer) => reserveContainer.container.getResource }
                     .fold(emptyMr3Resource)(_ + _)

  /**
   * Same sum as resourceInAllReserveContainers, restricted to one kind and taken under
   * containerLock.
   */
  protected def resourceInReserveContainers(containerKindId: ContainerKind.ID): MR3Resource = containerLock.synchronized {
    reserveContainers
      .filter{ case (_, reserveContainer) => reserveContainer.containerKindId == containerKindId }
      .map{ case (_, reserveContainer) => reserveContainer.container.getResource }
      .fold(emptyMr3Resource)(_ + _)
  }

  //                                                                                             ResourceScheduler    TaskScheduler
  // (reserveContainers) Allocated.get(taskScheduler) -> handle(TaskSchedulerEventContainerAllocated) -> numSurplus/Completable

  protected def getNumSurplusContainerWorkers(containerKindId: ContainerKind.ID, containerGroupId: dag.ContainerGroup.ID): Int =
  // Example: with k -> (Seq(g1, g2), 3), g1 and g2 each report 3, any other group of kind k
  // reports 0, and a kind with no entry reports 0.
  groupLock.synchronized {
    surplusContainerWorkerMap.get(containerKindId) match {
      case Some((containerGroupIdsInLowerSet, totalSurplusInUpperSet)) =>
        if (containerGroupIdsInLowerSet.contains(containerGroupId)) {
          // containerGroupId in the lower set  =>  pretend to be the only container group
          totalSurplusInUpperSet
        } else {
          // containerGroupId in the upper set  =>  all entries in the upper set have zero numSurplusContainers
          0
        }
      case None =>
        0
    }
  }

  /**
   * Each Ready entry gets at most one request. On success it becomes Allocated under the
   * requesting TaskScheduler, which has already been sent the allocation event. New and Allocated
   * entries are left alone.
   */
  protected def rescheduleReserveContainers(): Unit = groupLock.synchronized { containerLock.synchronized {
    if (reserveContainers.nonEmpty) {
      reserveContainers.foreach { case (reserveContainerId, reserveContainer) =>
        if (reserveContainer.isReady) {
          rescheduleReserveContainer(reserveContainer).foreach { containerRequest =>
            reserveContainers += (reserveContainerId -> reserveContainer.copy(state = Allocated, taskScheduler = Some(containerRequest.taskScheduler)))
            if (schedulerScheme == MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR) {
              // Under the fair scheme the winning group moves one priority step later, for example
              // from 3 to 4, so that other groups of the same kind come first next time.
              lowerContainerGroupPriority(containerRequest.taskScheduler.containerGroup.id)
            }
          }
        }
      }
    }
  }}

  //                                                                                ResourceScheduler         TaskScheduler
  // (reserveContainers) Allocated -> handle(TaskSchedulerEventContainerAllocated) -> ContainerLauncher.acceptResult() is false,
  //                                                                                  so we release the container
  protected def releaseUnusedReserveContainer(containerId: ContainerID): Boolean = {
    // Allocated goes back to Ready and drops its scheduler, so a later reschedule can offer it
    // again. Returns false when the id is not a reserve container so the caller can handle it
    // another way.
    if (reserveContainers.contains(containerId)) {
      val reserveContainer = reserveContainers(containerId)
      assert(reserveContainer.isAllocated)
      reserveContainers += (containerId -> reserveContainer.copy(state = Ready, taskScheduler = None))
      true
    } else {
      false
    }
  }

  protected def cleanupContainerGroupReserveContainers(containerGroup: dag.ContainerGroup): Unit = {
    // Returns every Allocated reserve container of the departing group to Ready, making them
    // available to other groups. The filter builds a separate map before any update.
    val sendToReady = reserveContainers.filter { case (containerId, reserveContainer) =>
      reserveContainer.isAllocated && reserveContainer.taskScheduler.get.containerGroup.id == containerGroup.id
    }
    sendToReady.foreach { case (containerId, reserveContainer) =>
      reserveContainers += (containerId -> reserveContainer.copy(state = Ready, taskScheduler = None))
    }
  }

  /**
   * Each id found is removed and reported to whoever currently owns it. Unassigned (New or Ready)
   * entries go to the launcher and Allocated ones go to their TaskScheduler. Unknown ids are
   * collected separately, and since +:= prepends, both result sequences come out in reverse input
   * order.
   */
  protected def completeReserveContainers(containerIds: Seq[ContainerID]): (Seq[Container], Seq[ContainerID]) = {
    var removedReserveContainers = Seq.empty[Container]
    var unknownContainerIds = Seq.empty[ContainerID]
    containerIds.foreach { containerId =>
      reserveContainers.remove(containerId) match {
        case Some(reserveContainer) if reserveContainer.taskScheduler.isEmpty =>
          // we are sending a fake Container, so do not send ContainerLauncherEventStopRequest
          assert(reserveContainer.state == New || reserveContainer.state == Ready)
          containerLauncher.handle(ContainerLauncherEventContainerCompleted(reserveContainer.container, reservedInResourceScheduler = false))
          removedReserveContainers +:= reserveContainer.container
        case Some(reserveContainer) =>
          assert(reserveContainer.state == Allocated)
          reserveContainer.taskScheduler.get.handle(TaskSchedulerEventContainerCompleted(List(reserveContainer.container.getId), reservedInResourceScheduler = false))
          removedReserveContainers +:= reserveContainer.container
        case None =>
          unknownContainerIds +:= containerId
      }
    }
    (removedReserveContainers, unknownContainerIds)
  }

  //
  // private methods ResourceScheduler
  //

  private def rescheduleReserveContainer(reserveContainer: ReserveContainer): Option[TaskSchedulerContainerRequest] = {
    // Walks priority buckets in ascending key and, within a bucket, ids in insertion order,
    // looking only at groups whose kind matches. It tries the group's own queue first, then the
    // subclass's active requests, and stops at the first request found, which is the one told
    // about the allocation.
    val freeResource: MR3Resource = reserveContainer.container.getResource
    var consumedReserveContainer: Option[TaskSchedulerContainerRequest] = None
    val containerGroupMapIt = containerGroupMap.toIterator
    while (containerGroupMapIt.hasNext && consumedReserveContainer.isEmpty) {
      val (priority, containerGroupIds) = containerGroupMapIt.next()
      val containerGroupIdsIt = containerGroupIds.toIterator
      while (containerGroupIdsIt.hasNext && consumedReserveContainer.isEmpty) {
        val containerGroupId = containerGroupIdsIt.next()
        val status = statusMap.get(containerGroupId)
        if (status.taskScheduler.containerKindId == reserveContainer.containerKindId) {
          val containerRequest: Option[TaskSchedulerContainerRequest] =
            status.dequeueSingle(freeResource) orElse
            dequeueSingleActiveContainerRequests(containerGroupId, freeResource)
          containerRequest foreach { containerRequest =>
            sendTaskSchedulerEventContainerAllocatedFromReserve(reserveContainer, containerRequest)
            consumedReserveContainer = Some(containerRequest)
          }
         }
      }
    }
    consumedReserveContainer
  }

  /**
   * The allocation event carries reservedInResourceScheduler = true and the host pair recorded
   * when the entry became Ready.
   */
  private def sendTaskSchedulerEventContainerAllocatedFromReserve(
    reserveContainer: ReserveContainer,
    containerRequest: TaskSchedulerContainerRequest
  ): Unit = {
    containerRequest.taskScheduler.handle(
      TaskSchedulerEventContainerAllocated(List((containerRequest.containerTicket, reserveContainer.container)),
                                           reservedInResourceScheduler = true, Some(new ContainerHost(reserveContainer.physicalHost, reserveContainer.logicalHost))))
    LOG.info(s"AllocatedCT ${reserveContainer.container.getId} ${containerRequest.containerTicket} reserved")
  }

  /**
   * Only called from rescheduleReserveContainers, which already holds groupLock. The old priority
   * comes from the removal and the new one is that value plus 1.
   */
  private def lowerContainerGroupPriority(containerGroupId: dag.ContainerGroup.ID): Unit = {
    val prevPriority = removeFromContainerGroupMap(containerGroupId)
    val newPriority = prevPriority + 1
    addToContainerGroupMap(newPriority, containerGroupId)
    assert(checkContainerGroupMap, containerGroupMap)
    LOG.info(s"lowerContainerGroupPriority: ${containerGroupId} -> ${newPriority}, ${containerGroupMap}")
  }

  def currentAvailableResourceForContainer(
    containerResource: MR3Resource,
    schedulerScheme: String,
    containerKindId: ContainerKind.ID,
    containerGroupId: dag.ContainerGroup.ID
  ): MR3Resource

  //
  // public methods ResourceScheduler
  //

  def registerTaskScheduler(taskScheduler: TaskScheduler): Unit = {
    // The status goes into statusMap before the id goes into containerGroupMap so that
    // checkContainerGroupMap holds once the id appears. Registering the same group twice appends a
    // second id and fails the assertion.
    val containerGroupId = taskScheduler.containerGroup.id
    val initialPriority = taskScheduler.containerGroup.priority
    statusMap.put(
      containerGroupId,
      new ContainerGroupStatus(taskScheduler.containerGroup.containerResource, taskScheduler))
    groupLock.synchronized {
      addToContainerGroupMap(initialPriority, containerGroupId)
    }
    assert(checkContainerGroupMap, groupLock.synchronized { containerGroupMap.toString })
    LOG.info(s"Registered TaskScheduler ${name} ${containerGroupId} ${initialPriority}")
  }

  /**
   * The id leaves containerGroupMap before its status leaves statusMap, so no listed id is ever
   * without a status. The subclass cleanup runs last.
   */
  final def unregisterTaskScheduler(containerGroup: dag.ContainerGroup): Unit = {
    groupLock.synchronized {
      removeFromContainerGroupMap(containerGroup.id)
    }
    val status = statusMap.remove(containerGroup.id)
    assert(status != null, containerGroup.id)
    cleanupContainerGroup(containerGroup)
    assert(checkContainerGroupMap, groupLock.synchronized { containerGroupMap.toString })
    // once no ContainerGroup is registered, containerGroupMap and active containers must be empty
    assert(groupLock.synchronized { containerLock.synchronized { !statusMap.isEmpty || (containerGroupMap.isEmpty && isActiveContainersEmpty) } },
    groupLock.synchronized { containerLock.synchronized { s"${containerGroupMap} ${isActiveContainersEmpty}" } })
    LOG.info(s"Unregistered TaskScheduler ${name} ${containerGroup.id} ${status.getNumContainerRequests}")
  }

  /**
   * Ties are FIFO: an id joining an existing priority goes to the end of that bucket.
   */
  private def addToContainerGroupMap(priority: Int, containerGroupId: dag.ContainerGroup.ID): Unit = {
    val ids = containerGroupMap.getOrElse(priority, Seq.empty)
    containerGroupMap += (priority -> (ids :+ containerGroupId))
  }

  /**
   * Returns the old priority. An emptied bucket is deleted so that checkContainerGroupMap's
   * non-empty rule holds. find iterates the map value taken before the var is reassigned, so the
   * updates inside it do not disturb the walk.
   */
  private def removeFromContainerGroupMap(containerGroupId: dag.ContainerGroup.ID): Int = {
    val result = containerGroupMap.find { case (priority, ids) =>
      if (ids.contains(containerGroupId)) {
        val newIds = ids.diff(Seq(containerGroupId))
        if (newIds.nonEmpty) {
          containerGroupMap += (priority -> newIds)
        } else {
          containerGroupMap -= priority
        }
        true
      } else {
        false
      }
    }
    assert(result.isDefined)
    result.map(_._1).get
  }

  protected def cleanupContainerGroup(containerGroup: dag.ContainerGroup): Unit

  /**
   * The group must be registered. Reschedule is posted so that the new requests are considered
   * right away.
   */
  final def enqueueContainerRequests(containerGroupId: dag.ContainerGroup.ID, newContainerRequests: Array[TaskSchedulerContainerRequest]): Unit = {
    val status = statusMap.get(containerGroupId)
    assert(status != null, containerGroupId)
    status.enqueue(newContainerRequests)
    handle(ResourceSchedulerEvent.Reschedule)
  }

  def cancelContainerRequests(containerGroupId: dag.ContainerGroup.ID, containerTickets: Seq[Long]): Unit 

  /**
   * Drops every queued request of the group; requests already handed out are not affected.
   */
  protected def cancelContainerRequestsForContainerGroup(containerGroupId: dag.ContainerGroup.ID): Unit = {
    val status = statusMap.get(containerGroupId)
    assert(status != null, containerGroupId)
    status.cancel()
  }

  def releaseUnusedContainer(container: Container): Unit
}

sealed private[mr3] trait ResourceSchedulerEvent
private[mr3] object ResourceSchedulerEvent {
  case object Reschedule extends ResourceSchedulerEvent
  /**
   * Carries new limits as whole gigabytes of memory and a number of CPU cores.
   */
  case class UpdateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int) extends ResourceSchedulerEvent
}

/**
 * A YARN container request that also carries the ticket and the owning TaskScheduler, so an
 * allocation can be routed back to the right scheduler.
 */
private[mr3] class TaskSchedulerContainerRequest(
  val resource: MR3Resource,
  val hostsHint: Seq[String],
  val racksHint: Seq[String],
  priority: Priority,
  val containerTicket: Long,
  val taskScheduler: TaskScheduler
) extends AMRMClient.ContainerRequest(resource.toResource, hostsHint.toArray, racksHint.toArray, priority) {

  /**
   * Matching is decided by priority equality alone. When the priorities are equal, the assert
   * requires that the requested memory does not exceed the allocation; for example, a request for
   * 4096 against 2048 with the same priority fails it.
   */
  def canFit(allocatedResource: Resource, allocatedPriority: Priority): Boolean = {
    // we cannot compare container.resource with containerRequest.resource, so only the priority decides
    assert((priority != allocatedPriority) || (resource.memoryMb <= allocatedResource.getMemorySize),
           resource.memoryMb + " " + allocatedResource.getMemorySize)
    priority == allocatedPriority
  }

  override def toString() = s"[Resource $resource, hosts $hostsHint, racks $racksHint, Priority $priority, ticket $containerTicket]"
}

/**
 * FIFO queue of one group's container requests plus a counter, guarded by the object's own monitor
 * rather than the scheduler's locks.
 */
private[container] class ContainerGroupStatus(
  val containerResource: MR3Resource,
  val taskScheduler: TaskScheduler
) {

  private[this] val containerRequests = mutable.Queue.empty[TaskSchedulerContainerRequest]
  /**
   * Mirrors containerRequests.size; every mutator asserts the two agree.
   */
  private[this] var numContainerRequests = 0

  def getNumContainerRequests: Int = this.synchronized {
    containerRequests.size
  }

  def enqueue(newContainerRequests: Array[TaskSchedulerContainerRequest]): Unit = this.synchronized {
    containerRequests.enqueue(newContainerRequests:_*)
    numContainerRequests += newContainerRequests.size
    assert(containerRequests.size == numContainerRequests)

    LOG.info("ResourceScheduler.enqueue " + taskScheduler.containerGroup.name + " " + newContainerRequests.size)
  }

  def cancel(): Unit = this.synchronized {
    containerRequests.clear()
    numContainerRequests = 0
    assert(containerRequests.size == numContainerRequests)
  }

  /**
   * Takes as many requests as MR3Resource's division says containerResource fits into
   * freeResource, capped by the queue length. If the division gives 3 with 5 queued, 3 are
   * returned and 2 remain; with 1 queued, 1 is returned.
   */
  def dequeue(freeResource: MR3Resource): Array[TaskSchedulerContainerRequest] = this.synchronized {
    // Returns nothing when the free resource compares less than one container or the queue is
    // empty.
    if (freeResource < containerResource || numContainerRequests == 0) {
      Array.empty
    } else {
      val num = (freeResource / containerResource) min numContainerRequests
      val result = new Array[TaskSchedulerContainerRequest](num)
      var count = 0
      while (count < num) {
        result(count) = containerRequests.dequeue()
        count += 1
      }
      numContainerRequests -= num
      assert(containerRequests.size == numContainerRequests)
      result
    }
  }

  // returns None if freeResource cannot hold a container or no request is queued
  def dequeueSingle(freeResource: MR3Resource): Option[TaskSchedulerContainerRequest] = this.synchronized {
    // Unlike dequeue, this only checks that one container fits and never takes more than one
    // request.
    if (freeResource < containerResource || numContainerRequests == 0) {
      None
    } else {
      val containerRequest = containerRequests.dequeue()
      numContainerRequests -= 1
      assert(containerRequests.size == numContainerRequests)
      Some(containerRequest)
    }
  }
}
