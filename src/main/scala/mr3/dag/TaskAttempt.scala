/*
 * Runs one attempt of a task as an event-driven state machine. handle() snapshots the current
 * state, passes the event to a transition method that returns the next state, stores that state,
 * and then acts only if the state changed. On a change it unregisters from the heartbeat handler
 * when leaving Running, asks the task scheduler to kill the attempt on entering Stopping, and on a
 * terminal state calls finished() and sends a history event. handleLock guards the state and
 * container fields, and progressLock guards the counters and statistics from status updates.
 * Subclasses supply launch notification, kill requests, input read errors, finish handling and
 * dispatch.
 */
package mr3.dag

import mr3.api.TaskAttemptID
import mr3.api.common.{EventHandler, Logger}
import mr3.container.{Container, ContainerID}
import mr3.history.TaskAttemptStateEvent
import mr3.AppContext
import mr3.common.{StateTransition, Utils}
import mr3.scheduler.TaskSchedulerEventTaskAttemptKillRequest
import mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerEventTaskFailed, TaskRunnerEventTaskStatusUpdate, TaskRunnerEventTaskSucceeded, TaskRunnerMessage}
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration

private[mr3] trait TaskAttempt extends EventHandler[TaskAttemptEvent] {
  def taskAttemptId: TaskAttemptID

  def task: Task

  def taskResource: Utils.MR3Resource

  def startTime: Long

  def isStartWait: Boolean

  def isStartWaitOrRunning: Boolean

  def getAssignedContainerID: Option[ContainerID]

  def getCounters: Option[TezCounters]

  def getStatistics: Option[TaskStatistics]

  def terminate(): Unit

  def dispatch(event: TaskAttemptEvent): Unit

  def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit

  def isDaemon: Boolean
}

/**
 * Holds the logger and the StateTransition shared by every attempt; the transition checker is used
 * only inside assert calls.
 */
private[dag] object TaskAttempt {

  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[TaskAttempt].getSimpleName))

  val stateTransition: StateTransition[TaskAttemptState.Value] = new StateTransition("TaskAttempt")
}

private[mr3] object TaskAttemptState extends Enumeration {
  type TaskAttemptState = Value

  /**
   * New is the initial value of both state and curState; none of the transition methods shown here
   * accept New, because each asserts a set of states that excludes it.
   */
  val New, StartWait, Running: TaskAttemptState = Value
  val Succeeded, Failed, Stopping, Killed: TaskAttemptState = Value

  /**
   * Only Running and the three terminal states are mapped; passing New, StartWait or Stopping
   * throws a MatchError.
   */
  def toHistoryEventType(state: TaskAttemptState): String = state match {
    case TaskAttemptState.Running => "TASK_ATTEMPT_STARTED"
    case TaskAttemptState.Succeeded | TaskAttemptState.Failed | TaskAttemptState.Killed => "TASK_ATTEMPT_FINISHED"
  }
}

private[dag] abstract class BaseTaskAttempt(
  val taskAttemptId: TaskAttemptID,
  appContext: AppContext
) extends TaskAttempt {

  import TaskAttempt._

  def name: String = String.valueOf(taskAttemptId)

  def task: Task

  def taskResource: Utils.MR3Resource

  /**
   * Taken once, when the object is built, and sent as the start time in every terminal history
   * event.
   */
  val startTime: Long = System.currentTimeMillis()

  /**
   * Guards state and containerId, so isStartWait, getAssignedContainerID and the other readers on
   * other threads see values written by handle().
   */
  private[this] val handleLock = new Object()

  /**
   * A separate lock for counters and taskStatistics, so that reading progress never waits on
   * handleLock.
   */
  private[this] val progressLock = new Object()

  // always accessed from handle()
  protected[this] var registeredToTaskHeartbeatHandler: Boolean = false
  /**
   * Set only by taskAttemptKilledByTaskCommunicator: true when the kill arrives in StartWait or
   * Running, false when it arrives in Stopping.
   */
  protected var sendTaskSchedulerEventTaskAttemptFinishedIfKilled: Boolean = false
  protected var killedByTaskCommunicator: Boolean = false
  protected var killedWhileRunning: Boolean = false

  protected var nodeId: Option[NodeId] = None
  private[this] var logicalHost: Option[String] = None
  /**
   * setContainer assigns nodeId and logicalHost together, so logicalHost.get is defined whenever
   * nodeId is; before a container is known the result is Nil.
   */
  protected def hintHostsToRemoveWhenFailedKilled: Seq[String] = if (nodeId.isDefined) Container.hintHosts(nodeId.get, logicalHost.get) else Nil

  /**
   * Set when a timeout arrives in StartWait and passed in the kill request that handle() sends to
   * the scheduler on entering Stopping.
   */
  private[this] var timeoutWithoutLaunch: Boolean = false

  // state is updated from handle() and read from outside
  private[this] var state: TaskAttemptState.TaskAttemptState = TaskAttemptState.New

  private[this] var containerId: Option[ContainerID] = None

  private def taskScheduler = task.taskScheduler

  // updated from handle() (TaskAttemptEventStatusUpdate)
  // read from outside
  private[this] var counters: Option[TezCounters] = None
  private[this] var taskStatistics: Option[TaskStatistics] = None

  def isStartWait: Boolean = handleLock.synchronized {
    state == TaskAttemptState.StartWait
  }

  def isStartWaitOrRunning: Boolean = handleLock.synchronized {
    state == TaskAttemptState.StartWait || state == TaskAttemptState.Running
  }

  /**
   * @return containerId assigned to this TaskAttempt.
   */
  def getAssignedContainerID: Option[ContainerID] = handleLock.synchronized { containerId }

  /**
   * @return counters reported from the remote part.
   */
  def getCounters: Option[TezCounters] = progressLock.synchronized { counters }

  def getStatistics: Option[TaskStatistics] = progressLock.synchronized { taskStatistics }

  /**
   * Relies on stopHandler() from EventHandler; no state transition or history event is produced
   * here.
   */
  def terminate(): Unit = {
    stopHandler()
  }

  def dispatch(event: TaskAttemptEvent): Unit

  def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit

  protected def getState: TaskAttemptState.TaskAttemptState = handleLock.synchronized {
      state
  }

  /**
   * Returns its argument so that a match arm in handle() can end with setState(st) and still yield
   * the new state.
   */
  protected def setState(newState: TaskAttemptState.TaskAttemptState): TaskAttemptState.TaskAttemptState = handleLock.synchronized {
    state = newState
    newState
  }

  /**
   * The first container wins: a second call with the same id is a no-op, and a call with a
   * different id fails the assert.
   */
  private def setContainer(remoteContainer: Container): Unit = handleLock.synchronized {
    // caller should guarantee this
    assert(containerId.isEmpty || containerId.get == remoteContainer.getId, s"$taskAttemptId ${containerId.get} ${remoteContainer.getId}")

    if (containerId.isEmpty) {
      // replace only if previous value is None
      containerId = Some(remoteContainer.getId)
      nodeId = Some(remoteContainer.getNodeId)
      logicalHost = Some(remoteContainer.getLogicalHost)
    }
  }

  /* state machine methods */

  // called only from BaseTaskAttempt.handle()
  protected var curState: TaskAttemptState.TaskAttemptState = TaskAttemptState.New

  /**
   * Succeeded, Failed and Killed absorb events: once the attempt is in one of them, any later
   * event is dropped without a transition, side effect or log.
   */
  override def handle(event: TaskAttemptEvent): Unit = {
    curState = getState

    if (!(curState == TaskAttemptState.Succeeded || curState == TaskAttemptState.Failed || curState == TaskAttemptState.Killed)) {
      var diagnosticIsFatal: Option[(String, Boolean)] = None
      var finalDuration: Option[Duration] = None

      // Each arm stores the new state before returning it; in the launched arm this happens before
      // notifyLaunched(), so that callback already sees Running through getState.
      val newState = event match {
        case ev: TaskAttemptEventTALaunched =>
          val st = taskAttemptLaunched(ev.remoteContainer)
          setState(st)
          notifyLaunched()
          st
        case ev: TaskAttemptEventTACompleted =>
          val (st, diagnosticIsFatalInFinalMsg) = taskAttemptCompleted(ev.finalMsg)
          diagnosticIsFatal = diagnosticIsFatalInFinalMsg
          finalDuration = Some(ev.duration)
          setState(st)
        case TaskAttemptEventTAKilledByTaskScheduler =>
          val st = taskAttemptKilledByTaskScheduler()
          setState(st)
        case ev: TaskAttemptEventTAKilledByTaskCommunicator =>
          val killedWhileRunningInContainerWorker: Boolean = ev.killedWhileRunningInContainerWorker
          val st = taskAttemptKilledByTaskCommunicator(killedWhileRunningInContainerWorker)
          killedByTaskCommunicator = true
          killedWhileRunning = killedWhileRunningInContainerWorker
          setState(st)
        case ev: TaskAttemptEventStatusUpdate =>
          val st = statusUpdate(ev.statusUpdateMsg)
          setState(st)
        case ev: TaskAttemptEventKillRequest =>
          val st = killRequest(ev.cause)
          setState(st)
        case TaskAttemptEventTimeout =>
          val st = timeout()
          setState(st)
        case ev: TaskAttemptEventInputReadError =>
          val st = inputReadError(ev.inputName, ev.destInputIndex, ev.version, ev.diagnostics)
          setState(st)
        case TaskAttemptEventRegisterToHeartbeatHandler =>
          val st = registerToTaskHeartbeatHandler()
          setState(st)
      }

      // Side effects run only on a real change; for example, a timeout in Stopping returns
      // Stopping, so no second kill request is sent to the scheduler.
      if (curState != newState) {
        // Leaving Running is the single place where heartbeat registration ends for the Running
        // paths, so the kill and completion methods do not unregister a Running attempt
        // themselves.
        if (curState == TaskAttemptState.Running) {
          unregisterFromTaskHeartbeatHandler()
        }

        newState match {
          case TaskAttemptState.Running => {
            // do nothing
          }

          // Passes timeoutWithoutLaunch so the scheduler can tell a timeout in StartWait from one
          // in Running.
          case TaskAttemptState.Stopping => {
            taskScheduler.handle(TaskSchedulerEventTaskAttemptKillRequest(this, timeoutWithoutLaunch))
          }

          // finished() runs before the history event is sent; the event carries the counters last
          // stored by statusUpdate and the node and container, or None if no launch was seen.
          case TaskAttemptState.Succeeded | TaskAttemptState.Failed | TaskAttemptState.Killed => {
            finished(newState, diagnosticIsFatal, finalDuration)

            appContext.sendTaskHistoryEvent(
              new TaskAttemptStateEvent(
                taskAttemptId,
                newState,
                System.currentTimeMillis(),
                Some(startTime),
                newState == TaskAttemptState.Succeeded,
                nodeId,
                containerId,
                getCounters
              )
            )
          }
        }
        LOG.debug(s"$name transitions from $curState to $newState")
      }
    }
  }

  protected def notifyLaunched(): Unit

  protected def killRequest(cause: String): TaskAttemptState.TaskAttemptState

  protected def finished(finalState: TaskAttemptState.TaskAttemptState,
                         diagnosticIsFatal: Option[(String, Boolean)],
                         finalDuration: Option[Duration]): Unit

  // LAUNCHED
  protected def taskAttemptLaunched(remoteContainer: Container): TaskAttemptState.TaskAttemptState = {
    // A launch is valid only after the attempt has started waiting; in Stopping the container is
    // still recorded so nodeId and containerId are available later.
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    val newState = curState match {
      case TaskAttemptState.StartWait =>
        setContainer(remoteContainer)
        // registerToTaskHeartbeatHandler must have run in StartWait before the launch arrives.
        assert(registeredToTaskHeartbeatHandler, taskAttemptId)
        TaskAttemptState.Running

      case TaskAttemptState.Stopping =>
        setContainer(remoteContainer)
        LOG.warn(s"$name: ignore TaskAttemptEventTALaunched in TaskAttemptState.Stopping")
        curState
    }

    // for checking only
    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(TaskAttemptState.StartWait -> Seq(TaskAttemptState.Running)),
      stateTransition.noStateChange(TaskAttemptState.Stopping)))

    newState
  }

  // KILLED
  protected def taskAttemptKilledByTaskScheduler(): TaskAttemptState.TaskAttemptState = {
    // From StartWait the attempt must not be registered yet; from Running, handle() unregisters it
    // because the state leaves Running.
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    val newState = curState match {
      case TaskAttemptState.StartWait =>
        assert(!registeredToTaskHeartbeatHandler, taskAttemptId)
        TaskAttemptState.Killed

      // handle() calls unregisterFromTaskHeartbeatHandler()
      case TaskAttemptState.Running =>
        TaskAttemptState.Killed

      case TaskAttemptState.Stopping =>
        TaskAttemptState.Killed
    }

    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(TaskAttemptState.StartWait -> Seq(TaskAttemptState.Killed)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Running -> Seq(TaskAttemptState.Killed)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed))))

    newState
  }

  // SUCCEEDED or FAILED
  protected def taskAttemptCompleted(finalMsg: TaskRunnerMessage[TaskRunnerEventTaskCompleted]): (TaskAttemptState.TaskAttemptState, Option[(String, Boolean)]) = {
    // A completion in Stopping means the attempt had already been asked to stop, so it ends as
    // Killed whatever the runner reported, and no diagnostic is kept.
    assert(Seq(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    val (newState, diagnosticIsFatal) = curState match {
      case TaskAttemptState.Running =>
        finalMsg.event match {
          case TaskRunnerEventTaskSucceeded =>
            (TaskAttemptState.Succeeded, None)
          // The diagnostic and its fatal flag travel back to handle() and on to finished().
          case ev: TaskRunnerEventTaskFailed =>
            (TaskAttemptState.Failed, Some((ev.diagnostic, ev.isFatal)))
        }

      case TaskAttemptState.Stopping =>
        (TaskAttemptState.Killed, None)
    }

    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(TaskAttemptState.Running -> Seq(TaskAttemptState.Succeeded, TaskAttemptState.Failed)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed))))

    (newState, diagnosticIsFatal)
  }

  // KILLED
  // note that we conditionally call unregisterFromTaskHeartbeatHandler()
  protected def taskAttemptKilledByTaskCommunicator(killedWhileRunningInContainerWorker: Boolean): TaskAttemptState.TaskAttemptState = {
    // Kills from the communicator may arrive before registration, so in StartWait the attempt
    // unregisters only if it had registered, and leaving StartWait is not covered by handle().
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    val newState = curState match {
      case TaskAttemptState.StartWait =>
        // An attempt still in StartWait cannot have been running in a container worker.
        assert(!killedWhileRunningInContainerWorker, taskAttemptId)
        if (registeredToTaskHeartbeatHandler) {
          unregisterFromTaskHeartbeatHandler()
        }
        sendTaskSchedulerEventTaskAttemptFinishedIfKilled = true
        TaskAttemptState.Killed

      case TaskAttemptState.Running =>
        sendTaskSchedulerEventTaskAttemptFinishedIfKilled = true
        TaskAttemptState.Killed

      case TaskAttemptState.Stopping =>
        sendTaskSchedulerEventTaskAttemptFinishedIfKilled = false
        TaskAttemptState.Killed
    }

    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(TaskAttemptState.StartWait -> Seq(TaskAttemptState.Killed)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Running -> Seq(TaskAttemptState.Killed)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed))))

    newState
  }

  // RUNNING
  protected def statusUpdate(statusUpdateMsg: TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]): TaskAttemptState.TaskAttemptState = {
    // Counters and statistics are overwritten only while Running, so each update replaces the
    // last; updates that arrive in Stopping are dropped.
    assert(Seq(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    curState match {
      case TaskAttemptState.Running =>
        progressLock.synchronized {
          counters = Some(statusUpdateMsg.event.counters)
          taskStatistics = Some(statusUpdateMsg.event.taskStatistics)
        }

      case TaskAttemptState.Stopping =>
        // do nothing
    }
    val newState = curState

    // for checking only
    assert(stateTransition.transition(curState, newState,
      stateTransition.noStateChange(TaskAttemptState.Running, TaskAttemptState.Stopping)))

    newState
  }

  // STOPPING
  protected def timeout(): TaskAttemptState.TaskAttemptState = {
    // Any non-terminal, non-New state moves to Stopping; a repeated timeout in Stopping leaves the
    // state unchanged.
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    LOG.warn(s"$name: timeout received")

    val newState = curState match {
      case TaskAttemptState.StartWait =>
        timeoutWithoutLaunch = true
        // handle() unregisters only when leaving Running, so a StartWait attempt must unregister
        // here.
        unregisterFromTaskHeartbeatHandler()
        TaskAttemptState.Stopping

      case TaskAttemptState.Running =>
        TaskAttemptState.Stopping

      case TaskAttemptState.Stopping =>
        curState
    }

    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(TaskAttemptState.StartWait -> Seq(TaskAttemptState.Stopping)),
      stateTransition.stateRuleToSeq(TaskAttemptState.Running -> Seq(TaskAttemptState.Stopping)),
      stateTransition.noStateChange(TaskAttemptState.Stopping)))

    newState
  }

  protected def inputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String): TaskAttemptState.TaskAttemptState

  /**
   * Registration happens only in StartWait and at most once, as the assert on the flag enforces;
   * in Stopping the event is ignored.
   */
  private def registerToTaskHeartbeatHandler(): TaskAttemptState.TaskAttemptState = {
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    val newState = curState match {
      case TaskAttemptState.StartWait =>
        assert(!registeredToTaskHeartbeatHandler, taskAttemptId)
        LOG.debug(s"$name: Registering to HeartbeatHandler")
        appContext.taskHeartbeatHandler.register(taskAttemptId)
        registeredToTaskHeartbeatHandler = true
        TaskAttemptState.StartWait

      case TaskAttemptState.Stopping =>
        assert(!registeredToTaskHeartbeatHandler, taskAttemptId)
        TaskAttemptState.Stopping
    }

    assert(stateTransition.transition(curState, newState,
      stateTransition.noStateChange(TaskAttemptState.StartWait, TaskAttemptState.Stopping)))

    newState
  }

  /**
   * Every caller must know the attempt is registered, because the assert fails otherwise.
   */
  protected def unregisterFromTaskHeartbeatHandler(): Unit = {
    assert(registeredToTaskHeartbeatHandler, taskAttemptId)
    LOG.debug(s"$name: Unregistering from HeartbeatHandler")
    appContext.taskHeartbeatHandler.unregister(taskAttemptId)
    registeredToTaskHeartbeatHandler = false
  }

  private[this] val prime = 11239
  /**
   * Computed once, from the attempt id only, with wrapping Int arithmetic; an id whose hashCode is
   * 1 gives 11239 + 11239 * 1 = 22478.
   */
  override val hashCode: Int = prime + prime * taskAttemptId.hashCode

  override def toString(): String = String.valueOf(taskAttemptId)
}
