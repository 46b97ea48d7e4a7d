/*
 * Builds and runs the task attempts for daemon tasks. The factory creates each attempt with
 * SyncHandling mixed in and starts its handler before returning it. A launch only moves a New
 * attempt to StartWait. Launch and close notices go to the owning task through its container
 * group's task event dispatcher. A finished Succeeded or Failed attempt is also reported to the AM
 * node tracker, and a Killed one may be reported to the task scheduler. A stop flag is set by one
 * caller and consumed once by a later one.
 */
package mr3.dag

import java.util.concurrent.atomic.AtomicBoolean

import mr3.AppContext
import mr3.api.TaskAttemptID
import mr3.common.SyncHandling
import mr3.common.Utils.MR3Resource
import mr3.dag.TaskAttempt.LOG
import mr3.dag.TaskAttemptState.TaskAttemptState
import mr3.master.AMNodeTrackerEventTaskAttemptCompleted
import mr3.scheduler.TaskSchedulerEventTaskAttemptFinished

import scala.concurrent.duration.Duration

private[mr3] trait DaemonTaskAttempt extends TaskAttempt {
  override def task: DaemonTask
  def launchTaskAttempt(): Unit
  override def isDaemon: Boolean = true
  def setStopRequest(): Unit
  def getClearStopRequested(): Boolean
}

private[dag] object DaemonTaskAttempt {
  def apply(task: DaemonTask, taskAttemptIndex: Int, appContext: AppContext): DaemonTaskAttempt = {
    val taskAttemptId = mr3.common.TaskAttemptID.newInstance(task.taskId, taskAttemptIndex)
    // The handler is started here so the returned attempt can already take events.
    val taskAttempt = new DaemonTaskAttemptImpl(taskAttemptId, task, appContext) with SyncHandling[TaskAttemptEvent]
    taskAttempt.startHandler()
    taskAttempt
  }
}

private[dag] abstract class DaemonTaskAttemptImpl(taskAttemptId: TaskAttemptID,
                                         override val task: DaemonTask,
                                         appContext: AppContext) extends BaseTaskAttempt(taskAttemptId, appContext) with DaemonTaskAttempt {

  override def taskResource: MR3Resource = task.taskResource

  private[this] val stopRequested: AtomicBoolean = new AtomicBoolean(false)

  override protected def notifyLaunched(): Unit = {
    LOG.info(s"Launched DaemonTaskAttempt: $taskAttemptId")
    val taskEvent = DaemonTaskEventTaskAttemptLaunched(this)
    task.containerGroup.taskEventDispatcher.dispatch(task, taskEvent)
  }

  override protected def killRequest(cause: String): TaskAttemptState = {
    assert(false)
    curState
  }

  override protected def finished(finalState: TaskAttemptState,
                                  diagnosticIsFatal: Option[(String, Boolean)],
                                  finalDuration: Option[Duration]): Unit = {
    // Only the three terminal states are accepted; any other state fails the assertion, whose
    // message carries the attempt id and state.
    assert(List(TaskAttemptState.Succeeded, TaskAttemptState.Failed, TaskAttemptState.Killed).contains(finalState), s"$taskAttemptId $finalState")

    finalState match {
      case TaskAttemptState.Succeeded | TaskAttemptState.Failed =>
        // A succeeded or failed attempt must have a node, so nodeId.get is reached only after this
        // check holds.
        assert(nodeId.isDefined, s"$taskAttemptId")
        appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, true))
        closeTask()
        LOG.info(s"CompletedTA $taskAttemptId")
      case TaskAttemptState.Killed =>
        closeTask()
        // The scheduler is told only when this flag from the base class is set, and the event
        // carries killedWhileRunning. The task is closed first either way.
        if (sendTaskSchedulerEventTaskAttemptFinishedIfKilled) {
          LOG.info(s"Sending TaskSchedulerEventTaskAttemptFinished because failed/killed: $this")
          task.taskScheduler.handle(TaskSchedulerEventTaskAttemptFinished(this, killedWhileRunning))
        }
        LOG.info(s"KilledTA $taskAttemptId")
    }
  }

  //////////////////////////////////////////////////////////////////////

  override def inputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String): TaskAttemptState = {
    assert(false)
    assert(List(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState))
    curState
  }

  //////////////////////////////////////////////////////////////////////

  override def dispatch(event: TaskAttemptEvent): Unit = {
    task.containerGroup.taskEventDispatcher.dispatch(this, event)
  }

  override def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit = {
    task.daemonVertexProxy.dispatchToVertex(event)
  }

  //////////////////////////////////////////////////////////////////////
  // the following messages are for manipulating this task attempt

  override def launchTaskAttempt(): Unit = {
    // Only an attempt still in New can be launched; a second launch fails this assertion.
    assert(List(TaskAttemptState.New).contains(getState), s"$taskAttemptId $getState")
    setState(TaskAttemptState.StartWait)
  }

  //////////////////////////////////////////////////////////////////////
  // private methods

  private def closeTask(): Unit = {
    LOG.info(s"Closing DaemonTaskAttempt: $taskAttemptId")
    val taskEvent = DaemonTaskEventTaskAttemptCompletedKilled(taskAttemptId)
    task.containerGroup.taskEventDispatcher.dispatch(task, taskEvent)
  }

  override def setStopRequest(): Unit = {
    stopRequested.set(true)
  }

  override def getClearStopRequested(): Boolean = {
    // This returns true only for the first call after setStopRequest, which also clears the flag.
    // A later call returns false until the flag is set again, so each request is consumed by
    // exactly one caller.
    stopRequested.compareAndSet(true, false)
  }
}
