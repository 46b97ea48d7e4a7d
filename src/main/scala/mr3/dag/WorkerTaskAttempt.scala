/*
 * Defines the worker-side task attempt: a trait with entry points for a first launch and for a
 * rerun, a factory that builds an attempt and starts its event handler, and an implementation that
 * turns lifecycle steps into events. Launch and reschedule both move a New attempt to StartWait
 * and return a request for the scheduler. The kill, input-read-error and finish hooks first check
 * the current state. They then forward task events, DAG counter updates and node tracker notices
 * through the owning vertex. The attempt index decides whether an attempt is a first run, and
 * hosts of earlier failed attempts narrow the rerun location hint.
 */
package mr3.dag

import mr3.AppContext
import mr3.api.TaskAttemptID
import mr3.api.dag.{TaskLocationHint, TaskLocationHintHostRack, TaskLocationHintTask}
import mr3.common.SyncHandling
import mr3.container.ContainerID
import mr3.dag.TaskAttempt.LOG
import mr3.dag.TaskAttemptState.TaskAttemptState
import mr3.master.AMNodeTrackerEventTaskAttemptCompleted
import mr3.scheduler._
import org.apache.tez.common.counters.DAGCounter

import scala.concurrent.duration.Duration

private[mr3] trait WorkerTaskAttempt extends TaskAttempt {
  override def task: WorkerTask

  /** for the first task attempt */
  def launchTaskAttempt(baseTaskLocationHint: TaskLocationHint): TaskAttemptLaunchRequest[TaskLocationHint]

  /** for a task attempt rerun after previous attempts */
  def rescheduleTaskAttempt(baseTaskLocationHint: TaskLocationHint, useHighPriority: Boolean): TaskAttemptRerunRequest[TaskLocationHint]

  def getTaskContainerId(vertexName: String, taskIndex: Int): Option[ContainerID]

  def isFirstRun: Boolean

  override def isDaemon: Boolean = false
}

private[dag] object WorkerTaskAttempt {
  /**
   * Builds the attempt ID from the task ID and index, mixes in SyncHandling for TaskAttemptEvent,
   * and calls startHandler before returning, so callers always receive an attempt whose handler is
   * already started.
   */
  def apply(taskAttemptIndex: Int, task: WorkerTask, appContext: AppContext, prevFailedHosts: Seq[String]): WorkerTaskAttempt = {
    val taskAttemptId = mr3.common.TaskAttemptID.newInstance(task.taskId, taskAttemptIndex)
    val taskAttempt = new WorkerTaskAttemptImpl(taskAttemptId, task, appContext, prevFailedHosts) with SyncHandling[TaskAttemptEvent]
    taskAttempt.startHandler()
    taskAttempt
  }
}

private[dag] abstract class WorkerTaskAttemptImpl(taskAttemptId: TaskAttemptID, override val task: WorkerTask,
                                             appContext: AppContext, prevFailedHosts: Seq[String])
  extends BaseTaskAttempt(taskAttemptId, appContext) with WorkerTaskAttempt {

  // The attempt ID must name the same vertex as the task it belongs to.
  assert(taskAttemptId.vertexId == task.vertex.vertexId)

  override def taskResource = task.vertex.taskResource

  private def vertex = task.vertex

  override protected def notifyLaunched() = {
    sendTaskEvent(WorkerTaskEventTaskAttemptLaunched(taskAttemptId))
    sendCounterUpdate(Map(DAGCounter.NUM_LAUNCHED_TASK_ATTEMPTS -> 1))
  }

  /**
   * Only StartWait, Running or Stopping are accepted. StartWait and Running move to Stopping, and
   * Stopping stays as it is, so a repeated kill request is harmless. The closing assertion
   * restates exactly these allowed transitions.
   */
  override protected def killRequest(cause: String): TaskAttemptState = {
    assert(List(TaskAttemptState.StartWait, TaskAttemptState.Running,
      TaskAttemptState.Stopping) contains curState, s"${taskAttemptId} ${curState}")
    LOG.info(s"Requesting to kill TaskAttempt ${taskAttemptId} in ${curState} for the cause: ${cause}")
    val newState: TaskAttemptState = curState match {
      case TaskAttemptState.StartWait =>
        // An attempt in StartWait may not have registered with the heartbeat handler yet, so it
        // unregisters only if registration happened.
        if (registeredToTaskHeartbeatHandler) {
          unregisterFromTaskHeartbeatHandler()
        }
        TaskAttemptState.Stopping
      case TaskAttemptState.Running =>
        TaskAttemptState.Stopping
      case TaskAttemptState.Stopping =>
        curState
    }
    assert(TaskAttempt.stateTransition.transition(curState, newState,
      TaskAttempt.stateTransition.stateRuleToSeq(TaskAttemptState.StartWait -> List(TaskAttemptState.Stopping)),
      TaskAttempt.stateTransition.stateRuleToSeq(TaskAttemptState.Running -> List(TaskAttemptState.Stopping)),
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.Stopping)))
    newState
  }

  /**
   * Checks that the outcome is consistent. Succeeded carries no diagnostic but does carry a
   * duration. Failed carries a (diagnostic, isFatal) pair. Both Succeeded and Failed need a
   * nodeId, which the event and the node tracker notice below read with get.
   */
  override protected def finished(finalState: TaskAttemptState, diagnosticIsFatal: Option[(String, Boolean)],
                                  finalDuration: Option[Duration]) {
    assert(List(TaskAttemptState.Succeeded, TaskAttemptState.Failed,
      TaskAttemptState.Killed) contains finalState, s"${taskAttemptId} ${finalState}")
    assert(finalState != TaskAttemptState.Succeeded || diagnosticIsFatal.isEmpty, s"${taskAttemptId} ${diagnosticIsFatal}")
    assert(finalState != TaskAttemptState.Failed || diagnosticIsFatal.nonEmpty, s"${taskAttemptId}")
    assert(!(finalState == TaskAttemptState.Succeeded || finalState == TaskAttemptState.Failed) || nodeId.isDefined,
      s"${taskAttemptId}")
    assert(finalState != TaskAttemptState.Succeeded || finalDuration.isDefined)

    finalState match {
      case TaskAttemptState.Succeeded =>
        sendTaskEvent(WorkerTaskEventTaskAttemptSucceeded(taskAttemptId, nodeId.get, finalDuration.get))
        sendCounterUpdate(Map(DAGCounter.NUM_SUCCEEDED_TASK_ATTEMPTS -> 1))
        // Only Succeeded and Failed report to the node tracker. Killed attempts leave the node's
        // record untouched.
        appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, isSuccess = true))
        LOG.info(s"CompletedTA ${taskAttemptId} success")
      case TaskAttemptState.Failed =>
        // The failure event carries hosts to drop from later hints along with the diagnostic text
        // and its fatal flag.
        sendTaskEvent(WorkerTaskEventTaskAttemptFailed(this, hintHostsToRemoveWhenFailedKilled,
          diagnosticIsFatal.get._1, diagnosticIsFatal.get._2))
        sendCounterUpdate(Map(DAGCounter.NUM_FAILED_TASK_ATTEMPTS -> 1))
        appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, isSuccess = false))
        LOG.info(s"CompletedTA ${taskAttemptId} failure")
      case TaskAttemptState.Killed =>
        sendTaskEvent(WorkerTaskEventTaskAttemptKilled(this, hintHostsToRemoveWhenFailedKilled,
          sendTaskSchedulerEventTaskAttemptFinishedIfKilled, killedByTaskCommunicator, killedWhileRunning))
        // The killed counter counts only attempts killed while running. An attempt killed before
        // launch or after completing is only logged.
        if (killedWhileRunning) {
          sendCounterUpdate(Map(DAGCounter.NUM_KILLED_TASK_ATTEMPTS -> 1))
          LOG.info(s"KilledTA ${taskAttemptId}")
        } else {
          LOG.info(s"KilledTA ${taskAttemptId} without launching or after completing")
        }
    }
  }

  /**
   * The attempt's own state does not change. Instead the vertex is asked to invalidate the output
   * named by input name, destination index and version.
   */
  override def inputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String): TaskAttemptState = {
    assert(List(TaskAttemptState.Running, TaskAttemptState.Stopping) contains curState, s"${taskAttemptId} ${curState}")
    LOG.warn(s"InputReadFailure: ${taskAttemptId}, ${inputName}, ${destInputIndex}, ${version}: ${diagnostics}")
    vertex.handle(VertexEventInvalidateTaskAttemptOutput(inputName, taskAttemptId, destInputIndex, version))
    val newState = curState
    assert(TaskAttempt.stateTransition.transition(curState, newState,
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.Running, TaskAttemptState.Stopping)))
    newState
  }

  /**
   * Task events go through the vertex's task event dispatcher, addressed to the owning task.
   */
  private def sendTaskEvent(taskEvent: WorkerTaskEvent) {
    vertex.taskEventDispatcher.dispatch(task, taskEvent)
  }

  /**
   * Each update is a delta, here always 1, applied by the DAG through DAGEventCounterUpdate.
   */
  private def sendCounterUpdate(updates: Map[DAGCounter, Long]) {
    vertex.dag.handle(DAGEventCounterUpdate(updates))
  }

  /**
   * The attempt's own events use the same dispatcher as task events, addressed to this attempt.
   */
  override def dispatch(event: TaskAttemptEvent) {
    vertex.taskEventDispatcher.dispatch(this, event)
  }

  override def dispatchToVertex(event: VertexEventDispatchUserCodeEvent) {
    vertex.handle(event)
  }

  //////////////////////////////////////////////////////////////////
  //
  // first task attempt
  //
  //////////////////////////////////////////////////////////////////

  override def launchTaskAttempt(baseTaskLocationHint: TaskLocationHint): TaskAttemptLaunchRequest[TaskLocationHint] = {
    // A first launch requires a fresh attempt with index 0 and no hosts from earlier failures.
    assert(List(TaskAttemptState.New) contains getState, s"${taskAttemptId} ${getState}")
    assert(taskAttemptId.id == 0, s"${taskAttemptId} ${taskAttemptId.id}")
    assert(prevFailedHosts.isEmpty, s"${taskAttemptId} ${prevFailedHosts}")

    setState(TaskAttemptState.StartWait)
    TaskAttemptLaunchRequest(this, baseTaskLocationHint)
  }

  //////////////////////////////////////////////////////////////////
  //
  // rerun, avoiding hosts of previously failed attempts
  //
  //////////////////////////////////////////////////////////////////

  override def rescheduleTaskAttempt(baseTaskLocationHint: TaskLocationHint, useHighPriority: Boolean): TaskAttemptRerunRequest[TaskLocationHint] = {
    assert(List(TaskAttemptState.New) contains getState, s"${taskAttemptId} ${getState}")

    // Example: hosts [h1, h2], no racks, anyHost false, failed [h1] gives hosts [h2] with anyHost
    // still false. If the failed hosts are [h1, h2], no hosts and no racks remain, so anyHost
    // becomes true and the attempt can still be placed. A task-based hint is replaced by an
    // unknown hint.
    val hint = {
      if (prevFailedHosts.isEmpty) {
        baseTaskLocationHint
      } else {
        baseTaskLocationHint match {
          case TaskLocationHintHostRack(hosts, racks, anyHost) =>
            val newHosts = hosts diff prevFailedHosts
            val newAnyHost = anyHost || (newHosts.isEmpty && racks.isEmpty)
            TaskLocationHintHostRack(newHosts, racks, newAnyHost)
          case _: TaskLocationHintTask =>
            TaskLocationHint.unknown
        }
      }
    }

    setState(TaskAttemptState.StartWait)
    TaskAttemptRerunRequest(this, hint, useHighPriority)
  }

  /**
   * Looks up the named vertex in the same DAG, then its task by index, and returns the container
   * of that task's successful attempt. The result is None when there is no successful attempt or
   * it has no assigned container.
   */
  override def getTaskContainerId(vertexName: String, taskIndex: Int): Option[ContainerID] = {
    val targetVertex = vertex.dag.getVertex(vertexName)
    val targetTask = targetVertex.getTask(taskIndex)
    val targetTaskAttempt = targetTask.getSuccessfulTaskAttempt
    targetTaskAttempt.flatMap(_.getAssignedContainerID)
  }

  /**
   * Matches the index 0 that launchTaskAttempt requires, so rescheduled attempts with a higher
   * index are never first runs.
   */
  override def isFirstRun: Boolean = taskAttemptId.id == 0
}
