/*
 * Runs one container's lifecycle on the master side as a state machine (Launching, Running,
 * Stopping, Completed) driven by handle(), one event at a time. Each private transition method
 * checks the current state, notifies the launcher, task scheduler, node and host trackers or task
 * communicator as needed, and returns the next state; handle() then does the shared work for any
 * change, such as unregistering from the task communicator and heartbeat handler and recording
 * history events. launchRequest() is expected to run before any event, since it registers the
 * container with the task communicator and then asks the launcher to start it. Task attempts are
 * registered, killed or notified only while a lock-guarded flag shows the container is still
 * registered with the communicator.
 */
package mr3.container

import org.slf4j.LoggerFactory
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import mr3.api.VertexID
import mr3.api.common.Logger
import mr3.common.{StateTransition, Utils}
import mr3.communicator.{ContainerTask, LocalResourceMetaData, TaskCommunicatorForAMContainer}
import mr3.dag.{TaskAttempt, TaskAttemptEventRegisterToHeartbeatHandler, TaskAttemptEventTAKilledByTaskCommunicator}
import mr3.history.ContainerStateEvent
import mr3.master._
import mr3.scheduler._
import mr3.AppContext
import mr3.api.common.EventHandler

private[mr3] object AMContainerState extends Enumeration {
  type AMContainerState = Value
  val Launching, Running, Stopping, Completed = Value

  /**
   * Only Running and Completed have a mapping; any other state raises a MatchError, so callers
   * must pass just those two.
   */
  def toHistoryEventType(state: AMContainerState): String = {
    state match {
      case Running => "CONTAINER_LAUNCHED"
      case Completed => "CONTAINER_STOPPED"
    }
  }
}

/** Tracks the state of a container.
 *  Events must arrive sequentially, without two threads handling the same event.
 *  Event handling includes sending an event to another component.
 */
private[mr3] abstract class AMContainer(container: Container,
                            taskCommunicator: TaskCommunicatorForAMContainer,
                            val taskScheduler: TaskScheduler,
                            initLocalResourceKeys: Iterable[String],
                            allocatedNonNativeResource: Utils.MR3Resource,
                            appContext: AppContext, initPhysicalHost: String)
  extends EventHandler[AMContainerEvent] {
  import AMContainerState._

  def name: String = s"AMContainer ${container.getId}"

  private[this] val containerId: ContainerID = container.getId
  private[this] val isLocalContainer: Boolean = container.isLocalContainer
  private def containerLauncher: ContainerLauncher = taskScheduler.containerLauncher
  def resourceScheduler: ResourceScheduler = taskScheduler.resourceScheduler
  /**
   * Written only by handle(), from the state returned by a transition method; once Completed,
   * handle() rejects further events.
   */
  private[this] var state: AMContainerState = Launching
  /**
   * Set on entering Running and cleared when leaving it, so it is true exactly while the state is
   * Running.
   */
  private[this] var registeredToContainerHeartbeatHandler: Boolean = false
  private[this] val registerLock = new Object() // for registeredToTaskCommunicator only
  /**
   * Starts true because launchRequest() registers the container first. It is cleared once, under
   * registerLock, when the container enters Stopping or reaches Completed without passing through
   * Stopping, and is never set again.
   */
  private[this] var registeredToTaskCommunicator: Boolean = true
  /**
   * Holds the constructor's host until a launch event supplies a node host, which is allowed only
   * when no initial host was given.
   */
  private[this] var physicalHost: String = initPhysicalHost

  AMContainer.LOG.info(s"$name created with Resource ${container.getResource} $allocatedNonNativeResource")

  def isCompleted: Boolean = {
    state == AMContainerState.Completed
  }

  def handle(event: AMContainerEvent) {
    assert(containerId == event.containerId)
    assert(state != AMContainerState.Completed, containerId)
    val prevState: AMContainerState = state
    event match {
      case event: AMContainerEventContainerLaunched =>
        state = containerLaunched(event.nodeIdHost, event.podIp)
      case _: AMContainerEventContainerLaunchFailed =>
        state = containerLaunchFailed()
      case event: AMContainerEventContainerCompleted =>
        val reservedInResourceScheduler: Boolean = event.reservedInResourceScheduler
        val eventPhysicalHost: String = event.physicalHost
        // A container reserved in the resource scheduler must complete on the same host recorded
        // at launch, so the trackers release the node they counted.
        assert(!reservedInResourceScheduler || physicalHost == eventPhysicalHost)    // IMPORTANT: To prevent inconsistently alived nodes from accumulating
        state = containerCompleted(reservedInResourceScheduler)
      case e: AMContainerEventContainerStopRequest =>
        state = containerStopRequest()
      case e: AMContainerEventTimeout =>
        state = timeout()
      case _: AMContainerEventNotifyNoMoreTaskAttempts =>
        state = notifyNoMoreTaskAttempts()
    }
    if (prevState != state) {
      // Unregistering happens on the first move into Stopping, or into Completed directly from
      // Launching or Running. Launching to Stopping to Completed unregisters only at Stopping,
      // because the flag is already false by then.
      if (state == AMContainerState.Stopping ||
          (state == AMContainerState.Completed && prevState != AMContainerState.Stopping)) {
        // if (state == AMContainerState.Stopping), the container has sent a message via RPC,
        // so unregister the container from TaskCommunicator first
        // if (state == AMContainerState.Completed) && prevState != AMContainerState.Stopping),
        // do the same as a precaution
        registerLock.synchronized {
          taskCommunicator.unregisterContainer(containerId)
          registeredToTaskCommunicator = false   // IMPORTANT: make sure that registerTaskAttempt() always report failure
        }
        // These asserts restate that heartbeat registration exists only in Running, so only a
        // container leaving Running unregisters from the heartbeat handler.
        assert(prevState != AMContainerState.Launching || !registeredToContainerHeartbeatHandler, containerId)
        assert(prevState != AMContainerState.Running || registeredToContainerHeartbeatHandler, containerId)
        if (prevState == AMContainerState.Running)
          unregisterContainerHeartbeatHandler()
      }

      // History events are recorded only for Running and Completed, which matches
      // toHistoryEventType. Entering Stopping instead tells the task scheduler that a stop was
      // requested.
      state match {
        case Running   =>
          appContext.sendAppHistoryEvent(ContainerStateEvent(containerId, AMContainerState.Running, System.currentTimeMillis(),
            appContext.appAttemptId))
        case Stopping  => taskScheduler.handle(new TaskSchedulerEventContainerStopRequested(containerId))
        case Completed =>
          appContext.sendAppHistoryEvent(ContainerStateEvent(containerId, AMContainerState.Completed, System.currentTimeMillis(),
            appContext.appAttemptId))
        case Launching =>
      }

      AMContainer.LOG.info(s"$name transitions from $prevState to $state")
    }
    else
      AMContainer.LOG.debug(s"$name stays in $state")
  }

  /**
   * The container is registered with the task communicator before the launcher is asked to start
   * it. The assert checks that no stop or completion has cleared the registration in between.
   */
  def launchRequest(containerLaunchContext: ContainerLaunchContext, restartContainerWorkerInitial: Boolean, reservedInResourceScheduler: Boolean): Unit = {
    taskCommunicator.registerContainer(container, restartContainerWorkerInitial)
    val registeredToTaskCommunicator: Boolean = registerLock.synchronized { this.registeredToTaskCommunicator }
    assert(registeredToTaskCommunicator, containerId)
    containerLauncher.handle(ContainerLauncherEventLaunchRequest(container, containerLaunchContext, reservedInResourceScheduler))
  }

  /**
   * Checking the flag and registering under registerLock keeps this atomic with the unregistration
   * in handle(). Otherwise an attempt could be registered to a container that is already
   * unregistered. Once unregistered, the attempt is sent a kill event instead.
   */
  def registerTaskAttempt(taskAttempt: TaskAttempt) {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskAttempt.dispatch(TaskAttemptEventRegisterToHeartbeatHandler)   // IMPORTANT: to prevent TaskAttemptHeartbeatHandler from unregistering a TaskAttempt before registration
        register(taskAttempt)
      }
      else {
        taskAttempt.dispatch(TaskAttemptEventTAKilledByTaskCommunicator(false))
      }
    }
  }

  // called from registerTaskAttempt()
  private def register(taskAttempt: TaskAttempt): Unit = {
    // Only resources the container did not receive at launch are sent. For example, a task needing
    // keys a, b and c on a container started with a gets b and c. A local container is sent none.
    val newLocalResources: Map[String, LocalResourceMetaData] = {
      if (isLocalContainer) {
        Map.empty[String, LocalResourceMetaData]
      }
      else {
        taskAttempt.task.allLocalResourceMetaDatas -- initLocalResourceKeys
      }
    }
    val containerTask: ContainerTask = new ContainerTask(taskAttempt, newLocalResources, containerId)
    taskCommunicator.registerTaskAttempt(containerTask)
    AMContainer.LOG.debug(s"$name $taskAttempt assigned with newLocalResources $newLocalResources")
  }

  /**
   * Once the container is unregistered from the communicator, the kill request is dropped without
   * any other action.
   */
  def killTaskAttempt(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Unit = {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskCommunicator.killTaskAttempt(containerId, taskAttempt.taskAttemptId, timeoutWithoutLaunch)
      }
    }
  }

  //
  // state change occurs here
  //

  private def containerLaunched(nodeIdHost: String, podIp: Option[String]): AMContainerState = {
    // Launch may also be reported in Stopping, when a stop was requested before the launch
    // finished.
    assert(List(AMContainerState.Launching, AMContainerState.Stopping).contains(state), s"$containerId $state")
    // The node host and pod IP arrive together or not at all. A host from the launch event may
    // replace physicalHost only when none was given at construction.
    assert(nodeIdHost != null && podIp != null || nodeIdHost == null && podIp == null)
    assert(nodeIdHost == null || initPhysicalHost == null)
    if (nodeIdHost != null) {
      physicalHost = nodeIdHost
    }

    val newState = state match {
      case Launching =>
        registerToContainerHeartbeatHandler()
        taskScheduler.handle(TaskSchedulerEventContainerLaunched(containerId, nodeIdHost, podIp))
        notifyLaunchedNodeHostTracker()
        AMContainer.LOG.info(s"LaunchedCT $containerId $physicalHost")
        AMContainerState.Running
      // The state stays Stopping, but the scheduler and trackers still learn of the launch, so
      // they can count the container and the scheduler can pick it for a stop request.
      case Stopping =>
        // leave Stopping state, but inform TaskScheduler of container launch
        // so that TaskScheduler has a chance to select it for StopRequest
        taskScheduler.handle(TaskSchedulerEventContainerLaunched(containerId, nodeIdHost, podIp))
        notifyLaunchedNodeHostTracker()
        AMContainer.LOG.info(s"Container $containerId $physicalHost launched in state Stopping")
        state
    }

    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.stateRuleToSeq(Launching -> List(Running)),
      AMContainer.stateTransition.noStateChange(AMContainerState.Stopping)))
    newState
  }

  /**
   * The node tracker is told of every launch; the host tracker is told only of non-local
   * containers.
   */
  private def notifyLaunchedNodeHostTracker(): Unit = {
    appContext.dispatchToAmNodeTracker(new AMNodeTrackerEventContainerLaunched(container, taskScheduler, allocatedNonNativeResource, physicalHost))
    if (!isLocalContainer)
      appContext.dispatchToAmHostTracker(new AMHostTrackerEventContainerLaunched(containerId, physicalHost))
  }

  /**
   * A failed launch goes straight to Completed from Launching or Stopping. Only the task scheduler
   * is notified, because the trackers never saw this container launch.
   */
  private def containerLaunchFailed(): AMContainerState = {
    assert(List(AMContainerState.Launching, AMContainerState.Stopping).contains(state), s"$containerId $state")

    // notify TaskScheduler that the container has failed to launch
    taskScheduler.handle(TaskSchedulerEventContainerLaunchFailed(containerId))

    val newState = AMContainerState.Completed
    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.stateRuleToSeq(Launching -> List(AMContainerState.Completed)),
      AMContainer.stateTransition.stateRuleToSeq(AMContainerState.Stopping -> List(AMContainerState.Completed))))
    newState
  }

  /**
   * The launcher is told of every completion. The trackers are told only if the state is not
   * Launching, mirroring notifyLaunchedNodeHostTracker.
   */
  private def containerCompleted(reservedInResourceScheduler: Boolean): AMContainerState = {
    assert(List(AMContainerState.Launching, AMContainerState.Running, AMContainerState.Stopping).contains(state), s"$containerId $state")

    AMContainer.LOG.info(s"$name containerCompleted(): state = $state")

    containerLauncher.handle(new ContainerLauncherEventContainerCompleted(container, reservedInResourceScheduler))

    if (state != AMContainerState.Launching) {   // the trackers are notified only of launched containers
      appContext.dispatchToAmNodeTracker(new AMNodeTrackerEventContainerCompleted(container, physicalHost, reservedInResourceScheduler))
      if (!isLocalContainer) {
        assert(physicalHost != null, containerId)
        appContext.dispatchToAmHostTracker(new AMHostTrackerEventContainerCompleted(containerId, physicalHost))
      }
    }

    val newState = AMContainerState.Completed
    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.stateRuleToSeq(Launching -> List(AMContainerState.Completed)),
      AMContainer.stateTransition.stateRuleToSeq(AMContainerState.Running -> List(AMContainerState.Completed)),
      AMContainer.stateTransition.stateRuleToSeq(AMContainerState.Stopping -> List(AMContainerState.Completed))))
    newState
  }

  /**
   * In Running, a timeout asks the launcher to stop the container and moves to Stopping. In
   * Stopping it is ignored, and heartbeat registration is already gone there.
   */
  private def timeout(): AMContainerState = {
    assert(List(AMContainerState.Running, AMContainerState.Stopping).contains(state), s"$containerId $state")

    val newState =
      if (state == AMContainerState.Running) {
        assert(registeredToContainerHeartbeatHandler, containerId)
        containerLauncher.handle(new ContainerLauncherEventStopRequest(container, true))
        AMContainerState.Stopping
      }
      else {
        assert(!registeredToContainerHeartbeatHandler, containerId)
        state  // ignores timeout in Stopping
      }
    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.stateRuleToSeq(Running -> List(AMContainerState.Stopping)),
      AMContainer.stateTransition.noStateChange(AMContainerState.Stopping)))
    newState
  }

  /**
   * A stop from Launching or Running asks the launcher to stop the container and moves to
   * Stopping. Repeated requests while Stopping change nothing.
   */
  private def containerStopRequest(): AMContainerState = {
    assert(List(AMContainerState.Launching, AMContainerState.Running, AMContainerState.Stopping).contains(state), s"$containerId $state")
    val newState =
      if (state == AMContainerState.Launching || state == AMContainerState.Running) {
        AMContainer.LOG.warn(s"Sending StopRequest in containerStopRequest()")
        containerLauncher.handle(new ContainerLauncherEventStopRequest(container, true))
        AMContainerState.Stopping
      }
      else
        state
    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.stateRuleToSeq(AMContainerState.Launching -> List(AMContainerState.Stopping)),
      AMContainer.stateTransition.stateRuleToSeq(Running -> List(AMContainerState.Stopping)),
      AMContainer.stateTransition.noStateChange(AMContainerState.Stopping)))
    newState
  }

  /**
   * The notice goes to the communicator only in Launching or Running; in Stopping the container is
   * already unregistered. The state never changes.
   */
  private def notifyNoMoreTaskAttempts(): AMContainerState = {
    // we allow this method in Launching to make TaskCommunicator ready to stop even before containerLaunched() gets called
    assert(List(AMContainerState.Launching, AMContainerState.Running, AMContainerState.Stopping).contains(state), s"$containerId $state")

    if (state == AMContainerState.Launching) {
      taskCommunicator.notifyNoMoreTaskAttempts(containerId)
    }
    else if (state == AMContainerState.Running) {
      taskCommunicator.notifyNoMoreTaskAttempts(containerId)
    }

    val newState = state
    assert(AMContainer.stateTransition.transition(state, newState,
      AMContainer.stateTransition.noStateChange(state)))
    newState
  }

  /**
   * The completion is forwarded only while the container is still registered with the task
   * communicator, checked under registerLock.
   */
  def workerVertexDestComplete(vertexId: VertexID) = {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskCommunicator.workerVertexDestComplete(containerId, vertexId)
      }
    }
  }

  /**
   * Called only on the Launching-to-Running step. Together with
   * unregisterContainerHeartbeatHandler it keeps exactly one heartbeat registration per run.
   */
  private def registerToContainerHeartbeatHandler(): Unit = {
    assert(!registeredToContainerHeartbeatHandler, containerId)
    appContext.containerHeartbeatHandler.register(containerId)
    registeredToContainerHeartbeatHandler = true
  }

  private def unregisterContainerHeartbeatHandler() = {
    assert(registeredToContainerHeartbeatHandler, containerId)
    appContext.containerHeartbeatHandler.unregister(containerId)
    registeredToContainerHeartbeatHandler = false
  }

}

/**
 * Holds the logger and the transition checker that every instance shares for its state-change
 * asserts.
 */
private[container] object AMContainer {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[AMContainer].getSimpleName))
  val stateTransition: StateTransition[AMContainerState.Value] = new StateTransition[AMContainerState.Value]("AMContainer")
}
