/*
 * Tracks one task of a worker vertex through the states New, Running, Stopping, Succeeded, Failed
 * and Killed, and keeps the task attempts that run it. The factory builds the task and starts its
 * event handler. tryLaunchTask moves it from New to Running and returns the launch request for
 * attempt 0. After that, attempt outcomes and requests from the vertex arrive through handle,
 * which calls a helper that updates the attempt counters, may ask the task scheduler for a new
 * attempt, and returns the next state; handle then checks invariants and tells the vertex about
 * terminal states. handleLock guards state and attempt bookkeeping, while messageLock guards the
 * two message buffers that the register methods fill and getMessages reads by index.
 */
package mr3.dag

import mr3.AppContext
import mr3.MR3Runtime
import mr3.api.common.{AMDestMetaData, EventHandler, LogicalOutputDestLogicalInputMetaData, LogicalOutputMetaData, RootInputMetaData, ToProcessorMetaData}
import mr3.api.dag.TaskLocationHint
import mr3.api.worker.TaskSpec
import mr3.api.{EventFromVertexManagerToLogicalInput, EventToProcessor, RuntimeEnv, TaskID, UserCodeEvent, VertexID}
import mr3.api.RuntimeEnv.RouteEvent
import mr3.common.{Message, SyncHandling}
import mr3.history.TaskStateEvent
import mr3.scheduler.{TaskAttemptLaunchRequest, TaskAttemptRerunRequest, TaskSchedulerEventTaskAttemptFinished, TaskSchedulerEventTaskAttemptRerunRequest}
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.tez.common.counters.TezCounters

import scala.collection.mutable.{ArrayBuffer, Map}
import scala.concurrent.duration.Duration

/**
 * Contract the DAG code uses to drive a worker task: launch it once, feed it routed events for its
 * inputs and processor, decide which attempt may commit, and invalidate source outputs that were
 * routed to it.
 */
private[mr3] trait WorkerTask extends Task with EventHandler[WorkerTaskEvent] {

  def vertex: WorkerVertex

  /**
   * Returns Some only for the call that finds the task in New; any other call logs a warning and
   * returns None.
   */
  def tryLaunchTask(taskSpec: (TaskSpec, RuntimeEnv.TaskSpec), taskLocationHint: TaskLocationHint): Option[TaskAttemptLaunchRequest[TaskLocationHint]]

  def registerEventFromVertexManagerToLogicalInput(messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]): Unit

  def registerEventToLogicalInput(message: (RouteEvent, LogicalOutputDestLogicalInputMetaData)): Unit

  def registerRangeEventToLogicalInput(messages: Iterable[(RouteEvent, LogicalOutputMetaData)]): Unit

  def canCommit(taskAttemptId: mr3.api.TaskAttemptID): Boolean

  def getSuccessfulTaskAttempt: Option[WorkerTaskAttempt]

  def canKill: Boolean

  /**
   * Invalidate output produced from a TaskAttempt of a source Task for 'version'.
   *
   * @param inputName      logical input name (not vertex name) for this edge
   * @param srcTaskIndex   index of the source task
   * @param version        version of the TaskAttempt whose output is invalidated
   */
  @throws[Exception]
  def invalidateTaskAttemptOutput(edge: Edge, inputName: String, srcTaskIndex: Int, version: Int): Unit
}

/**
 * Factory for worker tasks; each task's ID is built from the vertex ID and the task's index within
 * that vertex.
 */
private[dag] object WorkerTask {
  def apply(vertexId: VertexID,
            taskIndex: Int,
            appContext: AppContext,
            vertex: WorkerVertex): WorkerTask = {
    // The SyncHandling mix-in provides the startHandler/stopHandler pair used here and in
    // terminate(), and the handler is started before the task is returned to the caller.
    val task = new WorkerTaskImpl(mr3.common.TaskID.newInstance(vertexId, taskIndex), appContext, vertex) with SyncHandling[WorkerTaskEvent]
    task.startHandler()
    task
  }
}

/**
 * Abstract only because the event-handling mix-in is supplied at construction. The fields below
 * hold what one handle call reads and updates.
 */
private[dag] abstract class WorkerTaskImpl(
       override val taskId: TaskID,
       appContext: AppContext,
       override val vertex: WorkerVertex) extends WorkerTask {

  import Task.stateTransition._
  import TaskState._

  /**
   * Guards state and all attempt bookkeeping, because getters such as getCounters and canCommit
   * can run on other threads while handle is working.
   */
  private[this] val handleLock = new Object

  /**
   * The succeeded and failed counts feed numValidTaskAttempts and the retry limit. Attempts killed
   * while running are only counted for the final report.
   */
  private[this] var numSucceededAttempts: Int = 0
  private[this] var numFailedAttempts: Int = 0
  private[this] var numKilledWhileRunningAttempts: Int = 0
  /**
   * Saved by finished() so that, if the task later leaves Succeeded, the vertex can be told to
   * undo exactly the report it was given.
   */
  private[this] var lastTaskFinalReport: Option[TaskFinalReport] = None

  /**
   * Hosts where earlier attempts failed or were killed while running, newest first; each new
   * WorkerTaskAttempt gets the list as it stands when the attempt is created.
   */
  private[this] var prevFailedHosts: Seq[String] = Seq.empty

  // diagnostic information
  private[this] var diagnostic: Seq[String] = Seq.empty
  /**
   * Attempt ids for which a rerun request has already been accepted, so a repeated request with
   * the same id is ignored.
   */
  private[this] var taskAttemptIdIdsRerun: Seq[Int] = Seq.empty

  private[this] var state: TaskState = TaskState.New
  /**
   * Set when the task moves to Running and sent as the start time in the history event written
   * when the task finishes.
   */
  private[this] var startTime: Long = _

  /**
   * Both stay null until tryLaunchTask; launching or rescheduling an attempt asserts that they are
   * set.
   */
  private[this] var baseTaskSpec: (TaskSpec, RuntimeEnv.TaskSpec) = _     // set when WorkerTask is launched
  private[this] var baseTaskLocationHint: TaskLocationHint = _

  /**
   * Attempts created and not yet reported as completed or killed; handle asserts that this equals
   * the number of active views after every event.
   */
  private[this] var numActiveAttempts: Int = 0

  /**
   * One view per attempt ever created, keyed by attempt ID; in this class entries are only added,
   * so the map's size is the next attempt index.
   */
  private[this] val taskAttemptViews = Map.empty[mr3.api.TaskAttemptID, TaskAttemptView]
  private[this] var lastSuccessfulTaskAttemptId: Option[mr3.api.TaskAttemptID] = None
  private[this] var lastSuccessfulTaskAttemptNodeId: Option[NodeId] = None
  /**
   * The attempt that won canCommit, if any. It is cleared when that attempt fails or is killed, or
   * before a rerun.
   */
  private[this] var commitTaskAttemptId: Option[mr3.api.TaskAttemptID] = None
  /**
   * Fallback source for counters and statistics when no attempt has succeeded or won the commit.
   */
  private[this] var lastCreatedTaskAttemptId: Option[mr3.api.TaskAttemptID] = None

  def name = "[" + vertex.seedName + "]" + taskId

  def containerContext: ContainerContext = vertex.defaultContainerContext

  def allLocalResourceMetaDatas = vertex.dag.localResourceMetaDatas

  def containerGroupId = vertex.containerGroup.id

  def taskScheduler = vertex.containerGroup.taskScheduler

  override def toString = taskId.toString

  /**
   * Attempts that count against maxFailedTaskAttempts: killed attempts are left out so they use no
   * retry budget. For example, 1 active, 0 succeeded and 2 failed give 3; with a limit of 4, one
   * more attempt may be created.
   */
  private def numValidTaskAttempts(numActiveTaskAttempts: Int) =
    numActiveTaskAttempts + numSucceededAttempts + numFailedAttempts

  private def numAttemptsState =
    "succeeded/failed/killed = " + numSucceededAttempts + "/" + numFailedAttempts + "/" + numKilledWhileRunningAttempts

  /**
   * Separate from handleLock so routing events into the buffers never waits on the state machine.
   * The buffers are vars because clearMessagesIfNoLongerNeeded swaps in new ones.
   */
  private[this] val messageLock = new Object
  private[this] var protoMessagesToSend = new ArrayBuffer[(RouteEvent, LogicalOutputDestLogicalInputMetaData)]
  private[this] var eventMessagesToSend = new ArrayBuffer[Message[UserCodeEvent, AMDestMetaData]]

  // fromXXX indicates a source-inclusive index, and the returned indexes are source-exclusive
  def getMessages(fromProtoId: Int, fromEventId: Int, maxEventsToGet: Int)
    : (Iterable[(RouteEvent, LogicalOutputDestLogicalInputMetaData)], Int, Iterable[Message[UserCodeEvent, AMDestMetaData]], Int) =
    messageLock.synchronized {
      // maxEventsToGet limits each buffer separately, so up to twice that many messages can come
      // back. Example: with 5 proto messages, fromProtoId 3 and a max of 10, slice(3, 13) yields 2
      // messages and the next index returned is 5; a start index at or past the end yields nothing
      // and returns the same index.
      val protoMsgs = protoMessagesToSend.slice(fromProtoId, fromProtoId + maxEventsToGet)
      val eventMsgs = eventMessagesToSend.slice(fromEventId, fromEventId + maxEventsToGet)
      (protoMsgs, fromProtoId + protoMsgs.size, eventMsgs, fromEventId + eventMsgs.size)
    }

  /**
   * Only valid after tryLaunchTask has stored the spec. Every attempt shares the same payload
   * buffer, hence the rewind on each call.
   */
  override def getTaskSpec: (TaskSpec, RuntimeEnv.TaskSpec) = handleLock.synchronized {
    // rewind the payload so that it can be read again from the start
    baseTaskSpec._1.payload.foreach(_.rewind())
    baseTaskSpec
  }

  def getTaskAttempt(taskAttemptId: mr3.api.TaskAttemptID): Option[WorkerTaskAttempt] = handleLock.synchronized {
    taskAttemptViews.get(taskAttemptId).map(_.taskAttempt)
  }

  def getCounters: Option[TezCounters] = handleLock.synchronized {
    // Prefers the successful attempt, then the committing one, then the last created one. If the
    // successful attempt has no counters, the flatMap gives None and the lookup falls through to
    // the last created attempt, not to the committing one.
    lastSuccessfulTaskAttemptId.orElse(commitTaskAttemptId).flatMap { taId =>
      taskAttemptViews(taId).taskAttempt.getCounters
    }.orElse {
      lastCreatedTaskAttemptId.flatMap { taId =>
        taskAttemptViews(taId).taskAttempt.getCounters
      }
    }
  }

  def getStatistics: Option[TaskStatistics] = handleLock.synchronized {
    // Same order of lookup as getCounters, applied to statistics.
    lastSuccessfulTaskAttemptId.orElse(commitTaskAttemptId).flatMap { taId =>
      taskAttemptViews(taId).taskAttempt.getStatistics
    }.orElse {
      lastCreatedTaskAttemptId.flatMap { taId =>
        taskAttemptViews(taId).taskAttempt.getStatistics
      }
    }
  }

  override def terminate(): Unit = {
    handleLock.synchronized {
      // Attempts are terminated under handleLock; stopping the handler happens after the lock is
      // released.
      taskAttemptViews.values.foreach(_.taskAttempt.terminate())
    }
    stopHandler()
  }

  def tryLaunchTask(taskSpec: (TaskSpec, RuntimeEnv.TaskSpec), taskLocationHint: TaskLocationHint): Option[TaskAttemptLaunchRequest[TaskLocationHint]] = handleLock.synchronized {
    if (state == TaskState.New) {
      baseTaskSpec = taskSpec
      baseTaskLocationHint = taskLocationHint

      // Creates attempt 0 and builds its launch request. The request goes back to the caller and
      // is not sent to the task scheduler here.
      val taskAttemptLaunchRequest = launchTaskAttempt()
      state = TaskState.Running               // move to RUNNING
      startTime = System.currentTimeMillis()  // set startTime after acquiring handleLock
      val request = Some(taskAttemptLaunchRequest)
      request
    } else {
      Task.LOG.warn("WorkerTask.tryLaunchTask() ignored: " + taskId)
      None
    }
  }

  override def registerEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]): Unit =
    messageLock.synchronized {
      // Processor events and events from the vertex manager share one buffer and one index
      // sequence in getMessages.
      eventMessagesToSend ++= messages
    }

  override def registerEventFromVertexManagerToLogicalInput(messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]): Unit =
    messageLock.synchronized {
      eventMessagesToSend ++= messages
    }

  override def registerEventToLogicalInput(message: (RouteEvent, LogicalOutputDestLogicalInputMetaData)): Unit =
    messageLock.synchronized {
      // Routed input events go to the proto buffer. That buffer is read with its own index and is
      // the only one invalidateTaskAttemptOutput rewrites.
      protoMessagesToSend += message
    }

  override def registerRangeEventToLogicalInput(messages: Iterable[(RouteEvent, LogicalOutputMetaData)]): Unit =
    messageLock.synchronized {
      protoMessagesToSend ++= messages
    }

  /**
   * Returns true if the TaskAttempt is the first TaskAttempt of this Task to call canCommit() while this Task is
   * Running, or if the same TaskAttempt calls canCommit() again while it is still running; otherwise, false.
   */
  def canCommit(taskAttemptId: mr3.api.TaskAttemptID): Boolean = handleLock.synchronized {
    // The caller must pass an attempt this task created; an unknown ID trips the assertion.
    assert (taskAttemptViews.isDefinedAt(taskAttemptId), taskId + " " + taskAttemptId)

    val taskAttempt = taskAttemptViews(taskAttemptId).taskAttempt

    // Outside Running, no attempt may commit: Succeeded already has a winner, and Stopping, Failed
    // or Killed must not produce output.
    if (state != TaskState.Running) {
      Task.LOG.warn("Ignoring canCommit() called in " + state + " " + taskAttemptId)
      return false
    }

    // We only check whether this TaskAttempt already called canCommit()

    if (commitTaskAttemptId.isEmpty) {
      // returns true only if the TaskAttempt is Running
      if (taskAttempt.isStartWaitOrRunning) {
        Task.LOG.debug("canCommit() returns true for " + taskAttemptId + " which is Running")
        commitTaskAttemptId = Some(taskAttemptId)
        true
      } else {
        Task.LOG.debug("canCommit() returns false for " + taskAttemptId + " which is not Running")
        false
      }
    } else {
      // commitTaskAttemptId is not empty
      if (commitTaskAttemptId.get == taskAttemptId) {
        if (taskAttempt.isStartWaitOrRunning) {
          Task.LOG.warn("canCommit() returns true again for the same TaskAttemptID " + taskAttemptId)
          true
        } else {
          Task.LOG.info("canCommit() already called for TaskAttemptID " + commitTaskAttemptId.get)
          false
        }
      } else {
        Task.LOG.info("canCommit() already called for TaskAttemptID " + commitTaskAttemptId.get)
        false
      }
    }
  }

  def getSuccessfulTaskAttempt: Option[WorkerTaskAttempt] = handleLock.synchronized {
    // Returns the attempt object from its view, so it stays available after the attempt has
    // finished.
    lastSuccessfulTaskAttemptId.map { taId =>
      taskAttemptViews(taId).taskAttempt
    }
  }

  def canKill: Boolean = handleLock.synchronized {
    // True in New, Running and Succeeded; false in Stopping, Failed and Killed.
    state == TaskState.New || state == TaskState.Running || state == TaskState.Succeeded
  }

  def invalidateTaskAttemptOutput(edge: Edge, inputName: String, srcTaskIndex: Int, version: Int): Unit = {
    // This task's own index; together with a buffered event's destination input index, the edge
    // maps it back to the source task that produced the event.
    val destTaskIndex = taskId.id

    messageLock.synchronized {
      // Matching entries are replaced in place instead of removed, so the buffer length and every
      // index already returned by getMessages stay valid.
      val length = protoMessagesToSend.length
      var i = 0

      while (i < length) {
        val (routeEvent, metaData) = protoMessagesToSend(i)

        if (metaData.destLogicalInputName == inputName) {
          // event must be TaskAttempt output from a source Task
          val isTaskAttemptOutput = MR3Runtime.env.isTaskAttemptOutput(routeEvent, version)
          if (isTaskAttemptOutput) {
            val destInputIndex = metaData.firstDestInputIndex
            // The edge maps (destination task, destination input index) to the source task; only
            // events that came from srcTaskIndex are blanked.
            val currentSrcTaskIndex = edge.getSrcTaskIndex(destTaskIndex, destInputIndex)
            if (currentSrcTaskIndex == srcTaskIndex) {
              Task.LOG.debug(s"Removing TaskAttempt output for $taskId: $inputName $srcTaskIndex $destInputIndex")
              // replace the invalidated output with an empty event
              protoMessagesToSend(i) = (RuntimeEnv.emptyUserCodeEvent, metaData)
            }
          }
        }
        i += 1
      }
    }
  }

  private def getState: TaskState = handleLock.synchronized { state }

  private def setState(newState: TaskState): Unit = handleLock.synchronized { state = newState }

  /**
   * Snapshot of state taken at the start of handle. Every helper reads it as the state being left,
   * so it is only meaningful during a handle call.
   */
  private[this] var curState: TaskState = TaskState.New

  def handle(event: WorkerTaskEvent): Unit = {
    curState = getState
    // Killed is terminal: any later event, including late attempt reports, is dropped.
    if (curState == TaskState.Killed) return

    // Only a successful attempt supplies a duration, and finished() asserts one is present when
    // the task succeeds.
    var finalDuration: Option[Duration] = None

    val newState = event match {
      case launched: WorkerTaskEventTaskAttemptLaunched => taskAttemptLaunched(launched.taskAttemptId)
      case succeeded: WorkerTaskEventTaskAttemptSucceeded =>
        finalDuration = Some(succeeded.duration)
        taskAttemptCompletedSuccess(succeeded.taskAttemptId, succeeded.nodeId)
      case failed: WorkerTaskEventTaskAttemptFailed =>
        val taskAttempt = failed.taskAttempt
        val hintHosts = failed.hintHosts
        val diagnosticMsg = failed.diagnostic
        val isFatalMsg = failed.isFatal
        // A diagnostic that contains any configured no-retry string as a substring fails the task
        // at once instead of retrying it.
        val containsNoRetryError = vertex.dag.noRetryErrors.exists(diagnosticMsg.contains)

        addToDiagnostic(diagnosticMsg)

        Task.LOG.info(name + " fails with fatal = " + isFatalMsg + ", " + containsNoRetryError)
        taskAttemptCompletedFailure(taskAttempt, hintHosts, isFatalMsg, containsNoRetryError)
      case killed: WorkerTaskEventTaskAttemptKilled =>
        val taskAttempt = killed.taskAttempt
        val hintHosts = killed.hintHosts
        val sendTaskSchedulerEventTaskAttemptFinished = killed.sendTaskSchedulerEventTaskAttemptFinished
        val killedByTaskCommunicator = killed.killedByTaskCommunicator
        val killedWhileRunningInContainerWorker = killed.killedWhileRunningInContainerWorker

        taskAttemptKilled(taskAttempt, hintHosts, sendTaskSchedulerEventTaskAttemptFinished, killedByTaskCommunicator, killedWhileRunningInContainerWorker)
      case WorkerTaskEventKillRequest => killRequest()
      case rerun: WorkerTaskEventRerunRequest => rerunRequest(rerun.taskAttemptIdIdToKill)
      case WorkerTaskEventConcurrentRunRequest => concurrentRunRequest()
    }

    // The new state is stored before the checks and the vertex notifications, so readers such as
    // canCommit already see it when the vertex is told.
    setState(newState)

    // sanity check
    handleLock.synchronized {
      // The counters must match the views, and the counted attempts must never exceed
      // maxFailedTaskAttempts.
      assert(
        numActiveAttempts == taskAttemptViews.values.count(_.isActive) &&
        numSucceededAttempts == taskAttemptViews.values.count(_.isSucceeded) &&
        numFailedAttempts == taskAttemptViews.values.count(_.isFailed) &&
        numValidTaskAttempts(numActiveAttempts) <= vertex.dag.maxFailedTaskAttempts,
        taskId.toString)

      // Per-state rules: Running and Stopping have no successful attempt and at least one active
      // one; Succeeded has a successful attempt; Failed and Killed have every attempt finished.
      assert(newState != TaskState.Running ||
        lastSuccessfulTaskAttemptId.isEmpty && numActiveAttempts > 0 && numSucceededAttempts >= 0, taskId.toString)
      assert(newState != TaskState.Stopping ||
        lastSuccessfulTaskAttemptId.isEmpty && numActiveAttempts > 0, taskId.toString)
      assert(newState != TaskState.Succeeded ||
        lastSuccessfulTaskAttemptId.nonEmpty && numActiveAttempts >= 0 && numSucceededAttempts > 0, taskId.toString)
      assert(newState != TaskState.Failed ||
        lastSuccessfulTaskAttemptId.isEmpty && taskAttemptViews.values.forall(_.isFinished) && numSucceededAttempts >= 0, taskId.toString)
      assert(newState != TaskState.Killed ||
        lastSuccessfulTaskAttemptId.isEmpty && taskAttemptViews.values.forall(_.isFinished), taskId.toString)

      // A committing attempt, if any, is still running or is the successful one.
      assert(!commitTaskAttemptId.nonEmpty ||
        taskAttemptViews(commitTaskAttemptId.get).isRunning ||
        (lastSuccessfulTaskAttemptId.nonEmpty && commitTaskAttemptId.get == lastSuccessfulTaskAttemptId.get), taskId.toString)
    }

    // State Machine: begin
    if (this.curState != newState) {
      // Leaving Succeeded happens only through an accepted rerun request (to Running or Failed);
      // the vertex is given back the same report it got at success.
      if (this.curState == TaskState.Succeeded) {
        assert(lastTaskFinalReport.isDefined, taskId.toString)
        vertex.handle(new VertexEventUndoTaskSucceeded(taskId, lastTaskFinalReport.get))
      }

      // notify Vertex only if Task has failed/killed/succeeded
      if (newState == TaskState.Succeeded || newState == TaskState.Failed || newState == TaskState.Killed) {
        // The vertex is notified first; the history event then takes counters from the successful,
        // committing or last created attempt.
        finished(newState, finalDuration)

        appContext.sendTaskHistoryEvent(
          TaskStateEvent(taskId, newState, System.currentTimeMillis(), Some(startTime), getCounters))
      }

      Task.LOG.debug(name + " transitions from " + this.curState + " to " + newState)
    } else {
      Task.LOG.debug(name + " stays in " + newState)
    }
    // State Machine: end
  }

  //////////////////////////////////////////////////
  // helper methods
  //////////////////////////////////////////////////

  private def launchTaskAttempt(): TaskAttemptLaunchRequest[TaskLocationHint] = {
    assert (baseTaskSpec != null, taskId.toString)
    assert (baseTaskLocationHint != null, taskId.toString)

    // taskAttemptIndex == 0
    val taskAttemptIndex = 0
    // The first launch always uses index 0; later attempts take their index from
    // rescheduleNewTaskAttempt.
    val taskAttempt = createTaskAttempt(taskAttemptIndex)

    numActiveAttempts += 1

    Task.LOG.debug(name + " scheduled to launch with WorkerTaskAttempt " + taskAttempt)

    taskAttempt.launchTaskAttempt(baseTaskLocationHint)
  }

  /**
   * Like launchTaskAttempt, but the attempt's index comes from the caller and the request it
   * builds carries a priority flag.
   */
  private def rescheduleTaskAttempt(taskAttemptIndex: Int, useHighPriority: Boolean): TaskAttemptRerunRequest[TaskLocationHint] = {
    assert (baseTaskSpec != null, taskId.toString)
    assert (baseTaskLocationHint != null, taskId.toString)

    val taskAttempt = createTaskAttempt(taskAttemptIndex)
    numActiveAttempts += 1

    Task.LOG.warn(name + " scheduled to rerun with WorkerTaskAttempt " + taskAttempt)

    taskAttempt.rescheduleTaskAttempt(baseTaskLocationHint, useHighPriority)
  }

  private def createTaskAttempt(taskAttemptIndex: Int): WorkerTaskAttempt = {
    // The attempt gets the failed-host list as it is now; hosts added later are not visible to it.
    val taskAttempt = WorkerTaskAttempt(taskAttemptIndex, this, appContext, prevFailedHosts)
    val taskAttemptView = new TaskAttemptView(taskAttempt)
    taskAttemptViews.put(taskAttempt.taskAttemptId, taskAttemptView)
    lastCreatedTaskAttemptId = Some(taskAttempt.taskAttemptId)
    taskAttempt
  }

  private def taskAttemptLaunched(taskAttemptId: mr3.api.TaskAttemptID): TaskState = {
    // A launch report only marks the attempt's view; the task stays in whatever state it is in.
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)

    handleLock.synchronized {
      val taskAttemptView = taskAttemptViews(taskAttemptId)
      taskAttemptView.taskAttemptLaunched()
    }

    val newState = curState
    assert (Task.stateTransition.transition(curState, newState,
      noStateChange(Seq(TaskState.Running, TaskState.Succeeded, TaskState.Stopping))))
    curState
  }

  // called when a TaskAttempt succeeds
  private def taskAttemptCompletedSuccess(taskAttemptId: mr3.api.TaskAttemptID, nodeId: NodeId): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)
    // The view is marked completed before the success is judged, so it no longer counts as active
    // when setSuccessfulTaskAttemptId kills the others.
    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttemptId)
      tav.taskAttemptCompleted(success = true)
      numActiveAttempts -= 1
    }
    numSucceededAttempts += 1

    val newState = taskAttemptSucceeded(taskAttemptId, nodeId)
    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Running, TaskState.Succeeded)),
      noStateChange(Seq(TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))
    newState
  }

  // called when a TaskAttempt fails
  private def taskAttemptCompletedFailure(taskAttempt: WorkerTaskAttempt, hintHosts: Seq[String], isFatal: Boolean, noRetry: Boolean): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)

    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttempt.taskAttemptId)
      tav.taskAttemptCompleted(success = false)
      numActiveAttempts -= 1
    }
    numFailedAttempts += 1
    // New hosts go in front, so the list runs from the most recent failure to the oldest.
    prevFailedHosts = hintHosts ++ prevFailedHosts

    val newState = taskAttemptFailedKilled(taskAttempt,
      sendTaskSchedulerEventTaskAttemptFinished = true,
      completedWithFailure = true,
      killedByTaskCommunicator = false,
      isFatal,
      noRetry)

    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      noStateChange(Seq(TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))
    newState
  }

  /**
   * Called after the counters are updated; it decides whether this success makes the task
   * Succeeded.
   */
  private def taskAttemptSucceeded(taskAttemptId: mr3.api.TaskAttemptID, nodeId: NodeId): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)

    val newState =
      curState match {
        case TaskState.Running =>
          handleLock.synchronized {
            // A success counts only if no attempt holds the commit or this attempt holds it.
            // Example: A wins canCommit, then B succeeds first; B is ignored and the task stays
            // Running until A reports.
            if (commitTaskAttemptId.isEmpty || commitTaskAttemptId.get == taskAttemptId) {
              Task.LOG.debug(taskAttemptId + " succeeded: " + commitTaskAttemptId)
              setSuccessfulTaskAttemptId(taskAttemptId, nodeId)
              TaskState.Succeeded
            } else {
              Task.LOG.warn(taskAttemptId + " succeeded, but is no longer valid for Task " + taskId)
              curState
            }
          }
        case TaskState.Succeeded =>
          // if here, 2+ TaskAttempts have succeeded
          // so lastSuccessfulTaskAttemptId.nonEmpty
          Task.LOG.warn(taskAttemptId + " succeeded, but Task already succeeded: " + lastSuccessfulTaskAttemptId.get)
          curState
        // While stopping, a success does not make the task Succeeded; the task becomes Killed once
        // every attempt has finished.
        case TaskState.Stopping =>
          val maybeNewState =
            if (canTransitionToKilled()) TaskState.Killed else curState
          maybeNewState
      }
    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Running, TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Succeeded -> Seq(TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))
    newState
  }

  /**
   * Called under handleLock from taskAttemptSucceeded. It kills the remaining active attempts
   * first, then records the winner and its node.
   */
  private def setSuccessfulTaskAttemptId(taskAttemptId: mr3.api.TaskAttemptID, nodeId: NodeId): Unit = {
    killActiveTaskAttempts(taskAttemptId + " succeeded")
    lastSuccessfulTaskAttemptId = Some(taskAttemptId)
    lastSuccessfulTaskAttemptNodeId = Some(nodeId)    // used only when this TaskAttempt needs to be rerun later
  }

  /**
   * arguments
   * completedWithFailure: true only for taskAttemptCompletedFailure()
   * killedByTaskCommunicator: always false for taskAttemptCompletedFailure()
   */
  private def taskAttemptFailedKilled(
      taskAttempt: WorkerTaskAttempt,
      sendTaskSchedulerEventTaskAttemptFinished: Boolean,
      completedWithFailure: Boolean,
      killedByTaskCommunicator: Boolean,
      isFatal: Boolean,
      noRetry: Boolean): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)

    assert(!(completedWithFailure && killedByTaskCommunicator), taskId.toString)

    // Reset commitTaskAttemptId if it belongs to the failed/killed TaskAttempt
    val curNumActiveAttempts =
      // Frees the commit slot held by the failed or killed attempt so that another attempt can
      // commit or succeed. The active count read here already reflects the caller's decrement.
      handleLock.synchronized {
        if (commitTaskAttemptId.nonEmpty && commitTaskAttemptId.get == taskAttempt.taskAttemptId) {
          commitTaskAttemptId = None
        }
        this.numActiveAttempts
      }

    val newState =
      curState match {
        case TaskState.Running =>
          // The Running branch is checked in order: a fatal error without retry-on-fatal fails the
          // task, then a no-retry diagnostic, then the retry limit.
          val retryOnFatalError = vertex.dagConf.getTaskRetryOnFatalError

          if (isFatal && !retryOnFatalError) {
            Task.LOG.info("Failing " + taskId + " because of a fatal error")
            TaskState.Failed
          } else if (noRetry) {
            Task.LOG.info("Failing " + taskId + " because the error message contains: " + vertex.dag.noRetryErrors.mkString(","))
            TaskState.Failed
          } else if (numValidTaskAttempts(curNumActiveAttempts) < vertex.dag.maxFailedTaskAttempts) {
            Task.LOG.info(s"Rescheduling for " + taskId + s" with $numAttemptsState, $killedByTaskCommunicator, $retryOnFatalError")

            val taskAttemptToBeFinishedLater =
              // When the caller asked for a finished event, the ended attempt is also passed along
              // with the rerun request.
              if (sendTaskSchedulerEventTaskAttemptFinished) Some((taskAttempt, completedWithFailure)) else None

            handleLock.synchronized {
              // Reschedule TaskAttempt
              rescheduleNewTaskAttempt(taskAttemptToBeFinishedLater,
                checkDeadlock = completedWithFailure | killedByTaskCommunicator,
                useHighPriority = numSucceededAttempts + numFailedAttempts > 0)
            }

            curState
          } else {
            // Fail the task if this was the last active attempt.
            if (curNumActiveAttempts == 0) {
              Task.LOG.info(s"Failing " + taskId + s" with $numAttemptsState")
              TaskState.Failed
            } else
              curState
          }
        case TaskState.Succeeded =>
          curState
        case TaskState.Stopping =>
          if (canTransitionToKilled()) TaskState.Killed else curState
      }

    // This follows the Running decision, so any rerun request has already gone to the scheduler
    // before the finished event for the old attempt.
    if (sendTaskSchedulerEventTaskAttemptFinished) {
      Task.LOG.info("Sending TaskSchedulerEventTaskAttemptFinished because failed/killed: " + taskAttempt + " " + completedWithFailure)
      taskScheduler.handle(TaskSchedulerEventTaskAttemptFinished(taskAttempt, completedWithFailure))
    }

    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      noStateChange(Seq(TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))
    newState
  }

  private def rescheduleNewTaskAttempt(
      taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)],
      checkDeadlock: Boolean,
      useHighPriority: Boolean): Unit = {
    // Example: attempts 0 and 1 exist, so the new attempt gets index 2. Callers hold handleLock
    // while this method reads the map and adds to it.
    val taskAttemptIndex = taskAttemptViews.size
    val taskAttemptRerunRequest = rescheduleTaskAttempt(taskAttemptIndex, useHighPriority)
    this.taskScheduler.handle(TaskSchedulerEventTaskAttemptRerunRequest(
      taskAttemptRerunRequest,
      taskAttemptToBeFinishedLater,
      checkDeadlock))
  }

  private def taskAttemptKilled(
      taskAttempt: WorkerTaskAttempt,
      hintHosts: Seq[String],
      sendTaskSchedulerEventTaskAttemptFinished: Boolean,
      killedByTaskCommunicator: Boolean,
      killedWhileRunningInContainerWorker: Boolean): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Stopping) contains curState, taskId + " " + curState)

    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttempt.taskAttemptId)
      tav.taskAttemptKilled()
      numActiveAttempts -= 1
    }

    // Only kills that happen while the attempt runs in a container worker are counted and add
    // their hosts to the failed list; other kills leave both unchanged.
    if (killedWhileRunningInContainerWorker) {
      numKilledWhileRunningAttempts += 1
      prevFailedHosts = hintHosts ++ prevFailedHosts
    }

    // isFatal and noRetry are false, so in Running a kill either reschedules within the limit or
    // waits for the other active attempts.
    val newState = taskAttemptFailedKilled(taskAttempt, sendTaskSchedulerEventTaskAttemptFinished, completedWithFailure = false, killedByTaskCommunicator, isFatal = false, noRetry = false)
    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      noStateChange(Seq(TaskState.Succeeded)),
      stateRuleToSeq(TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))
    newState
  }

  private def canTransitionToKilled(): Boolean = handleLock.synchronized {
    // True once no attempt is still active, including when no attempt was ever created.
    taskAttemptViews.values.forall(_.isFinished)
  }

  private def killRequest(): TaskState = {
    assert(List(TaskState.New, TaskState.Running, TaskState.Succeeded, TaskState.Failed, TaskState.Stopping) contains curState, taskId + " " + curState)

    val newState =
      curState match {
        // A task in New has no attempts, so it goes straight to Killed.
        case TaskState.New =>
          TaskState.Killed
        case TaskState.Running =>
          handleLock.synchronized {
            // Only kill requests are sent here. The task stays in Stopping until each killed
            // attempt reports back and canTransitionToKilled holds.
            killActiveTaskAttempts("WorkerTaskEventKillRequest received")
          }
          TaskState.Stopping
        case TaskState.Succeeded => curState
        case TaskState.Failed => curState
        case TaskState.Stopping => curState
        case TaskState.Killed => curState
      }
    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.New -> Seq(TaskState.Killed)),
      stateRuleToSeq(TaskState.Running -> Seq(TaskState.Stopping)),
      noStateChange(Seq(TaskState.Succeeded, TaskState.Failed, TaskState.Stopping))))
    newState
  }

  /**
   * Requests a rerun of this Task, killing or discarding TaskAttempts whose ID is not greater than taskAttemptIdIdToKill.
   */
  private def rerunRequest(taskAttemptIdIdToKill: Int): TaskState =  {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Failed, TaskState.Stopping) contains curState, taskId + " " + curState)

    val newState =
      // The id is recorded before the state is examined, so a request ignored in Failed or
      // Stopping also blocks later repeats of the same id.
      if (taskAttemptIdIdsRerun contains taskAttemptIdIdToKill) {
        Task.LOG.warn("Ignore rerun request: already rerun a new TaskAttempt after " + taskId + ", " + taskAttemptIdIdToKill)
        curState
      } else {
        taskAttemptIdIdsRerun +:= taskAttemptIdIdToKill

        curState match {
          case TaskState.Running =>
            // No new attempt is created here; each killed attempt comes back through
            // taskAttemptKilled, which reschedules while the retry limit allows.
            Task.LOG.warn("Trying to kill active old TaskAttempts: " + taskId + ", " + taskAttemptIdIdToKill)
            handleLock.synchronized {
              killActiveOldTaskAttempts(taskAttemptIdIdToKill)
            }
            curState
          case TaskState.Succeeded =>
            handleLock.synchronized {
              assert(lastSuccessfulTaskAttemptId.isDefined, taskId.toString)
              // A rerun request is accepted only if it names the successful attempt. Example with
              // a limit of 4: 1 succeeded, 1 failed and 0 active give 2, so a new attempt is
              // created and the task returns to Running, and handle undoes the vertex's success.
              if (lastSuccessfulTaskAttemptId.get.id == taskAttemptIdIdToKill) {
                resetCommitLastSuccessfulTaskAttemptId()
                if (numValidTaskAttempts(numActiveAttempts) < vertex.dag.maxFailedTaskAttempts) {
                  val newMsg = s"Rerun request, " + numAttemptsState
                  Task.LOG.info(s"Rerunning " + taskId + ", " + newMsg)
                  // no TaskAttempt to report as finished to TaskScheduler
                  rescheduleNewTaskAttempt(None, checkDeadlock = true, useHighPriority = true)

                  TaskState.Running
                } else {
                  // At the limit, the task stays Running if an attempt is still active, and fails
                  // otherwise.
                  if (taskAttemptViews.values.exists(_.isActive)) {
                    Task.LOG.warn("Ignore rerun request " + taskId)
                    TaskState.Running
                  } else {
                    val newMsg = s"Rerun limit reached, " + numAttemptsState
                    Task.LOG.warn("Fail to rerun " + taskId + ", " + newMsg)
                    TaskState.Failed
                  }
                }
              } else {
                // it is possible that lastSuccessfulTaskAttemptId contains a TaskAttempt other than TaskAttempt #0.
                Task.LOG.warn("Ignore rerun request: " + taskId + ", " + lastSuccessfulTaskAttemptId.get + " does not match " + taskAttemptIdIdToKill)
                curState
              }
            }
          case TaskState.Failed | TaskState.Stopping =>  // ignore
            Task.LOG.warn("Ignore rerun request " + taskId + ", " + taskAttemptIdIdToKill + " in " + curState)
            curState
        }
      }

    assert (Task.stateTransition.transition(curState, newState,
      stateRuleToSeq(TaskState.Succeeded -> Seq(TaskState.Running, TaskState.Failed, TaskState.Succeeded)),
      noStateChange(Seq(TaskState.Running, TaskState.Failed, TaskState.Stopping))))
    newState
  }

  private def concurrentRunRequest(): TaskState = {
    assert(List(TaskState.Running, TaskState.Succeeded, TaskState.Failed, TaskState.Stopping) contains curState, taskId + " " + curState)

    curState match {
      case TaskState.Running =>
        // Starts an extra attempt beside the running ones, within the retry limit; the task's
        // state never changes.
        if (numValidTaskAttempts(numActiveAttempts) < vertex.dag.maxFailedTaskAttempts) {
          Task.LOG.info("Executing concurrent run of Task: " + taskId)
          handleLock.synchronized {
            rescheduleNewTaskAttempt(None, checkDeadlock = true, useHighPriority = true)
          }
        } else {
          Task.LOG.warn("Ignore a request of concurrent run because rerun limit reached: " + taskId)
        }
      case TaskState.Succeeded | TaskState.Failed | TaskState.Stopping =>
        Task.LOG.warn("Ignore a request of concurrent run in " + curState + ": " + taskId)
    }

    val newState = curState // no state change
    assert (Task.stateTransition.transition(curState, newState,
      noStateChange(Seq(TaskState.Running, TaskState.Succeeded, TaskState.Failed, TaskState.Stopping))))
    newState
  }

  /**
   * Resets the committing and the last successful TaskAttempt before this Task is rerun.
   */
  private def resetCommitLastSuccessfulTaskAttemptId(): Unit = {
    // A committing attempt, if present, must be the successful one, since Succeeded was reached
    // through it.
    if (commitTaskAttemptId.nonEmpty) {
      assert (lastSuccessfulTaskAttemptId.get == commitTaskAttemptId.get, taskId + " " + lastSuccessfulTaskAttemptId.get + " " + commitTaskAttemptId.get)
      commitTaskAttemptId = None
    }

    // The node of the successful attempt is reported to the node tracker as not successful; the
    // node ID was stored together with the attempt ID in setSuccessfulTaskAttemptId.
    appContext.dispatchToAmNodeTracker(mr3.master.AMNodeTrackerEventTaskAttemptCompleted(lastSuccessfulTaskAttemptNodeId.get, isSuccess = false))
    lastSuccessfulTaskAttemptId = None
    lastSuccessfulTaskAttemptNodeId = None
  }

  /**
   * Kills active TaskAttempts whose ID is not greater than taskAttemptIdIdToKill.
   */
  private def killActiveOldTaskAttempts(taskAttemptIdIdToKill: Int): Unit = {
    val msg = "Task rerunning: " + taskAttemptIdIdToKill
    // Compared by numeric id: with 1, active attempts 0 and 1 are killed and attempt 2 is kept.
    // Only kill requests are sent here; no counter changes here.
    val taskAttemptsToKill = taskAttemptViews.values.filter {taskAttemptView =>
      taskAttemptView.isActive && taskAttemptView.taskAttempt.taskAttemptId.id <= taskAttemptIdIdToKill
    }
    taskAttemptsToKill.foreach { taskAttemptViewToKill =>
      val taskAttemptToKill = taskAttemptViewToKill.taskAttempt
      Task.LOG.info("Killing active WorkerTaskAttempt " + taskAttemptToKill + ": " + msg)
      taskAttemptToKill.dispatch(TaskAttemptEventKillRequest(msg))
    }
  }

  /**
   * Called when a TaskAttempt succeeds first or a Task is killed; kills all active TaskAttempts.
   */
  private def killActiveTaskAttempts(msg: String): Unit = {
    // Every active attempt is sent a kill request; the counters change later, as each killed
    // attempt is reported through handle.
    val taskAttemptsToKill = taskAttemptViews.values.filter(_.isActive)
    taskAttemptsToKill.foreach { taskAttemptViewToKill =>
      val taskAttemptToKill = taskAttemptViewToKill.taskAttempt
      Task.LOG.info("Killing active WorkerTaskAttempt " + taskAttemptToKill + ": " + msg)
      taskAttemptToKill.dispatch(TaskAttemptEventKillRequest(msg))
    }
  }

  private def finished(finalState: TaskState, finalDuration: Option[Duration]): Unit = {
    assert(List(TaskState.Succeeded, TaskState.Failed, TaskState.Killed) contains finalState, taskId + " " + finalState)
    assert(finalState != TaskState.Succeeded || finalDuration.isDefined)

    // The report is stored so that a later move out of Succeeded can undo it with the vertex.
    val report = TaskFinalReport.apply(numSucceededAttempts, numFailedAttempts, numKilledWhileRunningAttempts)
    lastTaskFinalReport = Some(report)

    finalState match {
      case TaskState.Succeeded =>
        val successfulTaId =
          handleLock.synchronized {  // protect lastSuccessfulTaskAttemptId
            lastSuccessfulTaskAttemptId.get
          }

        vertex.handle(VertexEventTaskSucceeded(taskId, successfulTaId, report, finalDuration.get))

        // After the vertex is notified, the DAG's update notifier is told which attempt succeeded.
        vertex.dag.stateUpdateNotifier.handle(TaskStateUpdateEvent(successfulTaId))

        // Only a success can free the buffers; a failed or killed task keeps them.
        clearMessagesIfNoLongerNeeded()
      case TaskState.Failed =>
        vertex.handle(VertexEventTaskFailed(taskId, report, diagnostic))
      case TaskState.Killed =>
        vertex.handle(VertexEventTaskKilled(taskId, report, diagnostic))
    }
  }

  // If no further TaskAttempt can be created, messages are no longer needed
  private def clearMessagesIfNoLongerNeeded(): Unit = {
    // Passing 0 counts only succeeded and failed attempts. Example: a limit of 1 and one success
    // give 1 ≥ 1; a rerun request would then find no room for a new attempt, so no attempt will
    // read the buffers again.
    if (numValidTaskAttempts(0) >= vertex.dag.maxFailedTaskAttempts) {
      Task.LOG.info("Clearing messages which are no longer needed: " + taskId)
      messageLock.synchronized {
        // New buffers replace the old ones under messageLock, which drops every message held so
        // far.
        protoMessagesToSend = new ArrayBuffer[(RouteEvent, LogicalOutputDestLogicalInputMetaData)]
        eventMessagesToSend = new ArrayBuffer[Message[UserCodeEvent, AMDestMetaData]]
      }
    }
  }

  private def addToDiagnostic(msg: String): Unit = {
    // Empty diagnostics are skipped, and the newest message is put first.
    if (msg.nonEmpty)
      diagnostic +:= msg
  }
}
