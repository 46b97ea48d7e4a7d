/*
 * Connects MR3 task schedulers to the YARN ResourceManager through an asynchronous AM-RM client.
 * reschedule() drains each ContainerGroup's queue into YARN container requests, capped by a
 * per-group limit and by free cluster resource. Client callbacks match allocated containers back
 * to those requests, trying the exact host first, then the rack, then any location. Matched
 * containers go into activeContainers with a running resource sum and are handed over in one batch
 * per TaskScheduler; unmatched ones are released. Shared maps are guarded by the inherited
 * containerLock (groupLock first in reschedule()), and initialize() must run before start() and
 * registration.
 */
package mr3.container

import mr3.api.common.{MR3Conf, MR3Constants, MR3Exception}
import mr3.common.Utils
import mr3.common.Utils.{HadoopResource, MR3Resource}
import mr3.dag.{ContainerGroup, ResourceSchedulerTypeYarn}
import mr3.master._
import mr3.scheduler._
import mr3.AppContext
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.{Container => HadoopContainer, _}
import org.apache.hadoop.yarn.client.api.async.AMRMClientAsync
import org.apache.hadoop.yarn.client.api.async.impl.AMRMClientAsyncImpl
import org.apache.hadoop.yarn.client.api.impl.AMRMClientImpl
import org.apache.hadoop.yarn.util.RackResolver
import java.util

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._
import ResourceScheduler.LOG

/**
 * Built when an allocated container matches a request. It carries the resource that was asked for
 * rather than the container's actual size, plus the ticket and owning TaskScheduler, so
 * sendTaskSchedulerEventContainerAllocated can group replies by scheduler.
 */
private[container] case class ContainerRequestReply(requestedResource: Utils.MR3Resource,
                                                    containerTicket: Long,
                                                    taskScheduler: TaskScheduler)

/**
 * YARN flavour of ResourceScheduler. activeContainerRequests, activeContainers,
 * sumAllocatedContainerResource, resourceLimitMap and priorityResourceMap are read and changed
 * under containerLock, while stopped and maxContainerResource are volatile for cross-thread reads.
 */
private[mr3] abstract class YarnResourceScheduler(appContext: AppContext, mr3Conf: MR3Conf)
  extends ResourceScheduler(appContext, mr3Conf, classOf[YarnResourceScheduler].getSimpleName) {

  val resourceSchedulerType = ResourceSchedulerTypeYarn

  /**
   * Must be initialised before amRmClient below, because the client's constructor receives it and
   * Scala initialises vals in declaration order, so a later declaration would pass null.
   */
  private[this] val callbackHandler = new CallbackHandler()
  /**
   * Zero value used as the starting point for resource sums and as the fallback when YARN reports
   * no available resource.
   */
  private[this] val emptyResource = Resource.newInstance(0, 0)
  /**
   * Only the heartbeat given to the constructor; initialize() replaces it with the configured
   * interval.
   */
  private[this] val defaultHeartbeatPeriod = 1.second

  // run a thread to ask for new containers and receive those allocated containers
  // AMRMClientAsync has a built-in thread for calling callbackHandler methods
  private[this] val amRmClient: AMRMClientAsync[TaskSchedulerContainerRequest] =
    // The type parameter makes getMatchingRequests return TaskSchedulerContainerRequest, so
    // findFirstMatchingContainerTicket can read tickets and TaskSchedulers straight from YARN's
    // matches.
    new AMRMClientAsyncImpl[TaskSchedulerContainerRequest](
      new AMRMClientImpl[TaskSchedulerContainerRequest](),
      defaultHeartbeatPeriod.toMillis.toInt,
      callbackHandler)

  /**
   * Volatile because stop() writes it on the caller's thread while the client's callback thread
   * reads it. It is set only after amRmClient.stop() returns.
   */
  @volatile private[this] var stopped: Boolean = false

  // YarnResourceScheduler only -----

  private[this] val maxNumContainerRequestsPerTaskScheduler =
    // Multiplied by a group's container resource in registerTaskScheduler; for example, 4 requests
    // of 2048 MB give an 8192 MB cap on outstanding requests for that group.
    mr3Conf.getResourceSchedulerMaxRequestsPerTaskScheduler

  /**
   * Only ever incremented. While it is 0 and autoscaling is off, reschedule() asks with
   * maxMr3Resource; afterwards it follows YARN's reported available resource.
   */
  private[this] var numSentContainerRequests: Long = 0L

  /**
   * Records the resource first requested at each Priority, so two request sizes never share one
   * Priority; only memory is compared.
   */
  private[this] val priorityResourceMap = new mutable.LinkedHashMap[Priority, MR3Resource]

  /**
   * Outstanding requests keyed by ticket; insertion order means find and headOption scans prefer
   * earlier entries.
   */
  private[this] val activeContainerRequests = new mutable.LinkedHashMap[Long, TaskSchedulerContainerRequest]

  // Invariant: each key equals its request's containerTicket, which sendContainerRequest keeps by
  // keying the put on that ticket.
  assert(activeContainerRequests.forall { case (ticket, cr) => ticket == cr.containerTicket })

  /**
   * Cap on total outstanding requested resource per ContainerGroup; added in
   * registerTaskScheduler, removed in cleanupContainerGroup, and asserted present by reschedule().
   */
  private[this] val resourceLimitMap = mutable.HashMap.empty[ContainerGroup.ID, MR3Resource]

  // activeContainers and sumAllocatedContainerResource are updated together.
  // All active containers are registered at ResourceScheduler so that
  //   - if halted, we can release all containers (see stop()).
  //   - total amount of allocated resource to MR3 DAGAppMaster is readily computed.

  private[this] val activeContainers = new mutable.LinkedHashMap[ContainerId, (HadoopContainer, TaskScheduler)]

  // for computing adjustResourceVcores()
  private[this] var sumAllocatedContainerResource: Resource = emptyResource

  /**
   * Recomputes the sum from activeContainers by a full fold; used only in assertions after each
   * change to the cached total.
   */
  private def sumAllocatedContainerResourceOkay: Boolean = {
    sumAllocatedContainerResource == activeContainers.foldLeft(emptyResource) { _ + _._2._1.getResource }
  }

  /**
   * Takes containerLock so callers outside it, such as log lines and clusterTotalResource, read a
   * value consistent with activeContainers.
   */
  private def containerTotalResource: Resource = containerLock.synchronized {
    sumAllocatedContainerResource
  }

  /**
   * Caller holds containerLock and must already have put the containers into activeContainers,
   * otherwise the consistency assertion fails. Returns the new total.
   */
  private def addContainerTotalResource(diff: Resource): Resource = {
    sumAllocatedContainerResource = sumAllocatedContainerResource + diff
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
    sumAllocatedContainerResource
  }

  /**
   * Counterpart of addContainerTotalResource; the containers must already be gone from
   * activeContainers when this runs.
   */
  private def subContainerTotalResource(diff: Resource): Unit = {
    sumAllocatedContainerResource = sumAllocatedContainerResource - diff
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
  }

  /**
   * Used by stop() right after activeContainers.clear(), so the assertion compares zero with an
   * empty fold.
   */
  private def resetContainerTotalResource(): Unit = {
    sumAllocatedContainerResource = emptyResource
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
  }

  /////

  @volatile var maxContainerResource: Utils.MR3Resource = Utils.emptyMr3Resource

  LOG.info("YarnResourceScheduler created")

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  override protected def isActiveContainersEmpty: Boolean = activeContainers.isEmpty

  /**
   * Takes the second element of the launcher pair for the YARN scheduler type; the cast throws if
   * it is not a YarnContainerLauncher.
   */
  override protected def containerLauncher: YarnContainerLauncher =
    appContext.getResourceSchedulerContainerLauncher(ResourceSchedulerTypeYarn)._2.asInstanceOf[YarnContainerLauncher]

  /**
   * Moves a container out of active bookkeeping without releasing it to YARN. It returns None when
   * the id is not active, leaving the sum unchanged.
   */
  override protected def removeActiveContainerForReserve(container: Container): Option[ContainerID] = {
    val yarnContainer = container.asInstanceOf[YarnContainer]
    removeActiveContainer(yarnContainer.getId.id)
  }

  /**
   * Releases only at YARN; the container already left activeContainers when it became a reserve
   * container.
   */
  override protected def removeStoppedReserveContainerFromActive(containerId: ContainerID): Unit = {
    amRmClient.releaseAssignedContainer(containerId.asInstanceOf[YarnContainerID].id)
  }

  /**
   * Reverse of removeActiveContainerForReserve: re-registers the container under the new
   * TaskScheduler and adds its resource back, with no call to YARN.
   */
  override protected def setReserveContainerToActive(container: Container, taskScheduler: TaskScheduler): Unit = {
    val yarnContainer = container.asInstanceOf[YarnContainer]
    activeContainers.put(yarnContainer.getId.id, (yarnContainer.container, taskScheduler))
    addContainerTotalResource(yarnContainer.container.getResource)
  }

  /**
   * Picks the oldest outstanding request of the group that fits within containerResource, for
   * example a 2048 MB request against a 4096 MB container. It withdraws the request from YARN and
   * from the map so the given container can serve it instead.
   */
  override protected def dequeueSingleActiveContainerRequests(containerGroupId: ContainerGroup.ID,
                                                              containerResource: MR3Resource): Option[TaskSchedulerContainerRequest] = {
    val containerRequest = activeContainerRequests.find { case (_, cr) =>
      cr.taskScheduler.containerGroup.id == containerGroupId && containerResource >= cr.resource
    }
    containerRequest.foreach { case (containerTicket, cr) =>
      amRmClient.removeContainerRequest(cr)
      activeContainerRequests -= containerTicket
    }
    containerRequest.map(_._2)
  }

  def numClusterNodes: Int = amRmClient.getClusterNodeCount

  /**
   * Memory of allocated containers plus YARN's available memory, with vcores rederived from
   * memory: 4096 MB allocated and 8192 MB available give 12288 MB and 16 + 32 = 48 vcores.
   */
  def clusterTotalResource: Resource = adjustResourceVcores(containerTotalResource) + currentAvailableResource

  // vcores are derived from memory, one per 256MB
  private def adjustResourceVcores(resource: Resource): Resource = {
    // Memory is truncated to Int; a 0 or 100 MB input still yields 1 vcore because of max(1), and
    // 1024 MB yields 4.
    val memory = resource.getMemorySize.toInt
    val vcores = (memory / 256).max(1)
    Resource.newInstance(memory, vcores)
  }

  /**
   * Must run before start(), since the client service needs init before start; the configured
   * interval replaces the 1-second constructor value.
   */
  def initialize(): Unit = {
    val conf = mr3Conf.toHadoopConf
    amRmClient.init(conf)
    val heartbeatIntervalMax = mr3Conf.getAmRmHeartbeatInterval
    amRmClient.setHeartbeatInterval(heartbeatIntervalMax)
  }

  /**
   * The event handler is started before the client begins heartbeating.
   */
  def start(): Unit = {
    startHandler()
    amRmClient.start()
  }

  /**
   * Inside the lock, withdraws every request, releases active and reserve containers at YARN and
   * clears the bookkeeping. The client and handler are stopped outside it.
   */
  def stop(): Unit = {
    containerLock.synchronized {  // release all containers
      LOG.info("Cancelling all ContainerRequests sent to YARN")
      activeContainerRequests.values.foreach(amRmClient.removeContainerRequest)
      activeContainerRequests.clear()    // not allow pending YARN ContainerRequests

      LOG.info(s"activeContainers in stop(): ${activeContainers.keys}")
      activeContainers.values.foreach(p => amRmClient.releaseAssignedContainer(p._1.getId))
      activeContainers.clear()           // not allow pending YARN Containers
      resetContainerTotalResource()

      LOG.info(s"reserveContainers in stop(): ${reserveContainerIds}")
      reserveContainerIds.foreach(k => amRmClient.releaseAssignedContainer(k.asInstanceOf[YarnContainerID].id))

      priorityResourceMap.clear()
    }

    amRmClient.stop()
    stopHandler()
    stopped = true
  }

  /**
   * Records YARN's maximum container capability as maxContainerResource. Any exception is logged
   * and rethrown wrapped in MR3Exception.
   */
  def registerAppMaster(appHostName: String,
                        appHostPort: Int,
                        appTrackingUrl: String): RegisterApplicationMasterResponse = {
    try {
      val response = amRmClient.registerApplicationMaster(appHostName, appHostPort, appTrackingUrl)
      maxContainerResource = Utils.HadoopResource(response.getMaximumResourceCapability).toMr3Resource
      LOG.info(s"Registering DAGAppMaster ${name} at ${appHostName}:${appHostPort} ${maxContainerResource}")
      response
    } catch {
      case ex: Exception => {
        val msg = s"Failed to register DAGAppMaster at ${appHostName}:${appHostPort}"
        LOG.error(msg)
        throw new MR3Exception(msg, ex)
      }
    }
  }

  /**
   * Final state, message and tracking URL come from appContext.finalAppStatus; failures are
   * wrapped in MR3Exception.
   */
  def unregisterAppMaster(): Unit = {
    val status = appContext.finalAppStatus
    try {
      amRmClient.unregisterApplicationMaster(status.finalState, status.exitMessage, status.postCompletionTrackingUrl)
    } catch {
      case ex: Exception => throw new MR3Exception(s"Failed to unregister DAGAppMaster", ex)
    }
  }

  /**
   * Reschedule handles reserve containers before computing new YARN requests. UpdateResourceLimit
   * fails its assertion, and any other event is unmatched and throws MatchError.
   */
  def handle(event: ResourceSchedulerEvent): Unit = {
    event match {
      case ResourceSchedulerEvent.Reschedule =>
        rescheduleReserveContainers()
        reschedule()
      case _: ResourceSchedulerEvent.UpdateResourceLimit =>
        assert(false)
    }
  }

  /**
   * Walks containerGroupMap in order and, for each group, dequeues requests worth at most its
   * limit minus its outstanding requests, capped by freeResource. It sends them to YARN and
   * subtracts their total from freeResource.
   */
  private def reschedule(): Unit = {
    val availableResource = Utils.HadoopResource(currentAvailableResource).toMr3Resource

    LOG.info(s"YarnResourceScheduler.reschedule() ${availableResource}")

    // even if currentAvailableResource is zero, request sufficiently large resource to YARN
    // so that all ContainerRequests are sent to YARN
    var freeResource = if (autoScalingEnabled) {
      // With autoscaling every queued request should reach YARN, so free resource is treated as
      // unlimited.
      Utils.maxMr3Resource
    } else {
      // Before the first request is sent, YARN's reported available resource may still be zero, so
      // the first pass asks without a cap.
      if (numSentContainerRequests > 0) {
        availableResource  // track currentAvailableResource from now on
      } else {
        Utils.maxMr3Resource
      }
    }

    // Lock order is groupLock, then containerLock; other methods here take only containerLock.
    groupLock.synchronized {
      containerLock.synchronized {  // for updating activeContainerRequests

        // Suppose a series of TaskScheduler, TS1, TS2, TS3, TS4.
        // The following code guarantees that TS1 is not blocked by TS2, TS3, TS4
        // if there is enough Container resource for TS1.

        val containerGroupMapIt = containerGroupMap.toIterator
        // Stops as soon as freeResource reaches zero; groups later in the order wait for a later
        // reschedule.
        while (containerGroupMapIt.hasNext && freeResource.isNonZero) {
          val (_, containerGroupIds) = containerGroupMapIt.next()

          val containerGroupIdsIt = containerGroupIds.toIterator
          while (containerGroupIdsIt.hasNext && freeResource.isNonZero) {
            val containerGroupId = containerGroupIdsIt.next()

            // Suppose 10 tasks in a TaskScheduler.
            // We don't want to request all 10 Containers at once.
            val status = statusMap.get(containerGroupId)
            // statusMap.get returns null for an unknown group, which this assertion turns into a
            // failure with the map's contents.
            assert(status != null, s"${statusMap} ${containerGroupId}")

            assert(resourceLimitMap.isDefinedAt(containerGroupId), s"${resourceLimitMap} ${containerGroupId}")
            // For example, an 8192 MB limit with 2048 MB outstanding leaves 6144 MB, and a
            // freeResource of 4096 MB caps this group's new requests at 4096 MB.
            val resourceLimit = (resourceLimitMap(containerGroupId) - getActiveRequestResource(containerGroupId)).minAtMost(freeResource)
            assert(resourceLimit.isNonNegative, s"${resourceLimitMap} ${activeContainerRequests} ${containerGroupId} ${freeResource}")

            // initContainerRequests are of the same size
            val initContainerRequests: Array[TaskSchedulerContainerRequest] = status.dequeue(resourceLimit)

            // set priority of each ContainerRequest before calling addContainerRequest()
            if (initContainerRequests.nonEmpty) {
              // adjustPriority may return copies carrying a different Priority; those copies are
              // what gets stored and sent to YARN.
              val finalContainerRequests = adjustPriority(initContainerRequests)
              finalContainerRequests.foreach(sendContainerRequest)

              // We should add 'numContainers * memory' not 'memory'.
              val numFinalContainerRequests = finalContainerRequests.size
              if (numFinalContainerRequests > 0) {
                // Three requests of 2048 MB subtract 6144 MB.
                freeResource -= (finalContainerRequests.head.resource * numFinalContainerRequests)
                assert(freeResource.isNonNegative, freeResource)

                // Once this is positive, non-autoscaling passes switch from the unlimited value to
                // YARN's reported available resource.
                numSentContainerRequests += numFinalContainerRequests
              }
            }
          }
        }
      }
    }
  }

  /**
   * Linear scan over outstanding requests; returns the empty resource when the group has none.
   */
  private def getActiveRequestResource(containerGroupId: ContainerGroup.ID): MR3Resource = {
    activeContainerRequests.values
      .filter(_.taskScheduler.containerGroup.id == containerGroupId)
      .map(_.resource)
      .fold (Utils.emptyMr3Resource) { _ + _ }
  }

  // ContainerRequests with the same Priority are assumed to request for the same amount of resource.
  // If the Priority is already in use for a different amount of memory, a lower Priority is used instead.

  private def adjustPriority(initContainerRequests: Array[TaskSchedulerContainerRequest]): Array[TaskSchedulerContainerRequest] = {
    // dequeue() is expected to return one batch of same-sized requests sharing one Priority; these
    // assertions enforce that.
    assert(initContainerRequests.nonEmpty)
    assert(initContainerRequests.forall(_.getPriority == initContainerRequests.head.getPriority))
    assert(initContainerRequests.forall(_.resource == initContainerRequests.head.resource))

    val resource = initContainerRequests.head.resource
    val key = initContainerRequests.head.getPriority
    // For example, if Priority 5 already maps to 4096 MB and this batch asks for 2048 MB, Priority
    // 6 is tried, and so on.
    val newKey = lowerKeyPriorityIfResourceConflicts(resource, key)
    // Compares the integer values, since newKey may be a different Priority object with the same
    // number.
    if (key.getPriority == newKey.getPriority) {
      initContainerRequests
    } else {
      LOG.info(s"adjustPriority(): using new Priority ${newKey.getPriority}")
      // Each request is rebuilt because its Priority is fixed at construction; resource, hints,
      // ticket and TaskScheduler are carried over.
      initContainerRequests.map { cr =>
        new TaskSchedulerContainerRequest(resource, cr.hostsHint, cr.racksHint, newKey, cr.containerTicket, cr.taskScheduler)
      }
    }
  }

  /**
   * Recursion ends at the first Priority that is unused or already holds the same memory; each
   * step raises the number by one.
   */
  @scala.annotation.tailrec
  private def lowerKeyPriorityIfResourceConflicts(resource: MR3Resource, priority: Priority): Priority = {
    priorityResourceMap.get(priority) match {
      // Reuse leaves the stored resource unchanged, so a different vcore count at equal memory is
      // not recorded.
      case Some(r) if haveEqualMemory(resource, r) => priority    // reuse key
      case None => {                                              // insert a new pair to map, reuse key
        priorityResourceMap.put(priority, resource)
        priority
      }
      // This guard is the negation of the first one, so together with None every lookup result is
      // matched.
      case Some(r) if !haveEqualMemory(resource, r) => {          // less preferred
        lowerKeyPriorityIfResourceConflicts(resource, lowerPriority(priority))
      }
    }
  }

  // compare only memory, not vcores
  private def haveEqualMemory(l: MR3Resource, r: MR3Resource) = r.memoryMb == l.memoryMb

  /**
   * YARN treats a larger Priority number as less preferred.
   */
  private def lowerPriority(priority: Priority): Priority = Priority.newInstance(priority.getPriority + 1)

  // called from reschedule()
  private def sendContainerRequest(containerRequest: TaskSchedulerContainerRequest): Unit = {
    // the caller must hold containerLock
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    // A request with the same ticket is replaced, and the earlier one is withdrawn from YARN so
    // the same ticket is not asked for twice.
    val prevRequest = activeContainerRequests.put(containerRequest.containerTicket, containerRequest)
    prevRequest.foreach(amRmClient.removeContainerRequest)
    amRmClient.addContainerRequest(containerRequest)

    LOG.info(s"sendContainerRequest(): ${containerRequest}")
  }

  /**
   * Groups by TaskScheduler so each one gets a single event with all its (ticket, YarnContainer)
   * pairs. Each YarnContainer records the requested resource, not the container's own size.
   */
  private def sendTaskSchedulerEventContainerAllocated(containerTickets: Seq[(ContainerRequestReply, HadoopContainer)]): Unit = {

    containerTickets.groupBy(_._1.taskScheduler).foreach { case (ts, pairs) =>
      ts.handle(TaskSchedulerEventContainerAllocated(
        pairs.map { case (containerTicket, container) => // containerTicket is of type ContainerRequestReply
            (containerTicket.containerTicket, new YarnContainer(containerTicket.requestedResource, container))
        },
        reservedInResourceScheduler = false, None))
    }

    containerTickets.foreach { case (containerTicket, container) => // containerTicket is of type ContainerRequestReply
        LOG.info(s"AllocatedCT ${container.getId} ${containerTicket.containerTicket}")
    }
  }

  /**
   * A null from the client is treated as zero; otherwise vcores are rederived from memory.
   */
  private def currentAvailableResource: Resource = {
    val resource = amRmClient.getAvailableResources()
    if (resource == null) emptyResource else adjustResourceVcores(resource)
  }

  /**
   * FIFO adds reserve-container resource to clusterTotalResource; FAIR adds one containerResource
   * per surplus worker to the available resource; other schemes use the available resource alone.
   * Each result is raised to at least containerResource; for FAIR, 2048 MB available with two
   * surplus 4096 MB workers gives 10240 MB.
   */
  def currentAvailableResourceForContainer(containerResource: MR3Resource,
                                           schedulerScheme: String,
                                           containerKindId: ContainerKind.ID,
                                           containerGroupId: ContainerGroup.ID): MR3Resource = {
    if (MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FIFO == schedulerScheme) {
      // clusterTotalResource from YARN + resource from MR3 ReserveContainers
      // This is more than enough because much of clusterTotalResource is already occupied,
      // and most of resources from reserve Containers are already occupied as well.
      (Utils.HadoopResource(clusterTotalResource).toMr3Resource + resourceInReserveContainers(containerKindId))
        .maxAtLeast(containerResource)
    } else if (MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_FAIR == schedulerScheme) {
      // currentAvailableResource from YARN + resource from surplus containers for the requested TS
      val numSurplusContainerWorkers = getNumSurplusContainerWorkers(containerKindId, containerGroupId)
      (Utils.HadoopResource(currentAvailableResource).toMr3Resource + containerResource * numSurplusContainerWorkers)
        .maxAtLeast(containerResource)
    } else {
      Utils.HadoopResource(currentAvailableResource).toMr3Resource.maxAtLeast(containerResource)
    }
  }

  override def registerTaskScheduler(taskScheduler: TaskScheduler): Unit = {
    // Caps outstanding requests for the group at maxNumContainerRequestsPerTaskScheduler
    // containers of the group's size.
    val resourceLimit = taskScheduler.containerGroup.containerResource * maxNumContainerRequestsPerTaskScheduler
    containerLock.synchronized {
      resourceLimitMap += (taskScheduler.containerGroup.id -> resourceLimit)
    }
    // The limit is stored before the base registration, so it is already present when reschedule()
    // asserts on it for this group.
    super.registerTaskScheduler(taskScheduler)
  }

  /**
   * Removes the group's limit, withdraws its outstanding requests, releases its containers at YARN
   * and subtracts their resource. It then cleans reserve containers and prunes unused Priorities,
   * all under containerLock.
   */
  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    containerLock.synchronized {
      resourceLimitMap -= containerGroup.id

      activeContainerRequests.values.filter { cr =>
        cr.taskScheduler.containerGroup.id == containerGroup.id
      }.foreach { cr =>
        LOG.warn(s"Cancelling ContainerRequest ${cr.containerTicket}")
        amRmClient.removeContainerRequest(cr)
      }
      activeContainerRequests.retain { case (_, cr) =>
        cr.taskScheduler.containerGroup.id != containerGroup.id
      }

      // Summed first and subtracted once after retain, because subtracting while the containers
      // are still in activeContainers would fail the consistency assertion.
      var resourceReleased = emptyResource
      activeContainers.filter { case (_, (_, ts)) =>
        ts.containerGroup.id == containerGroup.id
      }.foreach { case (containerId, (container, _)) =>
        amRmClient.releaseAssignedContainer(containerId)
        resourceReleased += container.getResource
      }
      activeContainers.retain { case (_, (_, ts)) =>
        ts.containerGroup.id != containerGroup.id
      }
      subContainerTotalResource(resourceReleased)

      cleanupContainerGroupReserveContainers(containerGroup)
      removeFromPriorityResourceMap()
    }
  }

  // we do not remove keys corresponding to ContainerRequests or Containers currently being used
  private def removeFromPriorityResourceMap(): Unit = {
    // Keeps Priorities still used by outstanding requests or by running containers, using each
    // container's Priority as YARN reported it.
    val allPriorities = activeContainerRequests.values.map(_.getPriority).toSeq ++ activeContainers.values.map(_._1.getPriority).toSeq
    val distinctPriorities = allPriorities.distinct
    priorityResourceMap.retain { case (p, _) => distinctPriorities.contains(p) }
    LOG.info(s"Cleaned priorityResourceMap: ${priorityResourceMap}")
  }

  /**
   * Cancels the group's queued requests in the base class, then withdraws the listed tickets
   * already sent to YARN; tickets not outstanding are ignored.
   */
  def cancelContainerRequests(containerGroupId: ContainerGroup.ID, containerTickets: Seq[Long]): Unit = {
    cancelContainerRequestsForContainerGroup(containerGroupId)
    cancelSentContainerRequests(containerTickets)
  }

  private def cancelSentContainerRequests(containerTickets: Seq[Long]): Unit = {
    LOG.info(s"cancelSentContainerRequests(): ${containerTickets}")
    containerLock.synchronized {
      containerTickets.foreach { containerTicket =>
        val prevRequest = activeContainerRequests.remove(containerTicket)
        prevRequest.foreach(amRmClient.removeContainerRequest)
      }
    }
  }

  // called back; if error, only warning messages
  def releaseUnusedContainer(container: Container): Unit = {
    // A reserve container is handled by the base class and not released here. An active one is
    // removed under the lock and released at YARN after the lock is dropped. Either way a
    // Reschedule follows; if nothing matched, only a warning is logged.
    val yarnContainerId = container.asInstanceOf[YarnContainer].getId
    val (fromActiveContainers, removedContainerId) = containerLock.synchronized {
      val isUnusedReserveContainer = releaseUnusedReserveContainer(yarnContainerId)
      if (isUnusedReserveContainer) {
        (false, Some(yarnContainerId))
      } else {
        (true, removeActiveContainer(yarnContainerId.id))
      }
    }
    if (fromActiveContainers) {
      removedContainerId.foreach{ id => amRmClient.releaseAssignedContainer(id.id)}
    }
    if (removedContainerId.nonEmpty) {
      LOG.info(s"releaseUnusedContainer(): ${yarnContainerId}, ${fromActiveContainers}, ${containerTotalResource}")
      handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.warn(s"releaseUnusedContainer(): ${yarnContainerId} already completed from reserveContainers[]")
    }
  }

  // ContainerRequests are matched first exactly, then rack-locally, then arbitrarily.
  //
  // NOTE: for each container,
  // there may be more than one active Container requests with different hints.

  // return type = (assigned, unassigned)
  private def assignNewContainers(containers: Seq[HadoopContainer]):
        (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {

    // for each container, refer to the first matching one in activeContainerRequests
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    // Three passes over the containers: exact host, rack, then ANY. Each pass sees only the
    // containers left unmatched by the previous one, and prepending reverses their order.
    val (localAssigned, localUnassigned) = containers.foldLeft((Seq.empty[(ContainerRequestReply, HadoopContainer)], Seq.empty[HadoopContainer]))(nodeLocalAssign)
    val (rackAssigned, rackUnassigned) = localUnassigned.foldLeft((localAssigned, Seq.empty[HadoopContainer]))(rackLocalAssign)
    val (nonLocalAssigned, nonLocalUnassigned) = rackUnassigned.foldLeft((rackAssigned, Seq.empty[HadoopContainer]))(nonLocalAssign)
    // Every container must end up either assigned or unassigned, exactly once.
    assert(containers.size == nonLocalAssigned.size + nonLocalUnassigned.size,
      s"${containers} ${nonLocalAssigned} ${nonLocalUnassigned}")

    (nonLocalAssigned, nonLocalUnassigned)
  }

  // Node-Local assignment
  private def nodeLocalAssign(accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
                              container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // getMatchingRequests with a host name returns requests that named this host.
    val location = container.getNodeId.getHost

    findFirstMatchingContainerTicket(container, location) match {
      case Some(ct) => ((ct, container) +: accum._1, accum._2)
      case None => (accum._1, container +: accum._2)
    }
  }

  // Rack-Local assignment
  private def rackLocalAssign(accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
                              container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // Rack of the container's host as resolved by Hadoop's RackResolver.
    val location = RackResolver.resolve(container.getNodeId.getHost).getNetworkLocation

    findFirstMatchingContainerTicket(container, location) match {
      case Some(ct) => ((ct, container) +: accum._1, accum._2)
      case None => (accum._1, container +: accum._2)
    }
  }

  // NOTE: we use first fit, not best fit
  private def nonLocalAssign(accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
                             container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // ANY matches requests at the given Priority and capability regardless of hints.
    val location = ResourceRequest.ANY

    findFirstMatchingContainerTicket(container, location) match {
      case Some(ct) => ((ct, container) +: accum._1, accum._2)
      case None => (accum._1, container +: accum._2)
    }
  }

  /**
   * Caller holds containerLock. Requests that can fit the container are filtered first, then YARN
   * is asked which requests with that Priority and capability match the location. Because the view
   * is lazy, headOption stops at the first hit.
   */
  private def findFirstMatchingContainerTicket(container: HadoopContainer, location: String): Option[ContainerRequestReply] = {
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    val resource = container.getResource()
    val priority = container.getPriority()

    // first filter out ContainerRequests that require more resource, then check for locality
    val canFitContainerRequests = activeContainerRequests.view.filter { case (_, containerRequest) =>
      containerRequest.canFit(resource, priority) }
    val canFitAndHoldContainerRequests = canFitContainerRequests.flatMap { case (_, containerRequest) =>
      val matchingContainerRequests =
        amRmClient.getMatchingRequests(containerRequest.getPriority(), location, containerRequest.getCapability)
      matchingContainerRequests.asScala.flatMap(_.asScala)
    }

    canFitAndHoldContainerRequests.headOption.map { containerRequest =>
      activeContainerRequests.remove(containerRequest.containerTicket)
      // The container enters activeContainers here, so the caller must add its resource to the sum
      // in the same locked section, as onContainersAllocated does.
      activeContainers.put(container.getId, (container, containerRequest.taskScheduler))  // race if not synchronized
      // Withdrawn right away so YARN does not allocate another container for the same request.
      amRmClient.removeContainerRequest(containerRequest)   // remove ContainerRequest as soon as we find a match
      ContainerRequestReply(containerRequest.resource, containerRequest.containerTicket, containerRequest.taskScheduler)
    }
  }

  /**
   * Under the lock, completes statuses found in activeContainers and passes the rest to
   * reserve-container completion, logging any ids neither knows. Release calls and TaskScheduler
   * events happen after the lock is dropped, with one event per TaskScheduler.
   */
  private def containersCompleted(statuses: Seq[ContainerStatus]): Unit = {

    val (removedActiveContainers, removedReserveContainers) = containerLock.synchronized {
      // partition based on activeContainers first
      val (activeContainerStatuses, remainingContainerStatuses) =
        statuses.partition(status => activeContainers.contains(status.getContainerId))

      val removedActiveContainers = completeActiveContainers(activeContainerStatuses)

      // ContainerStatus[] -> ContainerID[]
      val remainingContainerIds = remainingContainerStatuses.map(s => YarnContainerID(s.getContainerId))
      val (removedReserveContainers, unknownContainerIds) = completeReserveContainers(remainingContainerIds)

      if (unknownContainerIds.nonEmpty) {
        LOG.warn(s"Unknown completed containers: ${unknownContainerIds}")
      }

      (removedActiveContainers, removedReserveContainers)
    }

    // make a single batched call to TaskScheduler for removedActiveContainers

    removedActiveContainers.foreach { containerInfo =>
      amRmClient.releaseAssignedContainer(containerInfo._1.getId)
    }
    removedActiveContainers.groupBy(_._2).foreach { p =>
      p._1.handle(TaskSchedulerEventContainerCompleted(p._2.map { c => YarnContainerID(c._1.getId) }, false))
    }

    removedReserveContainers.foreach { container =>
      amRmClient.releaseAssignedContainer(container.asInstanceOf[YarnContainer].getId.id)
    }

    LOG.info(s"containersCompleted(): containerTotalResource = ${containerTotalResource}")
  }

  /**
   * Caller holds containerLock; .get relies on each status being in activeContainers, which the
   * partition in containersCompleted guarantees. The sum is updated once after all removals.
   */
  private def completeActiveContainers(activeContainerStatuses: Seq[ContainerStatus]): Seq[(HadoopContainer, TaskScheduler)] = {
    var resourceReleased = emptyResource
    val removedActiveContainers = activeContainerStatuses.map { status =>
      val containerId = status.getContainerId
      val activeContainer = activeContainers.remove(containerId).get
      resourceReleased += activeContainer._1.getResource
      activeContainer
    }
    subContainerTotalResource(resourceReleased)
    removedActiveContainers
  }

  // called from releaseUnusedContainer() and removeActiveContainerForReserve()
  private def removeActiveContainer(containerId: ContainerId): Option[YarnContainerID] = {
    // Returns None and leaves the sum untouched when the id is not active.
    activeContainers.remove(containerId).map { containerInfo =>
      val containerResource = containerInfo._1.getResource
      subContainerTotalResource(containerResource)
      YarnContainerID(containerId)
    }
  }

  /**
   * Builds a COMPLETE status with exit status 1 and the given diagnostics, then takes the same
   * path as completions reported by YARN.
   */
  def containerCompleted(containerId: YarnContainerID, diagnostics: String): Unit = {
    val containerIdYarn = containerId.id
    val containerStatus = ContainerStatus.newInstance(containerIdYarn, ContainerState.COMPLETE, diagnostics, 1)
    containersCompleted(Seq(containerStatus))
  }

  // callbackHandler ------------------------------------------------------------------------------

  class CallbackHandler extends AMRMClientAsync.AbstractCallbackHandler {

    /**
     * Runs on the client's callback thread.
     */
    override def onContainersCompleted(statuses: util.List[ContainerStatus]): Unit = {
      LOG.info(s"onContainersCompleted(): ${statuses}")

      // ignore completions reported after stop()
      if (stopped) {
        LOG.info(s"onContainersCompleted() ignored because stop() has been called")
      } else {
        containersCompleted(statuses.asScala)
      }
    }

    /**
     * Matching and the sum update share one locked section; unmatched containers are released at
     * YARN after the lock is dropped. The total grows only by matched containers.
     */
    override def onContainersAllocated(containers: util.List[HadoopContainer]): Unit = {
      if (stopped) {
        LOG.info(s"onContainersAllocated() ignored because stop() has been called")
      } else {
        LOG.info(s"onContainersAllocated(): ${containers.size} Containers")

        val (containerTickets, unassignedContainers, newContainerTotalResource) = containerLock.synchronized {

          val (containerTickets, unassignedContainers) = assignNewContainers(containers.asScala)
          val newContainerResource = containerTickets.foldLeft(emptyResource) { _ + _._2.getResource }
          val newContainerTotalResource = addContainerTotalResource(newContainerResource)

          (containerTickets, unassignedContainers, newContainerTotalResource)
        }

        unassignedContainers.foreach(c => amRmClient.releaseAssignedContainer(c.getId))

        // make a single batched call to TaskScheduler
        if (containerTickets.nonEmpty) {
          sendTaskSchedulerEventContainerAllocated(containerTickets)
          LOG.info(s"containerTotalResource = ${newContainerTotalResource}, "
            + s"unassigned: ${unassignedContainers.map(_.getId)}")
        } else {
          LOG.info(s"All unassigned: ${unassignedContainers.map(_.getId)}")
        }
      }
    }

    /**
     * Updated containers are only logged; their bookkeeping keeps the original resource.
     */
    override def onContainersUpdated(updatedContainers: util.List[UpdatedContainer]): Unit = {
      // MR3 does not support UpdatedContainer (resource change)
      LOG.warn(s"MR3 does not support UpdatedContainer: ${updatedContainers.asScala.map(_.getContainer.getId)}")
    }

    // send to AMNodeTracker
    override def onNodesUpdated(updatedNodes: util.List[NodeReport]): Unit = {
      LOG.info(s"onNodesUpdated: ${updatedNodes}")
      appContext.dispatchToAmNodeTracker(AMNodeTrackerEventNodesUpdated(updatedNodes.asScala))
    }

    /**
     * AMRMClientAsync calls getProgress on each heartbeat, so reschedule() runs on the heartbeat
     * thread every interval and takes groupLock and containerLock there.
     */
    override def getProgress(): Float = {
      // reschedule on every heartbeat
      YarnResourceScheduler.this.handle(ResourceSchedulerEvent.Reschedule)
      appContext.getProgress
    }

    /**
     * The ResourceManager's shutdown request is forwarded to the DAGAppMaster as an event.
     */
    override def onShutdownRequest(): Unit = {
      LOG.info(s"onShutdownRequest() called, sending DAGAppMasterEventShutdownRequest")
      appContext.dispatchToDagAppMaster(DAGAppMasterEventShutdownRequest)
    }

    /**
     * Client errors are logged and forwarded to the DAGAppMaster as a resource-scheduler error
     * event.
     */
    override def onError(th: Throwable): Unit = {
      LOG.error(s"onError() called, sending DAGAppMasterEventResourceSchedulerError", th)
      appContext.dispatchToDagAppMaster(DAGAppMasterEventResourceSchedulerError)
    }
  }
}
