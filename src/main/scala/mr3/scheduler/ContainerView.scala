/*
 * Tracks one allocated container on the scheduler side through Allocating, Launching, Running,
 * Stopping and Completed, and picks the queued worker task attempts it runs. tryLaunchContainer
 * builds the daemon attempts and the AMContainer, and containerLaunched registers those daemons
 * and enters Running. From then on, each event (an attempt finished, killed, launched or resumed,
 * sleep memory released, a DAG leaving) goes through checkInRunning. checkInRunning dequeues at
 * most one worker attempt that fits the remaining non-native resource, registers it, and updates
 * noMoreTaskAttempts and the free flag reported to TaskScheduler. Stop, completion and
 * launch-failure events move the view to Stopping. It becomes Completed only after completion or
 * launch failure has been reported and no attempt remains. The view reads containerGroup,
 * taskAttemptQueue and containerViewGroup through taskScheduler, and keeps taskScheduler's
 * running-view counter in step.
 */
package mr3.scheduler

import mr3.api.common.Logger
import mr3.dag._
import mr3._
import mr3.api.{DAGID, TaskAttemptID, TaskID, VertexID}
import mr3.api.dag.TaskLocationHintHostRack
import mr3.common.Utils
import mr3.common.Utils.MR3Resource
import mr3.communicator.TaskCommunicatorForAMContainer
import mr3.container._
import org.apache.tez.common.counters.DAGCounter
import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
 * Shared by every ContainerView. intraDagReuseConfig replaces a cross-DAG reuseConfig when
 * stopCrossDagReuse retires a view, so the view drains instead of stopping at once.
 */
private[scheduler] object ContainerView {
  val LOG = Logger(LoggerFactory.getLogger(classOf[ContainerView].getSimpleName))
  // cross DAG -> intra DAG for auto-scaling container reuse
  val intraDagReuseConfig = ContainerReuseConfig(IntraDAGContainerReuse, mixTaskAttempts = false)  
}

/**
 * Values are declared in lifecycle order. Allocating is the start, Launching comes from
 * tryLaunchContainer, Running from containerLaunched, Stopping from stop, completion or launch
 * failure, and Completed from tryTransitionToCompletedFromStopping.
 */
private[scheduler] object ContainerViewState extends Enumeration {
  type ContainerViewState = Value

  val Allocating, Launching, Running, Stopping, Completed = Value
}

/**
 * Callbacks a parent of ContainerView supplies. The first records each TaskAttempt a view takes on
 * (see addToContainerViewGroup), and the second receives the container once the view reaches
 * Completed.
 */
private[scheduler] trait ContainerViewParent {
  def addNewLaunchedTaskAttempt(taskAttempt: TaskAttempt, containerView: ContainerView): Unit
  def notifyCompletedFromAllocatedContainerView(container: Container): Unit
}

/**
 * containerTicket appears only in logs, assertion messages and toString, to identify the view.
 */
private[scheduler] class ContainerView(containerTicket: Long, container: Container,
                                       taskScheduler: TaskScheduler, appContext: AppContext)
  extends ContainerTaskAttemptManager {

  import ContainerViewState._
  import ContainerView._

  /**
   * These four defs re-read the shared objects from taskScheduler on every call instead of caching
   * them.
   */
  private def containerGroup: ContainerGroup = taskScheduler.containerGroup
  private def taskAttemptQueue: TaskAttemptQueue = taskScheduler.taskAttemptQueue
  private def containerViewGroup: ContainerViewGroup = taskScheduler.containerViewGroup
  private def taskCommunicator: TaskCommunicatorForAMContainer = taskScheduler.taskCommunicator

  /**
   * Every incoming container event asserts that its ContainerID equals this value before acting.
   */
  val containerId = container.getId
  /**
   * Both hosts stay null until tryLaunchContainer (reserved container) or the first
   * containerLaunched sets them. They feed DequeueRequest and the locality counting in
   * updateNumScheduledOnHosts.
   */
  var physicalHost: String = null
  var logicalHost: String = null

  private def allocatedResource = container.getResource
  /**
   * Budget for task attempts: the container resource minus an MR3Resource built from
   * containerNativeMemoryMb. For example, 8192 MB with 1024 MB native leaves 7168 MB.
   * getRemainingResource, the resource invariant and calculateMemoryUsage all use this value, not
   * allocatedResource.
   */
  private[this] val allocatedNonNativeResource = container.getResource - new MR3Resource(containerGroup.containerNativeMemoryMb, 0L, 1)

  LOG.info(s"ContainerView[$containerTicket] created with $allocatedResource $allocatedNonNativeResource $containerId")

  /**
   * Changed only by tryLaunchContainer, containerLaunched, transitionToStopping and
   * tryTransitionToCompletedFromStopping.
   */
  private[this] var state: ContainerViewState = Allocating

  /**
   * Only Running calls it directly, so workerVertexDestComplete checks the state before calling
   * it.
   */
  private[this] var amContainer: AMContainer = null  // created when transitioning Allocating -> Launching

  /**
   * Set only through setNoMoreTaskAttempts, which asserts it was false. Once true it never resets,
   * so every caller guards against setting it twice.
   */
  private[this] var noMoreTaskAttempts: Boolean = false   // once set to true, we do not accept any TaskAttempts

  /**
   * Created in tryLaunchContainer, but registered with the AMContainer and charged to
   * runningTaskAttemptsResource only when containerLaunched enters Running. Entries are removed as
   * they finish or are killed in Launching.
   */
  private[this] var daemonTaskAttempts: Seq[DaemonTaskAttempt] = Seq()

  /**
   * Worker attempts are prepended on registration and removed with diff on unregistration. The
   * resource field holds the summed taskResource of daemon and worker attempts, as
   * checkRunningTaskAttemptsResource asserts.
   */
  private[this] var runningWorkerTaskAttempts = List.empty[WorkerTaskAttempt]
  private[this] var runningTaskAttemptsResource: Utils.MR3Resource = Utils.emptyMr3Resource

  // set to true if a running TaskAttempt is killed
  // set to false when resumeAssignTaskAttempt() is called
  private[this] var shouldNotAddTaskAttemptBecausePreviousKillRequest = false

  // the current amount of resource allocated for SleepTaskAttempts, initially 0 MR3Resource
  private[this] var sleepTaskResource = Utils.emptyMr3Resource

  // for checking that AMContainer receives exactly one AMContainerEventNotifyNoMoreTaskAttempts
  private[this] var sentAmContainerEventNotifyNoMoreTaskAttempts = false

  // for making sure that stopRequestDaemonTaskAttempts() is called only once
  private[this] var sentStopRequestDaemonTaskAttempts = false

  /**
   * Set by containerLaunchFailed and containerCompleted. Completed is reachable only once one of
   * them is true.
   */
  private[this] var containerLaunchFailedCalled = false

  private[this] var containerCompletedCalled = false

  /**
   * At most one of the two flags may be set. Either one allows completion, provided no attempts
   * remain.
   */
  private def canTryTransitionToCompleted: Boolean = {
    assert(!containerLaunchFailedCalled || !containerCompletedCalled, containerTicket)
    containerLaunchFailedCalled || containerCompletedCalled
  }

  /**
   * Incremented in addToContainerViewGroup, taskAttemptKillRequest and
   * unregisterRunningTaskAttempt respectively. A kill increments both killed and finished, because
   * killing unregisters the attempt.
   */
  private[this] var numTaskAttemptsRequested: Long = 0L
  private[this] var numTaskAttemptsKilled: Long = 0L
  private[this] var numTaskAttemptsFinished: Long = 0L

  /**
   * Invariant checked after every registration and unregistration: the tracked sum stays within
   * the non-native budget and equals the recomputed sum over daemon and worker attempts.
   */
  private def checkRunningTaskAttemptsResource: Boolean = {
    runningTaskAttemptsResource <= allocatedNonNativeResource && runningTaskAttemptsResource == (daemonTaskAttempts ++ runningWorkerTaskAttempts).map(_.taskResource).foldLeft(Utils.emptyMr3Resource)(_ + _)
  }

  /**
   * Starts as the scheduler's config. It changes at most once, from cross-DAG to
   * intraDagReuseConfig, in stopCrossDagReuse.
   */
  private[this] var reuseConfig: ContainerReuseConfig = taskScheduler.reuseConfig

  // keeps track of DAGs being scheduled for this container
  // maintained incrementally: only decreasing, no adding
  // used only in intra-DAG container reuse
  // null if ContainerReuseConfig.reuseType is not intra-DAG container reuse
  private[this] var dagsInScheduling: Seq[DAGID] =
    // A private snapshot, so later changes to the scheduler's set don't reach it. Only dagLeaving
    // shrinks it.
    if (reuseConfig.reuseType == IntraDAGContainerReuse) taskScheduler.dagsInScheduling.toSeq else null  // toSeq to make a copy of dagsInScheduling

  /**
   * Both helpers assert intra-DAG reuse first, so calling them in another reuse mode, with
   * dagsInScheduling null, fails fast instead of throwing a null dereference.
   */
  private def dagsInSchedulingIsEmpty: Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse && dagsInScheduling != null, s"$containerTicket ${reuseConfig.reuseType} $dagsInScheduling")
    dagsInScheduling.isEmpty
  }

  private def dagsInSchedulingNonEmpty: Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse && dagsInScheduling != null, s"$containerTicket ${reuseConfig.reuseType} $dagsInScheduling")
    dagsInScheduling.nonEmpty
  }

  /**
   * Read by TaskScheduler and ContainerViewGroup callers. Changing state elsewhere must go through
   * the transition helpers so counters and notifications stay balanced.
   */
  def getState: ContainerViewState = state

  def getNoMoreTaskAttempts: Boolean = noMoreTaskAttempts

  def isIntraDagContainerReuse: Boolean = reuseConfig.reuseType == IntraDAGContainerReuse

  /**
   * Daemon and worker attempts merged into one set. Daemons waiting in Launching are included
   * although not yet registered.
   */
  def getTaskAttempts: Set[TaskAttempt] = daemonTaskAttempts.toSet[TaskAttempt] ++ runningWorkerTaskAttempts

  // do not change twice in a row
  private[this] var free: Boolean = false

  /**
   * Called only while Running. An idle view counts as free only while it still accepts attempts.
   */
  private def isFreeInRunning: Boolean = {
    runningWorkerTaskAttempts.isEmpty && !noMoreTaskAttempts
  }

  /**
   * TaskScheduler is notified only on a change of value. This keeps its free and no-longer-free
   * notifications paired, one for one.
   */
  private def tryUpdateFree(newFree: Boolean): Unit = {
    if (free != newFree) {
      free = newFree
      if (free) {
        taskScheduler.notifyFreeContainerView()
      } else {
        taskScheduler.notifyNoLongerFreeContainerView()
      }
    }
  }

  def getNumRunningWorkerTaskAttempts: Int = runningWorkerTaskAttempts.size

  /**
   * In cross-DAG reuse without mixing, running workers must all share one DAG. For example, two
   * attempts from DAG 1 pass, but one from DAG 1 and one from DAG 2 fail the assertion in
   * registerWorkerTaskAttempt.
   */
  private def checkRunningWorkerTaskAttempts: Boolean = {
    reuseConfig.reuseType match {
      case CrossDAGContainerReuse if ! reuseConfig.mixTaskAttempts =>
        // running WorkerTaskAttempts should not contain a mixture of TaskAttempts from different DAGs
        val currentDags: List[DAGID] = runningWorkerTaskAttempts.map(_.taskAttemptId.dagId).distinct
        // distinct collapses repeated DAG IDs, so any number of attempts from the same DAG counts
        // as one.
        currentDags.size <= 1  // { one or more TaskAttempts from a current DAG } or empty
      case _ =>
        true
    }
  }

  //
  // operations that update state
  //

  override def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt] = {
    LOG.info(s"ContainerView[$containerTicket].taskAttemptKillRequest(): $taskAttempt")
    // Kills arrive only after launch. In Launching, daemons are killed through
    // sendKillDaemonTaskAttemptsInLaunching instead.
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")

    // Running: the killed attempt is removed from the AMContainer and the view, and the view then
    // rechecks. Stopping: the only follow-up is a try at completing.
    state match {
      case Running =>
        killUnregisterRunningTaskAttempt(taskAttempt, timeoutWithoutLaunch)

        // a running TaskAttempt is killed, so set shouldNotAddTaskAttemptBecausePreviousKillRequest to true
        // this variable is set to false when resumeAssignTaskAttempt() is called
        shouldNotAddTaskAttemptBecausePreviousKillRequest = true
        // The flag keeps isReadyToTakeNewTaskAttempt and cannotAllocateResource from accepting
        // work until resumeAssignTaskAttempt clears it.
        LOG.warn(s"ContainerView[$containerTicket] sets shouldNotAddTaskAttemptBecausePreviousKillRequest $shouldNotAddTaskAttemptBecausePreviousKillRequest")

        // With the flag set, no new attempt is dequeued here. The call still updates
        // noMoreTaskAttempts and the free flag.
        checkInRunning()

      case _ =>
        killUnregisterRunningTaskAttempt(taskAttempt, timeoutWithoutLaunch)
        // May reach Completed if this was the last attempt and the container already completed or
        // failed to launch.
        tryTransitionToCompletedFromStopping()
    }

    numTaskAttemptsKilled += 1

    // return only the argument TaskAttempt
    Seq(taskAttempt)
  }

  /**
   * Unregisters the attempt, recording a failure in failedTaskIds or triggering a container stop
   * for a failed daemon. Running then tries to fill the freed resource, and Stopping tries to
   * complete.
   */
  override def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")
    // A finishing worker attempt requires a non-empty worker list. Only a daemon may finish when
    // the list is empty.
    assert(runningWorkerTaskAttempts.isEmpty == false || taskAttempt.isDaemon, s"$containerTicket $taskAttempt")

    unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure)

    state match {
      case Running =>
        checkInRunning()

      case _ =>
        tryTransitionToCompletedFromStopping()
    }
  }

  /**
   * Frees a worker attempt's resource without rechecking or notifying free. The caller can then
   * place a chosen attempt through checkInRunningForPreempting. If the view is stopping or accepts
   * nothing more, it returns false and changes nothing.
   */
  def taskAttemptFinishedForPreempting(taskAttempt: WorkerTaskAttempt, isCompletedWithFailure: Boolean): Boolean = {
    if (state == Running && !noMoreTaskAttempts) {
      unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure)
      true  // container is not terminating
    } else {
      false  // container is not in Running, so it should be terminating
    }
  }

  override def resumeAssignTaskAttempt(containerId: ContainerID): Unit = {
    LOG.info(s"ContainerView.resumeAssignTaskAttempt(): $containerId $shouldNotAddTaskAttemptBecausePreviousKillRequest")
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message

    // Clears the block set by taskAttemptKillRequest. In Stopping, nothing more is done because no
    // new attempt can be taken.
    shouldNotAddTaskAttemptBecausePreviousKillRequest = false
    if (state == Running) {
      checkInRunning()
    }
  }

  /**
   * Records the memory currently held for sleep tasks, read back through
   * hasNonEmptySleepTaskResource. The two assertions require calls to alternate: a positive value
   * may come only after zero, and zero only after a positive value.
   */
  override def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit = {
    LOG.info(s"ContainerView.updateSleepTaskMemory(): $containerId $sleepTaskMemoryMb")
    // sleepTaskMemoryMb alternates between zero and non-zero on consecutive calls
    assert(sleepTaskResource.memoryMb != 0 || sleepTaskMemoryMb > 0)
    assert(sleepTaskResource.memoryMb <= 0 || sleepTaskMemoryMb == 0)

    sleepTaskResource = Utils.MR3Resource(sleepTaskMemoryMb, 0L, 1)

    // Only a release (zero) triggers a recheck, since the container may now accept work. Setting a
    // positive value does not.
    if (sleepTaskMemoryMb == 0) {
      if (state == Running) {
        checkInRunning()
      }
    }
  }

  /**
   * Each call asserts the view is Launching or Stopping. Hosts are taken from the first call that
   * finds both unset. Only in Launching does the view register daemons and enter Running, then run
   * the first check.
   */
  override def containerLaunched(containerId: ContainerID, physicalHost: String, logicalHost: Option[String]): Unit = {
    assert(Seq(Launching, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message
    assert(container.isLocalContainer == false || physicalHost == LocalContainer.host)
    // If hosts are already known (for example from a reserved container), the event must carry
    // none. The next assertion covers the reverse: if none are known, the event must carry both.
    assert(this.physicalHost == null || this.logicalHost == null || (physicalHost == null && logicalHost == null))
    assert(this.physicalHost != null || this.logicalHost != null || (physicalHost != null && logicalHost != null))
    assert(logicalHost == null || logicalHost.isDefined == false || (Utils.isIPv4Address(physicalHost) && Utils.isIPv4Address(logicalHost.get)))
    if (this.physicalHost == null && this.logicalHost == null) {  // physicalHost and logicalHost have not been initialized
      this.physicalHost = physicalHost
      // When the event gives no logical host, the container's own logical host is used.
      this.logicalHost = logicalHost.getOrElse(container.getLogicalHost)
    }
    LOG.info(s"RegisteringCT $containerId ${containerGroup.id} ${this.physicalHost} ${this.logicalHost}")

    state match {
      case Launching =>
        // The AMContainer exists now, so the daemons created in tryLaunchContainer can be
        // registered and charged to the resource sum.
        daemonTaskAttempts foreach registerDaemonTaskAttempt

        assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")

        // Pairs with notifyInitialContainerView in tryLaunchContainer. Each exit from Launching
        // makes this call exactly once.
        taskScheduler.notifyNoLongerInitialContainerView()
        state = Running
        // Every path leaving Running decrements this shared counter (containerStopRequested,
        // containerCompleted), so it counts views currently in Running.
        taskScheduler.containerViewGroup.numRunningContainerViews += 1
        checkInRunningFirst()

      case _ =>
        // nothing to do in Stopping
    }
  }

  /**
   * Marks the launch failure, which lets tryTransitionToCompletedFromStopping release the
   * container to the scheduler. From Launching, it returns the daemon attempts it killed so the
   * caller can handle them. From Stopping, it returns nothing.
   */
  override def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt] = {
    assert(Seq(Launching, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message

    LOG.info(s"ContainerView.containerLaunchFailed(): $containerId")

    // Must be set before the completion attempts below, whose condition reads it.
    containerLaunchFailedCalled = true

    val killedTaskAttemptList: Seq[TaskAttempt] = state match {
      case Launching =>
        val killedTaskAttempts = transitionFromLaunchingToStopping()
        tryTransitionToCompletedFromStopping()

        assert(state == Completed)
        killedTaskAttempts

      case _ =>
        tryTransitionToCompletedFromStopping()

        assert(state == Completed)
        Seq()
    }

    killedTaskAttemptList
  }

  /**
   * Moves the view to Stopping but does not complete it. Completion waits for containerCompleted
   * or containerLaunchFailed. Only a stop in Launching returns attempts: the unregistered daemons
   * it killed.
   */
  override def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt] = {
    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message
    LOG.info(s"ContainerView.stopRequested(): $containerId")

    state match {
      case Launching =>
        transitionFromLaunchingToStopping()
      case Running =>
        taskScheduler.containerViewGroup.numRunningContainerViews -= 1
        transitionToStopping()
        Nil
      case _ =>
        Nil
    }
  }

  /**
   * Marks completion and forwards the event, with the hosts known so far, to the AMContainer
   * first. It then moves to Stopping if needed and tries to complete. Only Launching returns
   * killed attempts, which are its daemons.
   */
  override def containerCompleted(containerId: ContainerID, reservedInResourceScheduler: Boolean): Seq[TaskAttempt] = {
    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message

    containerCompletedCalled = true

    appContext.dispatchToAmContainer(AMContainerEventContainerCompleted(containerId, reservedInResourceScheduler, physicalHost, logicalHost))

    val killedTaskAttemptList: Seq[TaskAttempt] = state match {
      case Launching =>
        val killedTaskAttempts = transitionFromLaunchingToStopping()
        tryTransitionToCompletedFromStopping()
        killedTaskAttempts

      case Running =>
        // Leaving Running, so the running-view counter is decremented before the state changes.
        taskScheduler.containerViewGroup.numRunningContainerViews -= 1
        transitionToStopping()
        tryTransitionToCompletedFromStopping()
        Nil

      case _ =>
        tryTransitionToCompletedFromStopping()
        Nil
    }

    killedTaskAttemptList
  }

  /**
   * Shared by the three exits from Launching. Daemons are killed before the state changes, because
   * sendKillDaemonTaskAttemptsInLaunching asserts Launching.
   */
  private def transitionFromLaunchingToStopping(): Seq[TaskAttempt] = {
    val killedTaskAttemptList = sendKillDaemonTaskAttemptsInLaunching()
    taskScheduler.notifyNoLongerInitialContainerView()
    transitionToStopping()
    killedTaskAttemptList
  }

  /**
   * Acts only on an idle Running view that still accepts work. It stops new attempts, tells the
   * AMContainer once, and asks the daemons to stop. A view that is busy, already closed or
   * Stopping ignores the timeout.
   */
  override def containerTimeout(containerId: ContainerID): Unit = {
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message

    // in Stopping, there is nothing to do
    if (state == Running) {
      if (!noMoreTaskAttempts && runningWorkerTaskAttempts.isEmpty) {
        LOG.warn(s"ContainerView[$containerTicket] timeout while running")

        // set noMoreTaskAttempts to true and make TaskScheduler ignore this ContainerView henceforth
        setNoMoreTaskAttempts()

        // Sent here directly, and the flag keeps checkNoMoreTaskAttempts from sending the event
        // again later.
        appContext.dispatchToAmContainer(AMContainerEventNotifyNoMoreTaskAttempts(this.containerId))
        sentAmContainerEventNotifyNoMoreTaskAttempts = true

        if (sentStopRequestDaemonTaskAttempts == false && daemonTaskAttempts.nonEmpty) {
          stopRequestDaemonTaskAttempts()
          sentStopRequestDaemonTaskAttempts = true
        }
      }
    }
  }

  /**
   * Idempotent: a second request finds noMoreTaskAttempts already true and does nothing. It does
   * not notify the AMContainer itself.
   */
  def stopNewTask(containerId: ContainerID): Unit = {
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)  // check that this ContainerView should receive this message

    LOG.warn(s"ContainerView[$containerTicket]: Request from TaskCommunicator to stop accepting new Tasks")

    if (noMoreTaskAttempts == false) {
      setNoMoreTaskAttempts()
    }
  }

  def retireContainer(): Unit = {
    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerTicket $state")

    LOG.warn(s"ContainerView[$containerTicket]: Request from TaskScheduler to retire Container")

    // When autoScaleInWaitDagFinished holds, a cross-DAG view switches to intra-DAG reuse and
    // keeps working until the DAGs now scheduled leave. Otherwise it stops taking attempts at
    // once.
    if (taskScheduler.autoScaleInWaitDagFinished) {
      stopCrossDagReuse()
    } else {
      containerGroupFinished()
    }
  }

  /**
   * Returns the subset of the given vertex IDs that have at least one worker attempt running here.
   * An empty view returns an empty set.
   */
  override def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID] = {
    allDescendentVertexIds.filter { vertexId => runningWorkerTaskAttempts.exists( _.taskAttemptId.vertexId == vertexId) }
  }

  override def workerVertexDestComplete(vertexId: VertexID): Unit = {
    if (state == Running) {
      amContainer.workerVertexDestComplete(vertexId)
    }
  }

  /**
   * TaskIDs of worker attempts that failed on this non-local container. Each ID appears at most
   * once. They go into every DequeueRequest except under NoContainerReuse, and are pruned by
   * tryClearFailedTaskIds and dagLeaving.
   */
  private[this] var failedTaskIds: List[TaskID] = List.empty[TaskID]

  {
    assert(container.isLocalContainer == false || failedTaskIds.isEmpty)
  }

  /**
   * Drops every failed TaskID for which the predicate holds and reports whether any was dropped.
   * For example, [t1, t2] with the predicate true only for t2 leaves [t1] and returns true.
   */
  override def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: TaskID => Boolean): Boolean = {
    var failedTaskIdsCleared = false
    failedTaskIds = failedTaskIds.flatMap { failedTaskId =>
      if (existsTaskAttemptWithTaskIdInQueue(failedTaskId)) {
        LOG.warn(s"ContainerView[$containerTicket] removing from failedTaskIds[]: $failedTaskId")
        failedTaskIdsCleared = true
        None
      } else {
        Some(failedTaskId)
      }
    }
    failedTaskIdsCleared
  }

  /**
   * Allocating to Launching. Host information is known early only when the container was reserved,
   * which is why containerHost is then required.
   */
  def tryLaunchContainer(reservedInResourceScheduler: Boolean, containerHost: Option[ContainerHost]): Unit = {
    assert(Seq(Allocating).contains(state), s"$containerTicket $state")
    assert(reservedInResourceScheduler == false || containerHost.isDefined)

    if (reservedInResourceScheduler) {
      // we have container host information before AMContainer is created
      physicalHost = containerHost.get.physicalHost
      logicalHost = containerHost.get.logicalHost
    }

    // Daemons are created and added to containerViewGroup before the AMContainer exists. They are
    // registered with it only in containerLaunched.
    daemonTaskAttempts = fetchDaemonTaskAttempts()

    amContainer = appContext.createAddToAmContainerMap(container, containerGroup.localResources, containerGroup.defaultContainerContext,
      taskCommunicator, taskScheduler, allocatedNonNativeResource, taskScheduler.restartContainerWorker, reservedInResourceScheduler, physicalHost)

    // Counted as an initial view until it leaves Launching, where
    // notifyNoLongerInitialContainerView balances it.
    taskScheduler.notifyInitialContainerView()

    LOG.info(s"ContainerView[$containerTicket] created AMContainer: $containerId $reuseConfig $reservedInResourceScheduler")
    state = Launching

    // free is set only while Running, so a view entering Launching must not be marked free.
    assert(!free, containerTicket)
  }

  /**
   * The attempt ID is not used. A launch only prompts a recheck for more work while Running.
   */
  def taskAttemptLaunched(taskAttemptId: TaskAttemptID): Unit = {
    assert(Seq(Running, Stopping).contains(state), s"$containerTicket $state")

    if (state == Running) {
      checkInRunning()
    }
  }

  /**
   * Drops failed TaskIDs of the leaving DAG. Under intra-DAG reuse, it also removes the DAG from
   * the snapshot and stops taking attempts once no DAG remains.
   */
  def dagLeaving(dagId: DAGID): Unit = {
    failedTaskIds = failedTaskIds.filter(_.vertexId.dagId != dagId)
    LOG.debug(s"ContainerView[$containerTicket]: failedTaskIds = $failedTaskIds")

    if (reuseConfig.reuseType == IntraDAGContainerReuse) {
      // update dagsInScheduling
      dagsInScheduling = dagsInScheduling diff Seq(dagId)
      checkDagsForIntraDagContainerReuse()
    }
  }

  /**
   * Lets TaskScheduler prompt a recheck. Under NoContainerReuse this does nothing, since
   * checkInRunningFirst already closed the view.
   */
  def checkInRunningDirectlyFromTaskScheduler(): Unit = {
    if (state == Running) {
      reuseConfig.reuseType match {
        case CrossDAGContainerReuse | IntraDAGContainerReuse => checkInRunning()
        case NoContainerReuse => // no-op
      }
    }
  }

  /**
   * One-shot close: the guard avoids the assertion in setNoMoreTaskAttempts, and
   * checkNoMoreTaskAttempts sends the state-specific notice.
   */
  def containerGroupFinished(): Unit = {
    if (noMoreTaskAttempts == false) {
      setNoMoreTaskAttempts()
      checkNoMoreTaskAttempts()
    }
  }

  /**
   * Applies only to cross-DAG views. After the switch, reuseType is intra-DAG, so later calls skip
   * the body, and dagsInScheduling, still null from construction, is filled once.
   */
  def stopCrossDagReuse(): Unit = {
    if (reuseConfig.reuseType == CrossDAGContainerReuse) {
      // we change reuseConfig to intraDagReuseConfig only once
      assert(dagsInScheduling == null, containerTicket)
      reuseConfig = intraDagReuseConfig
      dagsInScheduling = taskScheduler.dagsInScheduling.toSeq // toSeq to make a copy of dagsInScheduling
      LOG.info(s"ContainerView[$containerTicket].stopCrossDagReuse() dagsInScheduling = $dagsInScheduling")

      // If no DAG is in scheduling at this moment, the view closes immediately.
      checkDagsForIntraDagContainerReuse()
    }
  }

  private def checkDagsForIntraDagContainerReuse(): Unit = {
    if (noMoreTaskAttempts == false && dagsInSchedulingIsEmpty) {
      setNoMoreTaskAttempts()
      checkNoMoreTaskAttempts()
    }
  }

  def hasNonEmptySleepTaskResource: Boolean = sleepTaskResource.memoryMb > 0

  def containsRunningTaskAttemptWithVertexId(vertexId: VertexID): Boolean =
    runningWorkerTaskAttempts.exists(_.taskAttemptId.vertexId == vertexId)

  /**
   * Chooses worker attempts of one vertex to preempt so the given need can be met. The need is
   * reduced by the resource already free, and the count comes from dividing it by the first
   * matching attempt's taskResource. It returns nothing when the view is not Running, is closed,
   * has no matching attempt, div yields None, or the count exceeds the matching attempts.
   */
  def findRunningTaskAttemptsWithVertexIdWithResourceNeeded(descendentVertexId: VertexID, resourceNeeded: MR3Resource): Seq[WorkerTaskAttempt] =
    if (state != Running || noMoreTaskAttempts) {
      Seq.empty
    } else {
      val taskAttemptsWithVertexId: List[WorkerTaskAttempt] =
        runningWorkerTaskAttempts.filter(_.taskAttemptId.vertexId == descendentVertexId)

      if (taskAttemptsWithVertexId.isEmpty) {
        Seq.empty
      } else {
        val resourceNeededFinal: MR3Resource =
          (resourceNeeded - getRemainingResource).maxAtLeast(Utils.emptyMr3Resource)
        val numTaskAttemptsToPreemptOpt: Option[Int] = resourceNeededFinal.div(taskAttemptsWithVertexId.head.taskResource)

        numTaskAttemptsToPreemptOpt.map { numTaskAttemptsToPreempt0 =>
          if (numTaskAttemptsToPreempt0 > taskAttemptsWithVertexId.length) {
            Seq.empty
          } else {  // numTaskAttemptsToPreempt0 <= taskAttemptsWithVertexId.length
            // A zero count becomes one, so a non-empty result always preempts at least one
            // attempt.
            val numTaskAttemptsToPreempt = if (numTaskAttemptsToPreempt0 > 1) numTaskAttemptsToPreempt0 else 1

            // prefer to preempt TaskAttempts in StartWait
            val (tasInStartWait, tasInRunning): (Seq[WorkerTaskAttempt], Seq[WorkerTaskAttempt]) =
              taskAttemptsWithVertexId.partition(_.isStartWait)
            val numTasToPreemptInStartWait: Int = tasInStartWait.length min numTaskAttemptsToPreempt
            // For example, a count of 3 with 1 attempt in StartWait and 4 running takes the 1
            // StartWait attempt and 2 running ones.
            val numTasToPreemptInRunning: Int = numTaskAttemptsToPreempt - numTasToPreemptInStartWait

            LOG.info(s"ContainerView[$containerTicket] to preempt: StartWait = $numTasToPreemptInStartWait, Running = $numTasToPreemptInRunning")

            val taReadyToTerminate = tasInStartWait.take(numTasToPreemptInStartWait) ++ tasInRunning.take(numTasToPreemptInRunning)

            taReadyToTerminate
          }
        }.getOrElse(Seq.empty)
      }
    }

  /**
   * Non-native budget minus the resource held by daemon and worker attempts.
   */
  def getRemainingResource: Utils.MR3Resource = allocatedNonNativeResource - runningTaskAttemptsResource

  /**
   * Requires the node tracker to allow assignment, the view to be open, no pending kill block, and
   * either no worker running or a group that combines attempts. Otherwise a container holds at
   * most one worker at a time.
   */
  private def isReadyToTakeNewTaskAttempt: Boolean = {
    appContext.amNodeTracker.isSafeToAssignTaskAttempt(container.getNodeId) && !noMoreTaskAttempts &&
      !shouldNotAddTaskAttemptBecausePreviousKillRequest && (runningWorkerTaskAttempts.isEmpty || containerGroup.combineTaskAttempts)
  }

  /**
   * Returns true if a request of this size could not be placed here: too little remaining
   * resource, not Running, closed, blocked by a kill, or already busy with combining disabled.
   * Unlike isReadyToTakeNewTaskAttempt, it does not ask the node tracker.
   */
  def cannotAllocateResource(requestedResource: Utils.MR3Resource): Boolean = {
    if (getRemainingResource < requestedResource || state != Running || noMoreTaskAttempts
      || shouldNotAddTaskAttemptBecausePreviousKillRequest || (runningWorkerTaskAttempts.nonEmpty && containerGroup.combineTaskAttempts == false)) {
      true
    } else {
      false
    }
  }

  /**
   * Yields at most one attempt per call. A zero remaining resource skips the queue entirely.
   */
  private def requestTaskAttemptToLaunch(): Option[WorkerTaskAttempt] = {
    if (isReadyToTakeNewTaskAttempt) {
      val remainingResource = getRemainingResource
      if (remainingResource.isNonZero) {
        fetchWorkerTaskAttemptToLaunch(remainingResource)
      } else {
        None
      }
    } else {
      None
    }
  }

  /**
   * Each created daemon is added to containerViewGroup and counted as requested right away. Its
   * resource is charged only when registerDaemonTaskAttempt runs in Running.
   */
  private def fetchDaemonTaskAttempts(): Seq[DaemonTaskAttempt] = {
    val daemonTaskAttempts = containerGroup.createDaemonTaskAttempts()

    LOG.info(s"ContainerView[$containerTicket] DaemonTaskAttempts: $daemonTaskAttempts")

    val resourcesSum = daemonTaskAttempts.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)

    // there should be enough space left for at least one TaskAttempt
    assert(!(containerGroup.containerResource <= allocatedResource) || resourcesSum < allocatedNonNativeResource)

    daemonTaskAttempts foreach addToContainerViewGroup

    daemonTaskAttempts
  }

  private def fetchWorkerTaskAttemptToLaunch(remainingResource: Utils.MR3Resource): Option[WorkerTaskAttempt] = {
    assert(!noMoreTaskAttempts, containerTicket)

    // Builds the queue request from the hosts, the remaining resource and the reuse config. The
    // DAG list is non-empty only for cross-DAG reuse without mixing, holding the one DAG already
    // running here. NoContainerReuse passes no failed TaskIDs.
    val dequeueRequest = reuseConfig.reuseType match {
      case CrossDAGContainerReuse if reuseConfig.mixTaskAttempts =>
        DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig, List.empty, failedTaskIds)
      case CrossDAGContainerReuse =>
        // running WorkerTaskAttempts should not contain a mixture of TaskAttempts from different DAGs
        val currentDags: List[DAGID] = runningWorkerTaskAttempts.map(_.taskAttemptId.dagId).distinct
        assert(currentDags.size <= 1, containerTicket)  // { one or more TaskAttempts from a current DAG } or empty
        DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig, currentDags, failedTaskIds)
      case IntraDAGContainerReuse =>
        DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig, List.empty, failedTaskIds)
      case NoContainerReuse =>
        DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig, List.empty, List.empty)
    }

    val taskAttemptToLaunch: Option[WorkerTaskAttempt] = dequeueWithHostContext(dequeueRequest)
    // The queue must never return an attempt larger than the space offered.
    assert(taskAttemptToLaunch.forall(_.taskResource <= remainingResource))

    taskAttemptToLaunch
  }

  /**
   * Decides whether an intra-DAG view closes, given what checkInRunning just dequeued.
   * currentlyNoWorkerTaskAttempt means nothing was dequeued and nothing is running.
   */
  private def getNoMoreTaskAttemptsForIntraDag(taskAttemptToLaunch: Option[WorkerTaskAttempt]): Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse, containerTicket)

    val currentlyNoWorkerTaskAttempt = taskAttemptToLaunch.isEmpty && runningWorkerTaskAttempts.isEmpty

    // KillPolicyWaitWorkerVertex closes only once no DAG remains in scheduling, and then only if
    // the view is idle or the queue is empty. KillPolicyNoWait closes as soon as the view is idle,
    // or when the queue is empty and no DAG remains, even with attempts still running.
    containerGroup.containerKillPolicy match {
      case KillPolicyWaitWorkerVertex => {
        // no more TaskAttempts only if dagsInScheduling is empty
        (currentlyNoWorkerTaskAttempt || taskAttemptQueue.isEmpty) && dagsInSchedulingIsEmpty
      }
      case KillPolicyNoWait => {
        currentlyNoWorkerTaskAttempt || (taskAttemptQueue.isEmpty && dagsInSchedulingIsEmpty)
      }
    }
  }

  /**
   * Dequeues an attempt with its location hint, records locality for the DAG counter, and returns
   * only the attempt.
   */
  private def dequeueWithHostContext(dequeueRequest: DequeueRequest): Option[WorkerTaskAttempt] = {
    val taskAttemptHintStatus: Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] =
      taskAttemptQueue.dequeueWithContext(dequeueRequest)
    assert(taskAttemptHintStatus.forall(_._1.taskResource <= dequeueRequest.resource))
    taskAttemptHintStatus.foreach(updateNumScheduledOnHosts)
    taskAttemptHintStatus.map(_._1)
  }

  /**
   * Counts an attempt as host-local, per DAG, when its hint lists this view's logical host or,
   * failing that, its physical host. A missing hint, an empty host list or other hosts add
   * nothing.
   */
  private def updateNumScheduledOnHosts(taskAttemptHintStatus: (WorkerTaskAttempt, Option[TaskLocationHintHostRack])): Unit = {
    val workerTaskAttempt = taskAttemptHintStatus._1

    // update numScheduledOnHostsMap
    if (taskAttemptHintStatus._2.isDefined) {
      val hint: TaskLocationHintHostRack = taskAttemptHintStatus._2.get

      var scheduledOnHost = false
      if (hint.hosts.isEmpty) {
        LOG.debug(s"Scheduled on any host: $containerTicket $containerId $workerTaskAttempt")
      } else if (hint.hosts contains logicalHost) {
        LOG.debug(s"Scheduled on the logical host: $containerTicket $containerId $workerTaskAttempt $logicalHost")
        scheduledOnHost = true
      } else if (hint.hosts contains physicalHost) {
        LOG.debug(s"Scheduled on the physical host: $containerTicket $containerId $workerTaskAttempt $physicalHost")
        scheduledOnHost = true
      } else {
        LOG.debug(s"Scheduled on a non-local host: $containerTicket $containerId $workerTaskAttempt")
      }

      if (scheduledOnHost) {
        val dagId = workerTaskAttempt.taskAttemptId.dagId
        val numScheduledOnHosts = numScheduledOnHostsMap.getOrElse(dagId, 0L)
        // The count per DAG accumulates until sendDagCounterIfNecessary flushes it once that DAG's
        // last attempt here leaves.
        numScheduledOnHostsMap += (dagId -> (numScheduledOnHosts + 1L))
      }

    } else {
      LOG.debug(s"Scheduled on any host: $containerTicket $workerTaskAttempt")
    }
  }

  /**
   * Daemons in Launching are not yet registered with the AMContainer, so they are killed through
   * their own dispatch and the list is cleared. The caller receives them as the killed attempts.
   */
  private def sendKillDaemonTaskAttemptsInLaunching(): Seq[TaskAttempt] = {
    assert(Seq(Launching).contains(state), s"$containerTicket $state")

    val prevTaskAttempts = daemonTaskAttempts
    daemonTaskAttempts foreach { ta => ta.dispatch(TaskAttemptEventTAKilledByTaskScheduler) }
    daemonTaskAttempts = Seq()
    prevTaskAttempts
  }

  /**
   * Kills through the AMContainer first, then unregisters as a non-failure, so a killed worker
   * never enters failedTaskIds and a killed daemon never triggers a stop request.
   */
  private def killUnregisterRunningTaskAttempt(taskAttempt: TaskAttempt,  timeoutWithoutLaunch: Boolean): Unit = {
    amContainer.killTaskAttempt(taskAttempt, timeoutWithoutLaunch)
    unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure = false)
  }

  /**
   * Called at most once per view. The sentStopRequestDaemonTaskAttempts checks in its callers
   * enforce this.
   */
  private def stopRequestDaemonTaskAttempts(): Unit = {
    LOG.info(s"ContainerView[$containerTicket].stopRequestDaemonTaskAttempts() called")
    daemonTaskAttempts.foreach { ta => ta.setStopRequest() }
  }

  private def addToContainerViewGroup(ta: TaskAttempt): Unit = {
    containerViewGroup.addNewLaunchedTaskAttempt(ta, this)
    numTaskAttemptsRequested += 1
  }

  /**
   * Order matters: the attempt is recorded with containerViewGroup, registered on the AMContainer,
   * then charged and listed, so the invariant checks at the end see the updated sum and list
   * together.
   */
  private def registerWorkerTaskAttempt(ta: WorkerTaskAttempt): Unit = {
    LOG.debug(s"ContainerView[$containerTicket] registers WorkerTaskAttempt: $ta")
    addToContainerViewGroup(ta)
    amContainer.registerTaskAttempt(ta)
    runningTaskAttemptsResource += ta.taskResource
    runningWorkerTaskAttempts ::= ta
    assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")
    assert(checkRunningWorkerTaskAttempts, s"$containerTicket $runningWorkerTaskAttempts")
  }

  /**
   * Already added to containerViewGroup in fetchDaemonTaskAttempts, so only the AMContainer
   * registration and the resource charge happen here.
   */
  private def registerDaemonTaskAttempt(ta: DaemonTaskAttempt): Unit = {
    LOG.info(s"ContainerView[$containerTicket] registers DaemonTaskAttempt: $ta")
    // no need to add it to runningWorkerTaskAttempts
    amContainer.registerTaskAttempt(ta)
    runningTaskAttemptsResource += ta.taskResource
  }

  /**
   * Releases the attempt's resource and counts it as finished. A worker attempt is removed from
   * the list, may flush the DAG counter, is reported to the queue, and on failure records its
   * TaskID unless the container is local. A daemon attempt is removed, and if it failed, the
   * container is asked to stop.
   */
  private def unregisterRunningTaskAttempt(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    runningTaskAttemptsResource -= taskAttempt.taskResource
    numTaskAttemptsFinished += 1
    if (taskAttempt.isDaemon == false) {
      val workerTaskAttempt = taskAttempt.asInstanceOf[WorkerTaskAttempt]
      LOG.debug(s"Unregistering running WorkerTaskAttempt $workerTaskAttempt in $state")
      assert(runningWorkerTaskAttempts.contains(workerTaskAttempt), containerTicket)
      runningWorkerTaskAttempts = runningWorkerTaskAttempts diff Seq(workerTaskAttempt)

      // Runs after removal, so the check inside sees whether any attempt of the same DAG is still
      // here.
      sendDagCounterIfNecessary(workerTaskAttempt)

      taskAttemptQueue.notifyTaskCompletion(workerTaskAttempt)

      if (isCompletedWithFailure && !container.isLocalContainer) {
        // Keeps failedTaskIds free of duplicates when the same task fails here again.
        if (!failedTaskIds.contains(taskAttempt.task.taskId)) {
          failedTaskIds ::= taskAttempt.task.taskId
        }
        LOG.info(s"ContainerView[$containerTicket]: adding ${taskAttempt.task.taskId} to failedTaskIds")
      }
    } else {
      LOG.info(s"Unregistering running DaemonTaskAttempt $taskAttempt in $state $isCompletedWithFailure")
      assert(daemonTaskAttempts.contains(taskAttempt.asInstanceOf[DaemonTaskAttempt]), containerTicket)
      daemonTaskAttempts = daemonTaskAttempts diff Seq(taskAttempt.asInstanceOf[DaemonTaskAttempt])

      // request to stop the container if a DaemonTaskAttempt finished with failure
      if (isCompletedWithFailure) {
        // A failed daemon stops the whole container rather than leaving it running without that
        // daemon.
        appContext.dispatchToAmContainer(AMContainerEventContainerStopRequest(containerId))
      }
    }
    assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")
  }

  /**
   * Flushes the host-local count for a DAG once its last worker attempt here is gone. For example,
   * two host-local attempts of DAG d give d -> 2. The first to finish sends nothing, and the
   * second sends 2 and removes the entry. A zero or missing count sends nothing.
   */
  private def sendDagCounterIfNecessary(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId

    // send DAGCounter.NUM_HOST_LOCAL_TASK_ATTEMPTS if there is no more WorkerTaskAttempt from the same DAG
    if (!runningWorkerTaskAttempts.exists(_.taskAttemptId.dagId == dagId)) {
      // might not have made an entry in numScheduledOnHostsMap if we never entered updateNumScheduledOnHosts
      val numScheduledOnHosts = numScheduledOnHostsMap.getOrElse(dagId, 0L)
      if (numScheduledOnHosts > 0L) {
        workerTaskAttempt.task.vertex.dag.handle(DAGEventCounterUpdate(Map(DAGCounter.NUM_HOST_LOCAL_TASK_ATTEMPTS -> numScheduledOnHosts)))
        numScheduledOnHostsMap -= dagId
      }
    }
  }

  /**
   * Clears free before leaving Running, so TaskScheduler receives the matching no-longer-free
   * notice.
   */
  private def transitionToStopping(): Unit = {
    assert(Seq(Launching, Running).contains(state), s"$containerTicket $state")
    tryUpdateFree(false)
    state = Stopping
  }

  private def tryTransitionToCompletedFromStopping(): Unit = {
    assert(Seq(Stopping).contains(state), s"$containerTicket $state")
    // Completed needs a reported completion or launch failure and no daemon or worker attempts
    // left. Otherwise the view stays in Stopping until a later finish, kill or completion event
    // retries.
    if (canTryTransitionToCompleted && daemonTaskAttempts.isEmpty && runningWorkerTaskAttempts.isEmpty) {
      // Only a failed launch returns the container to the scheduler here. A completed container is
      // reported only through containerViewGroup.
      if (containerLaunchFailedCalled) {
        // release the container if its launch failed
        taskScheduler.releaseUnusedContainer(container)
      }

      notifyCompletedFromAllocatedContainerView(container)
      state = Completed
    }
  }

  /**
   * The first check after entering Running. Under NoContainerReuse, the view closes whether or not
   * an attempt was found, so it runs at most one worker attempt. checkNoMoreTaskAttempts then
   * notifies the AMContainer and, if no worker came, stops the daemons.
   */
  private def checkInRunningFirst() : Unit = {
    assert(Seq(Running).contains(state), s"$containerTicket $state")

    val workerTaskAttemptToLaunch: Option[WorkerTaskAttempt] = requestTaskAttemptToLaunch()

    reuseConfig.reuseType match {
      case NoContainerReuse =>
        // one TaskAttempt only
        if (workerTaskAttemptToLaunch.isEmpty) {
          LOG.warn(s"ContainerView[$containerTicket] is assigned no TaskAttempt, so will terminate now")
        }
        if (!noMoreTaskAttempts) {
          setNoMoreTaskAttempts()
        }
      case CrossDAGContainerReuse | IntraDAGContainerReuse =>
    }

    // Registration follows the reuse decision, so the closing notice below sees both the closed
    // flag and the updated worker list.
    workerTaskAttemptToLaunch foreach registerWorkerTaskAttempt

    checkNoMoreTaskAttempts()
    tryUpdateFree(isFreeInRunning)

    assert(checkIntraDagContainerReuseOkay, containerTicket)
  }

  /**
   * Same steps as checkInRunningFirst for later events. Under intra-DAG reuse, the closing
   * decision uses the attempt just dequeued before it is registered. The view may therefore close
   * while still registering one last attempt.
   */
  private def checkInRunning() : Unit = {
    assert(Seq(Running).contains(state), s"$containerTicket $state")

    val workerTaskAttemptToLaunch: Option[WorkerTaskAttempt] = requestTaskAttemptToLaunch()

    if (noMoreTaskAttempts == false && reuseConfig.reuseType == IntraDAGContainerReuse) {
      if (getNoMoreTaskAttemptsForIntraDag(workerTaskAttemptToLaunch)) {
        setNoMoreTaskAttempts()
      }
    }

    workerTaskAttemptToLaunch foreach registerWorkerTaskAttempt

    checkNoMoreTaskAttempts()
    tryUpdateFree(isFreeInRunning)

    assert(checkIntraDagContainerReuseOkay, containerTicket)
  }

  /**
   * Places a chosen attempt without using the queue, bypassing the kill block and node checks. The
   * caller must have freed enough resource first, for example through
   * taskAttemptFinishedForPreempting.
   */
  def checkInRunningForPreempting(workerTaskAttemptToLaunch: WorkerTaskAttempt): Unit = {
    assert(Seq(Running).contains(state), s"$containerTicket $state")
    assert(noMoreTaskAttempts == false)
    assert(getRemainingResource >= workerTaskAttemptToLaunch.taskResource)

    registerWorkerTaskAttempt(workerTaskAttemptToLaunch)
    tryUpdateFree(isFreeInRunning)
  }

  /**
   * Invariant after each check: an open intra-DAG view may sit idle only under
   * KillPolicyWaitWorkerVertex while some DAG is still in scheduling.
   */
  private def checkIntraDagContainerReuseOkay: Boolean =
    reuseConfig.reuseType != IntraDAGContainerReuse || !runningWorkerTaskAttempts.isEmpty || noMoreTaskAttempts ||
      (containerGroup.containerKillPolicy == KillPolicyWaitWorkerVertex && dagsInSchedulingNonEmpty)

  /**
   * Acts only once the view is closed. Launching asks for the container to stop. Running notifies
   * the AMContainer once and, when no worker remains, asks the daemons to stop once. Stopping
   * needs nothing.
   */
  private def checkNoMoreTaskAttempts(): Unit = {
    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerTicket $state")

    if (noMoreTaskAttempts) {
      state match {
        case Launching =>
          LOG.warn(s"ContainerView[$containerTicket] sends AMContainerEventContainerStopRequest in $Launching")
          appContext.dispatchToAmContainer(AMContainerEventContainerStopRequest(containerId))

        case Running =>
          if (sentAmContainerEventNotifyNoMoreTaskAttempts == false) {
            appContext.dispatchToAmContainer(AMContainerEventNotifyNoMoreTaskAttempts(containerId))
            sentAmContainerEventNotifyNoMoreTaskAttempts = true
          }
          if (sentStopRequestDaemonTaskAttempts == false && runningWorkerTaskAttempts.isEmpty && daemonTaskAttempts.nonEmpty) {
            stopRequestDaemonTaskAttempts()
            sentStopRequestDaemonTaskAttempts = true
          }

        case Stopping =>
          // pass
      }
    }
  }

  private def setNoMoreTaskAttempts(): Unit = {
    assert(noMoreTaskAttempts == false, containerTicket)

    LOG.info(s"ContainerView[$containerTicket].setNoMoreTaskAttempts()")
    noMoreTaskAttempts = true
  }

  /**
   * Hands the container to containerViewGroup when the view reaches Completed.
   */
  private def notifyCompletedFromAllocatedContainerView(container: Container): Unit = {
    containerViewGroup.notifyCompletedFromAllocatedContainerView(container)
  }

  /**
   * Returns (memory held by daemon and worker attempts, non-native memory budget) in MB, for
   * example (4096, 7168).
   */
  def calculateMemoryUsage: (Long, Long) = {
    val runningMemory = runningTaskAttemptsResource.memoryMb

    // do NOT use allocatedResource.memoryMb as it is an upper bound of the memory that this ContainerView possess
    val totalMemory = allocatedNonNativeResource.memoryMb

    (runningMemory, totalMemory)
  }

  // number of WorkerTaskAttempts scheduled on a local host, per DAG
  private[this] val numScheduledOnHostsMap = mutable.Map.empty[DAGID, Long]

  /**
   * Shows the ticket and the current state, matching the prefix used in the log messages.
   */
  override def toString(): String = s"ContainerView[$containerTicket][$state]"
}
