/*
 * Keeps the books for one group of containers: which containers are allocated and which task
 * attempts run in each. Two maps hold the shared state: allocatedContainerViews (container id to
 * view) and launchedTaskAttempts (attempt to the view running it). A container-level call looks up
 * the view and delegates to it, then drops the attempts that the view reports as killed from
 * launchedTaskAttempts and counts them in the delta counters. Views are registered in
 * containerAllocated and removed only when the view calls back
 * notifyCompletedFromAllocatedContainerView. Attempts are added only through
 * addNewLaunchedTaskAttempt. Rerun support preempts or finishes running attempts early to free
 * room for a rerun attempt.
 */
package mr3.scheduler

import mr3.scheduler.ContainerViewState._
import mr3.AppContext
import mr3.api.common.Logger
import mr3.api._
import mr3.common.Utils
import mr3.common.Utils.MR3Resource
import mr3.container._
import mr3.dag._
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.util.Random

object ContainerViewGroup {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

/**
 * Methods returning Seq[TaskAttempt] return the attempts that the call killed, including
 * descendants where the view reports them, so the caller can account for them.
 */
private[scheduler] trait ContainerTaskAttemptManager {
  def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt]
  def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit
  def resumeAssignTaskAttempt(containerId: ContainerID): Unit
  def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit
  def containerLaunched(containerId: ContainerID, physicalHost: String, logicalHost: Option[String]): Unit
  def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt]
  def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt]
  def containerCompleted(containerId: ContainerID, reservedInResourceScheduler: Boolean): Seq[TaskAttempt]
  def containerTimeout(containerId: ContainerID): Unit
  def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID]
  def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: TaskID => Boolean): Boolean
  def workerVertexDestComplete(vertexId: VertexID): Unit
}

// methods can be called in multiple threads (methods may be interleaved)
private[scheduler] class ContainerViewGroup(taskScheduler: TaskScheduler,
                         appContext: AppContext,
                         hostContainerViewMap: HostContainerViewMap,
                         useQueueOpt: Boolean) extends ContainerTaskAttemptManager with ContainerViewParent {

  import ContainerViewGroup._

  /**
   * Each launched attempt maps to the view it runs in; its key set must equal the union of
   * getTaskAttempts over allocated views, which taskAttemptsContainerViewsAllOkay checks.
   */
  private[this] val launchedTaskAttempts = mutable.Map[TaskAttempt, ContainerView]()
  /**
   * Insertion order is kept, so every foreach over views runs in allocation order, and the stable
   * sort in requestRestart keeps that order among ties.
   */
  private[this] val allocatedContainerViews = mutable.LinkedHashMap[ContainerID, ContainerView]()
  // Mirrors allocatedContainerViews.size: incremented in containerAllocated and decremented in
  // notifyCompletedFromAllocatedContainerView.
  private [scheduler] var numAllocatedContainerViews: Int = 0
  assert (numAllocatedContainerViews == allocatedContainerViews.size)
  private[scheduler] var numRunningContainerViews: Int = 0
  assert (numRunningContainerViews == allocatedContainerViews.values.count(cv => cv.getState == Running))

  /**
   * Holds containers in Running state: added in containerLaunched when the view reaches Running,
   * removed on stop or completion if the view is still Running.
   */
  private[mr3] val containerViewStack = new ContainerViewStack()

  // for reporting
  private[scheduler] var deltaNumAllocatedContainerViews: Long = 0L
  /**
   * Every increment of completed comes with one of succeeded, failed or killed, so completed
   * equals their sum within each interval between resetDelta calls.
   */
  private[scheduler] var deltaNumCompletedTasks: Long = 0L
  private[scheduler] var deltaNumSucceededTasks: Long = 0L
  private[scheduler] var deltaNumFailedTasks: Long = 0L
  private[scheduler] var deltaNumKilledTasks: Long = 0L

  private[scheduler] def numLaunchedTaskAttempts: Int = launchedTaskAttempts.size

  // consistency check between launchedTaskAttempts and the TaskAttempts of allocated ContainerViews
  private def taskAttemptsContainerViewsAllOkay: Boolean = {
    // Sets are compared, so order and duplicates do not matter. Callers evaluate this only when
    // debug logging is on, because it scans every view.
    val launched = launchedTaskAttempts.keySet.toSet
    val allocated = allocatedContainerViews.values.flatMap(_.getTaskAttempts).toSet[TaskAttempt]
    if (launched != allocated) {
      LOG.debug(s"ContainerViewGroup.launched/allocated = $launched/$allocated")
      false
    } else {
      true
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // internal methods for gathering statistics
  //
  //////////////////////////////////////////////////////////////////////
  private def incrDeltaAllocated(): Unit = {
    deltaNumAllocatedContainerViews += 1
  }

  private def updateDeltaFinished(isCompletedWithFailure: Boolean): Unit = {
    deltaNumCompletedTasks += 1
    if (isCompletedWithFailure)
      deltaNumFailedTasks += 1
    else
      deltaNumSucceededTasks += 1
  }

  /**
   * A zero count, such as an empty kill result, leaves the counters unchanged.
   */
  private def updateDeltaKilled(numKilled: Int): Unit = {
    deltaNumCompletedTasks += numKilled
    deltaNumKilledTasks += numKilled
  }

  /**
   * Zeroes all five counters together, so the completed = succeeded + failed + killed relation
   * also holds for the new interval.
   */
  def resetDelta(): Unit = {
    deltaNumAllocatedContainerViews = 0L
    deltaNumCompletedTasks = 0L
    deltaNumSucceededTasks = 0L
    deltaNumFailedTasks = 0L
    deltaNumKilledTasks = 0L
  }

  def hasContainerView: Boolean = allocatedContainerViews.nonEmpty

  //////////////////////////////////////////////////////////////////////
  //
  // called by DagScheduler
  //
  //////////////////////////////////////////////////////////////////////

  def dagLeaving(dagId: DAGID): Unit = {
    allocatedContainerViews.foreach { case (_, cv) => cv.dagLeaving(dagId) }
  }

  /**
   * With stopAll set, containerId is ignored; otherwise a None or an unknown id does nothing.
   */
  def stopCrossDagReuse(stopAll: Boolean, containerId: Option[ContainerID]): Unit = {
    if (stopAll) {
      allocatedContainerViews.foreach { case (_, cv) => cv.stopCrossDagReuse() }
    } else {
      containerId.foreach { id =>
        allocatedContainerViews.get(id).foreach { cv => cv.stopCrossDagReuse() }
      }
    }
  }

  def containerGroupFinished(): Unit = {
    allocatedContainerViews.foreach { case (_, cv) => cv.containerGroupFinished() }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // upcalls - called from TaskScheduler
  //
  //////////////////////////////////////////////////////////////////////

  def taskAttemptLaunched(taskAttemptId: TaskAttemptID, containerId: ContainerID): Unit = {
    // Launch notices for containers no longer allocated are dropped without a log.
    val containerView = allocatedContainerViews.get(containerId)
    containerView.foreach { cv =>
      cv.taskAttemptLaunched(taskAttemptId)
    }
  }

  def containerAllocated(containerTicket: Long, allocContainer: Container,
                         reservedInResourceScheduler: Boolean, containerHost: Option[ContainerHost]): Unit = {
    // The view is created and asked to launch before it is registered in the map.
    val containerView = new ContainerView(containerTicket, allocContainer, taskScheduler, appContext)
    containerView.tryLaunchContainer(reservedInResourceScheduler, containerHost)

    // Fails when assertions are enabled if the same container id is allocated twice.
    assert (!allocatedContainerViews.isDefinedAt(allocContainer.getId), allocContainer.getId)
    allocatedContainerViews += (allocContainer.getId -> containerView)
    numAllocatedContainerViews += 1

    incrDeltaAllocated()

    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
  }

  def getAllocatedContainerView(containerId: ContainerID): Option[ContainerView] =
    allocatedContainerViews.get(containerId)

  //////////////////////////////////////////////////////////////////////
  //
  // launch and kill TaskAttempts
  //
  //////////////////////////////////////////////////////////////////////

  def tryLaunchNewTaskAttempts(isNormalLaunchRequest: Boolean): Unit = {
    // The repeated pass runs only for normal requests with the queue option on; all other requests
    // make a single check-in pass over every view.
    if (useQueueOpt && isNormalLaunchRequest) {
      repeatCheckInRunning()
    } else {
      allocatedContainerViews.foreach { case (_, cv) =>
        cv.checkInRunningDirectlyFromTaskScheduler()
      }
    }
  }

  def tryLaunchUpToAnyHostNoMatchHint(): Unit = {
    // The check flag is widened to all for the duration of the repeated pass and set back to the
    // default afterward.
    taskScheduler.taskAttemptQueue.setCheckFlag(TaskAttemptQueue.BIT_check_ALL)

    repeatCheckInRunning()

    taskScheduler.taskAttemptQueue.setCheckFlag(TaskAttemptQueue.BIT_check_DEFAULT)
  }

  // repeat as long as the idle resource keeps decreasing
  private def repeatCheckInRunning(): Unit = {
    // Starting from the maximum resource makes the first pass run unless idle memory already
    // equals that maximum. Example: idle 8192 MB, then 4096 after a pass, then 4096 again, so it
    // stops after two passes. Only memoryMb is compared.
    var prevResource = Utils.maxMr3Resource
    var newResource = getContainerViewIdleResource
    while (newResource.memoryMb < prevResource.memoryMb) {
      allocatedContainerViews.foreach { case (_, cv) =>
        cv.checkInRunningDirectlyFromTaskScheduler()
      }
      prevResource = newResource
      newResource = getContainerViewIdleResource
    }
  }

  // result contains taskAttempt and its descendents
  def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt] = {
    // The view returns the attempt together with its descendants; all of them leave
    // launchedTaskAttempts and count as killed. An unknown attempt yields an empty result.
    val result = launchedTaskAttempts.get(taskAttempt) match {
      case Some(containerView) =>
        val killedTaskAttempts: Seq[TaskAttempt] = containerView.taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
        LOG.info(s"taskAttemptKillRequest() removes $killedTaskAttempts")
        launchedTaskAttempts --= killedTaskAttempts

        updateDeltaKilled(killedTaskAttempts.length)

        killedTaskAttempts
      case None =>
        LOG.warn(s"taskAttemptKillRequest(): $taskAttempt is not a launched TaskAttempt")
        Seq.empty[TaskAttempt]  // OK
    }
    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
    result
  }

  def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    // remove both looks up and unregisters, so a second finish or a finish after a kill takes the
    // None branch and is not counted twice.
    launchedTaskAttempts.remove(taskAttempt) match {
      case Some(containerView) =>
        LOG.debug(s"taskAttemptFinished() called on $taskAttempt in launchedTaskAttempts")
        containerView.taskAttemptFinished(taskAttempt, isCompletedWithFailure)

        updateDeltaFinished(isCompletedWithFailure)
      case None =>
        LOG.warn(s"taskAttemptFinished(): $taskAttempt/$isCompletedWithFailure already killed")
    }
    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
  }

  def resumeAssignTaskAttempt(containerId: ContainerID): Unit = {
    // Calls for a container that is no longer allocated only log a warning.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.resumeAssignTaskAttempt(containerId)
    } else {
      LOG.warn(s"resumeAssignTaskAttempt(): already deallocated ContainerView for $containerId")
    }
  }

  def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit = {
    // Same lookup-then-delegate shape as resumeAssignTaskAttempt.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.updateSleepTaskMemory(containerId, sleepTaskMemoryMb)
    } else {
      LOG.warn(s"updateSleepTaskMemory(): already deallocated ContainerView for $containerId")
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // upcalls for container
  //  - container is launched, stopped, or completed
  //
  //////////////////////////////////////////////////////////////////////

  def containerLaunched(containerId: ContainerID, physicalHost: String,
                        logicalHost: Option[String]): Unit = {
    // A non-null physicalHost must be the first host the view learns; a null one requires the view
    // to already have a host, which is then used for the host map.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)

      if (physicalHost != null) {
        assert(containerView.physicalHost == null)
        hostContainerViewMap.addHostMap(containerView, physicalHost)
      } else {
        assert(containerView.physicalHost != null)
        hostContainerViewMap.addHostMap(containerView, containerView.physicalHost)
      }

      containerView.containerLaunched(containerId, physicalHost, logicalHost)

      assert(hostContainerViewMap.hostMapOkay)

      // The view is pushed onto containerViewStack only if containerLaunched left it Running, with
      // the view's logical host.
      if (containerView.getState == Running)
        containerViewStack.addContainerHost(containerId, containerView.logicalHost)
    } else {
      LOG.info(s"containerLaunched(): already deallocated ContainerView for $containerId")
    }
    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
  }

  def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt] = {
    // Unlike the other upcalls, a launch failure for an unknown container fails the assertion
    // instead of being ignored.
    assert (allocatedContainerViews.isDefinedAt(containerId), containerId)
    LOG.info(s"containerLaunchFailed(): $containerId")
    val containerView = allocatedContainerViews(containerId)

    val killedTaskAttempts: Seq[TaskAttempt] = containerView.containerLaunchFailed(containerId)
    launchedTaskAttempts --= killedTaskAttempts
    updateDeltaKilled(killedTaskAttempts.length)

    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
    killedTaskAttempts
  }

  def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt] = {
    val result = if (allocatedContainerViews.isDefinedAt(containerId)) {
      LOG.info(s"containerStopRequested(): $containerId")
      val containerView = allocatedContainerViews(containerId)

      // The stack entry is removed only while the view is Running, which matches the condition
      // under which containerLaunched added it.
      if (containerView.getState == Running)
        containerViewStack.removeContainer(containerId)

      val killedTaskAttempts: Seq[TaskAttempt] = containerView.containerStopRequested(containerId)
      launchedTaskAttempts --= killedTaskAttempts

      updateDeltaKilled(killedTaskAttempts.length)

      killedTaskAttempts
    } else {
      LOG.warn(s"containerStopRequested(): already deallocated ContainerView for $containerId")
      Seq.empty[TaskAttempt]  // OK
    }

    assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
    result
  }

  def containerCompleted(containerId: ContainerID, reservedInResourceScheduler: Boolean): Seq[TaskAttempt] = {
    // Unknown ids are tolerated only for YARN containers; removed views are no longer tracked, so
    // a late completion gets an empty result.
    assert (allocatedContainerViews.isDefinedAt(containerId) || containerId.isInstanceOf[YarnContainerID])
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      LOG.info(s"containerCompleted() $reservedInResourceScheduler: $containerId")
      val containerView = allocatedContainerViews(containerId)

      if (containerView.getState == Running)
        containerViewStack.removeContainer(containerId)

      val killedTaskAttempts: Seq[TaskAttempt] = containerView.containerCompleted(containerId, reservedInResourceScheduler)
      launchedTaskAttempts --= killedTaskAttempts
      updateDeltaKilled(killedTaskAttempts.length)

      assert(!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)

      killedTaskAttempts
    } else {
      // we no longer keep track of finished ContainerWorkers
      LOG.warn(s"containerCompleted() called on an unknown ContainerID: $containerId")
      Seq.empty[TaskAttempt]
    }
  }

  /**
   * Timeouts for containers that are no longer allocated are ignored silently.
   */
  def containerTimeout(containerId: ContainerID): Unit = {
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.containerTimeout(containerId)
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // downcalls for container
  //  - reset the flag, stop container
  //
  //////////////////////////////////////////////////////////////////////

  def stopNewTask(containerId: ContainerID): Unit = {
    // Downcalls on containers that are no longer allocated do nothing.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.stopNewTask(containerId)
    }
  }

  def retireContainer(containerId: ContainerID): Unit = {
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.retireContainer()
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // rerunning tasks in ContainerWorkers
  //
  //////////////////////////////////////////////////////////////////////

  def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID] = {
    // Union of each view's answer; an empty group yields an empty set.
    allocatedContainerViews.values.map { cv =>
      cv.collectDescendentVertexIds(allDescendentVertexIds)
    }.fold(Set.empty[VertexID])(_ union _)
  }

  // empty result: no TaskAttempts could be preempted
  def preemptThenRegisterRerunRequest(descendentVertexId: VertexID,
                                      rerunRequest: TaskAttemptRerunRequest[_]): Seq[WorkerTaskAttempt] = {
    // taskAttemptsToPreempt is overwritten for each examined view, so after a search it holds the
    // chosen view's attempts, or empty if no view qualified.
    val resourceNeeded: MR3Resource = rerunRequest.taskAttempt.taskResource
    var taskAttemptsToPreempt = Seq.empty[WorkerTaskAttempt]
    val rerunRequestVertexId = rerunRequest.taskAttempt.taskAttemptId.vertexId

    def search(containerViews: Iterable[ContainerView]): Unit = {
      // Views are visited in random order, and find stops at the first view that offers attempts
      // to preempt.
      val shuffled = Random.shuffle(containerViews)
      shuffled.find { cv =>
        taskAttemptsToPreempt = cv.findRunningTaskAttemptsWithVertexIdWithResourceNeeded(descendentVertexId, resourceNeeded)
        if (taskAttemptsToPreempt.nonEmpty) {
          assert (cv.getState == Running)
          assert (!cv.getNoMoreTaskAttempts)

          // Preempted resources plus current free resources must cover the need. Example: need
          // 4096 MB, remaining 1024 MB, preempting 3072 MB meets it exactly.
          assert (taskAttemptsToPreempt.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _) + cv.getRemainingResource >= resourceNeeded)
        }

        // Kills go through taskAttemptKillRequest, so launchedTaskAttempts and the kill counters
        // stay consistent; descendants killed there are not added to the returned list.
        taskAttemptsToPreempt.foreach { wta => taskAttemptKillRequest(wta, timeoutWithoutLaunch = false) }

        if (taskAttemptsToPreempt.nonEmpty)
          // After its attempts are killed, the same view checks in the rerun attempt using the
          // freed room.
          cv.checkInRunningForPreempting(rerunRequest.taskAttempt)

        taskAttemptsToPreempt.nonEmpty
      }
    }

    // 1. find task among those that do not contain the vertex to be rerun
    // 2. find task among those that contain the vertex to be rerun
    val (cvsWithRerun, cvsWithoutRerun) = allocatedContainerViews.values.partition(cv => cv.containsRunningTaskAttemptWithVertexId(rerunRequestVertexId))
    val (cvsWith /* that have Sleep */, cvsWithout) = cvsWithRerun.partition(cv => cv.hasNonEmptySleepTaskResource)
    val (cvsWithoutWith/* that have Sleep */, cvsWithoutWithout) = cvsWithoutRerun.partition(cv => cv.hasNonEmptySleepTaskResource)

    search(cvsWithoutWithout)
    if (taskAttemptsToPreempt.isEmpty)
      search(cvsWithout)

    // last resort: ContainerViews with sleep task resource
    if (taskAttemptsToPreempt.isEmpty) {
      search(cvsWithoutWith)
    }
    if (taskAttemptsToPreempt.isEmpty) {
      search(cvsWith)
    }

    taskAttemptsToPreempt
  }

  def finishNowThenRegisterRerunRequest(taskAttemptToBeFinishedLater: (WorkerTaskAttempt, Boolean),
                                        rerunRequest: TaskAttemptRerunRequest[_]): Option[ContainerView] = {
    // If the attempt really finished, the view it ran in checks in the rerun attempt. The result
    // is that view, or None if nothing finished.
    val (taskAttempt, isCompletedWithFailure) = taskAttemptToBeFinishedLater
    val containerView: Option[ContainerView] = taskAttemptFinishedForPreempting(taskAttempt, isCompletedWithFailure)
    containerView.foreach { cv =>
      cv.checkInRunningForPreempting(rerunRequest.taskAttempt)
    }
    containerView
  }

  private def taskAttemptFinishedForPreempting(taskAttempt: WorkerTaskAttempt, isCompletedWithFailure: Boolean): Option[ContainerView] = {
    // An early finish without failure is counted as killed; one with failure is counted as failed.
    launchedTaskAttempts.get(taskAttempt) match {
      case Some(containerView) =>
        val hasFinished = containerView.taskAttemptFinishedForPreempting(taskAttempt, isCompletedWithFailure)
        if (hasFinished) {
          LOG.info(s"taskAttemptFinishedForPreempting() prematurely finished: $taskAttempt")
          launchedTaskAttempts -= taskAttempt
          if (isCompletedWithFailure) {
            updateDeltaFinished(isCompletedWithFailure = true)
          } else {
            updateDeltaKilled(1)
          }
          Some(containerView)
        } else {
          LOG.warn(s"taskAttemptFinishedForPreempting() did not finish: $taskAttempt")
          None
        }
      case None =>
        LOG.warn(s"taskAttemptFinishedForPreempting(): $taskAttempt/$isCompletedWithFailure already killed")
        None
    }
  }

  def killTaskAttemptsWithVertexIds(descendentVertexIds: Seq[VertexID]): Unit = {
    // Keys are copied with toList because kills change the map. The contains check skips attempts
    // already removed as descendants of an earlier kill in this loop.
    launchedTaskAttempts.keys.toList.foreach { taskAttempt =>
      if (launchedTaskAttempts.contains(taskAttempt) && descendentVertexIds.contains(taskAttempt.taskAttemptId.vertexId)) {
        taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch = false)
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // miscellaneous
  //
  //////////////////////////////////////////////////////////////////////

  def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: (TaskID) => Boolean): Boolean = {
    // accum is on the right of ||, so every view's tryClearFailedTaskIds still runs after one
    // returns true. The result is true if any view cleared something.
    allocatedContainerViews.values.foldLeft(false) { case (accum, containerView) =>
      val failedTaskIdsCleared = containerView.tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue)
      accum || failedTaskIdsCleared
    }
  }

  override def workerVertexDestComplete(vertexId: VertexID): Unit = {
    allocatedContainerViews.foreach { case (_, cv) =>
      cv.workerVertexDestComplete(vertexId)
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // downcalls - invoked by TaskScheduler
  //
  //////////////////////////////////////////////////////////////////////

  def existsRunningContainerViewWithFreeResource: Boolean = {
    // Only memory is checked; a Running view with free cores but zero free memory does not count.
    allocatedContainerViews.values.exists { cv =>
      val containerViewState = cv.getState
      containerViewState == Running && cv.getRemainingResource.memoryMb > 0L
    }
  }

  // sum of the remaining resources of Running ContainerViews
  def getContainerViewIdleResource: MR3Resource = {
    // Views not in Running state add an empty resource, so the sum covers Running views only.
    allocatedContainerViews.values.map { cv =>
      if (cv.getState == Running) cv.getRemainingResource else Utils.emptyMr3Resource
    }.fold(Utils.emptyMr3Resource)(_ + _)
  }

  //////////////////////////////////////////////////////////////////////
  //
  // interface with ContainerViewParent
  //
  //////////////////////////////////////////////////////////////////////

  // ContainerViewParent
  def addNewLaunchedTaskAttempt(taskAttempt: TaskAttempt, containerView: ContainerView): Unit = {
    // The same attempt may be registered only once; a second registration fails the assertion.
    assert (!launchedTaskAttempts.keySet.contains(taskAttempt), taskAttempt)
    launchedTaskAttempts += (taskAttempt -> containerView)

    assert (!LOG.isDebugEnabled || taskAttemptsContainerViewsAllOkay)
  }

  // ContainerViewParent
  def notifyCompletedFromAllocatedContainerView(container: Container): Unit = {
    // ContainerViews are removed only here
    LOG.info(s"Removing from ContainerViewGroup: ${container.getId}")
    // The view must still be registered, because .get on a missing id throws; the host map entry
    // for the view is removed afterward.
    val containerView: ContainerView = allocatedContainerViews.remove(container.getId).get
    numAllocatedContainerViews -= 1
    assert (numAllocatedContainerViews == allocatedContainerViews.size)

    hostContainerViewMap.tryRemoveHostMap(containerView)
  }

  /**
   * Running views with intra-DAG reuse are counted here and excluded from the restart candidates.
   */
  private def numStoppingTriggeredContainerViews: Int = {
    allocatedContainerViews.values.count { cv =>
      cv.isIntraDagContainerReuse && cv.getState == Running
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // stats on memory usage
  //
  //////////////////////////////////////////////////////////////////////

  // sums the memory usages of Running ContainerViews
  def calculateMemoryUsage: (Long, Long) = {
    // Pairs are summed element-wise over Running views, and the first total must not exceed the
    // second.
    val memoryUsages = allocatedContainerViews.values.filter(cv => cv.getState == Running).map(cv => cv.calculateMemoryUsage)
    val aggregateMemoryUsage = memoryUsages.foldLeft((0L, 0L)){ case (acc, (x, y)) => (acc._1 + x, acc._2 + y) }
    assert (aggregateMemoryUsage._1 <= aggregateMemoryUsage._2)
    aggregateMemoryUsage
  }

  // stops cross-DAG reuse in the Running ContainerViews with the fewest running WorkerTaskAttempts
  def requestRestart(desiredNumContainerWorkersOwned: Int): Unit = {
    assert(!LOG.isDebugEnabled || numRunningContainerViews == allocatedContainerViews.values.count(cv => cv.getState == Running))

    val numInRunningToRestart =
      // Example: 10 running, 2 with intra-DAG reuse and 5 desired gives 3 to restart; a negative
      // result is clamped to 0.
      math.max(numRunningContainerViews - numStoppingTriggeredContainerViews - desiredNumContainerWorkersOwned, 0)

    LOG.info(s"Restart Running: ${taskScheduler.containerGroup.id} $desiredNumContainerWorkersOwned ${numInRunningToRestart}")

    // Candidates are Running views without intra-DAG reuse, sorted by ascending count of running
    // worker attempts, so the least busy stop cross-DAG reuse first.
    allocatedContainerViews.values
      .filter(cv => cv.getState == Running && !cv.isIntraDagContainerReuse)
      .toSeq.sortBy(_.getNumRunningWorkerTaskAttempts)
      .take(numInRunningToRestart)
      .foreach(_.stopCrossDagReuse())
  }
}
