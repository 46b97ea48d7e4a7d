/*
 * Runs one heartbeat loop per registered task attempt on a shared execution context, relaying
 * queued user-code messages, status updates with counters, the task's elapsed duration and a final
 * completion message to the task communicator, and handing each reply's messages back to the
 * TaskRunner. Callers register a task first, then enqueue messages and report success or failure
 * through the reporter, which forwards each call to that attempt's HeartbeatLoop only while it is
 * still registered. Each loop keeps its request id and event cursors in step with the
 * communicator's replies and retries a failed send a fixed number of times. A loop ends once a
 * final message is acknowledged or the reply asks for termination, and its map entry is removed
 * whenever run ends. waitUntilHeartbeatLoopsEmpty polls until no loops remain.
 */
package mr3.worker

import java.io.IOException
import java.util.concurrent.{ConcurrentHashMap, RejectedExecutionException, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean

import mr3.api.common._
import mr3.api.{UserCodeEvent, TaskAttemptID}
import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.worker.TaskSpec
import mr3.common.metrics.{GCTimeUpdater, TaskCounterUpdater}
import mr3.common.{Message, TaskAttemptID => TaskAttemptIDUtils, Utils}
import mr3.communicator.{Heartbeat, HeartbeatReply, TaskCommunicatorClient}
import mr3.dag.TaskAttemptUserCodeEvent
import org.apache.hadoop.yarn.util.Clock
import org.apache.tez.common.counters.TezCounters
import mr3.api.{EventToInputInitializer, EventToVertexManager}
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.control.NonFatal

/**
 * taskCancelRequested changes how a loop waits between heartbeats, containerShutdownInitiated
 * turns any reported failure into a non-fatal one, and containerReporterWaitCond is notified each
 * time a final message has been handed to the communicator.
 */
private[worker] class TaskReporter(
    pid: String,
    taskCommunicatorClient: TaskCommunicatorClient,
    containerIdStr: String,
    taskCancelRequested: AtomicBoolean,
    containerShutdownInitiated: AtomicBoolean,
    containerReporterWaitCond: AnyRef,
    runExecutionContext: ExecutionContextExecutorService,
    useFrameworkCounters: Boolean,
    clock: Clock,
    mr3Conf: MR3Conf) {

  private[this] val amHeartbeatInterval: Duration = mr3Conf.getTaskAmHeartbeatInterval.millis

  private[this] val sendCounterInterval: Duration = mr3Conf.getTaskAmHeartbeatCounterInterval.millis

  private[this] val sendDurationInterval: Duration = mr3Conf.getTaskAmHeartbeatDurationInterval.millis

  /**
   * Caps how many route and event messages one reply may carry; a reply that reaches the cap also
   * makes the loop skip its wait.
   */
  private[this] val maxEventsToGet = mr3Conf.getTaskMaxEventsPerHeartbeat

  private def heartbeatLoopEmptyCheckDuration: Duration = 1.second

  /**
   * Counters and updaters exist only when useFrameworkCounters is true; otherwise all three are
   * null, and getStatusUpdateMsg reads them only when that flag is set.
   */
  private[this] val (frameworkCounters, gcTimeUpdater, taskCounterUpdater) =
    if (useFrameworkCounters) {
      val counters = new TezCounters()
      (counters, new GCTimeUpdater(counters), new TaskCounterUpdater(counters, mr3Conf.toHadoopConf, pid))
    } else {
      (null, null, null)
    }

  /**
   * Holds one entry per running attempt: added in registerTask and removed in the finally block
   * once HeartbeatLoop.run ends.
   */
  private[this] val heartbeatLoops = new ConcurrentHashMap[TaskAttemptID, HeartbeatLoop]()

  def registerTask(taskSpec: TaskSpec, taskAttemptId: TaskAttemptID, taskRunner: TaskRunner): Unit = {
    try {
      val heartbeatLoop = new HeartbeatLoop(taskSpec, taskRunner)
      assert(!heartbeatLoops.containsKey(taskAttemptId))
      // The entry is stored before the loop is scheduled so that messages and notifications
      // arriving at once already find it.
      heartbeatLoops.put(taskAttemptId, heartbeatLoop)

      Future {
        try {
          heartbeatLoop.run()
        } catch {
          // InterruptedException is caught along with non-fatal errors; either way the runtime
          // task is terminated, while fatal errors skip the handler but still reach the finally
          // block.
          case e: Throwable if NonFatal(e) || e.isInstanceOf[InterruptedException] =>
            TaskReporter.LOG.warn(s"Abnormal termination of HeartbeatLoop $taskAttemptId", e)
            taskRunner.terminateRuntimeTask(false)
        } finally {
          // always remove HeartbeatLoop
          heartbeatLoops.remove(taskAttemptId)
          TaskReporter.LOG.info(s"HeartbeatLoop removed: $taskAttemptId")
        }
      }(runExecutionContext)
    } catch {
      // If the execution context refuses the Future, the entry added above is removed so the map
      // does not keep a loop that never runs.
      case ex: RejectedExecutionException =>
        heartbeatLoops.remove(taskAttemptId)
        throw new MR3UncheckedException("TaskReporter.registerTask() failed", ex)
    }
  }

  def addUserCodeMessages(
      taskAttemptId: TaskAttemptID,
      srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
      routeMessages: List[(RouteEvent, RouteLogicalInputMetaData)],
      taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {
    // Messages for an attempt with no registered loop (never registered or already finished) are
    // dropped without notice.
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))
    heartbeatLoop.foreach(_.addUserCodeMessages(srcMessages, routeMessages, taskAttemptMessages))
  }

  @throws[IOException]
  def canCommit(taskAttemptId: TaskAttemptID): Boolean =
    // Commit permission is asked by a direct call to the communicator, outside the heartbeat
    // stream.
    taskCommunicatorClient.canCommit(containerIdStr, taskAttemptId)

  def notifyTaskSucceeded(taskAttemptId: TaskAttemptID): Unit = {
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))
    if (heartbeatLoop.isEmpty) {
      TaskReporter.LOG.warn(s"TaskRunner succeeds, but HeartbeatLoop has already terminated: $taskAttemptId")
    }
    heartbeatLoop.foreach(_.notifyTaskSucceeded(taskAttemptId))
  }

  /**
   * A failure reported after the loop has gone is ignored silently, unlike success, which logs a
   * warning.
   */
  def notifyTaskFailed(taskAttemptId: TaskAttemptID, th: Throwable, isFatal: Boolean): Unit = {
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))
    heartbeatLoop.foreach(_.notifyTaskFailed(taskAttemptId, th, isFatal))
  }

  def notifyTaskFailedPayload(taskAttemptId: TaskAttemptID, payload: String, isFatal: Boolean): Unit = {
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))
    heartbeatLoop.foreach(_.notifyTaskFailedPayload(taskAttemptId, payload, isFatal))
  }

  @throws[InterruptedException]
  def waitUntilHeartbeatLoopsEmpty(): Unit = {
    // Checks once per heartbeatLoopEmptyCheckDuration (one second); returns at once if no loop is
    // registered, and tasks registered during the wait are waited for too.
    while (!heartbeatLoops.isEmpty) {
      Thread.sleep(heartbeatLoopEmptyCheckDuration.toMillis)
    }
  }

  /**
   * Per-attempt state shared by the loop thread and notifier threads: queues and finalMessage
   * under lock, counters and cursors touched only by run.
   */
  private class HeartbeatLoop(taskSpec: TaskSpec, taskRunner: TaskRunner) {

    private def taskAttemptId = taskRunner.runTask.taskAttemptId

    private[this] val taskAttemptIdProto = TaskAttemptIDUtils.encode(taskAttemptId)   // use this when calling RPC

    private[this] val taskRunnerMetaData = TaskRunnerMetaData(taskSpec.vertexCommonTaskSpec.vertexName, taskAttemptId)

    private[this] val lock = new Object

    // guarded by lock
    private[this] val srcQueue = new ListBuffer[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]
    // guarded by lock
    private[this] val routeQueue = new ListBuffer[(RouteEvent, RouteLogicalInputMetaData)]
    // guarded by lock
    private[this] val taskAttemptQueue = new ListBuffer[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]

    // guarded by lock
    private[this] var finalMessage: Option[TaskRunnerMessage[TaskRunnerEventTaskCompleted]] = None

    //// the fields below are modified only by HeartbeatLoop.run(), and so need not be guarded
    private[this] var heartbeatCounter = Heartbeat.initialHeartbeatRequestId + 1
    /**
     * Both timers start at construction, so the first counter and duration updates go out one
     * interval later unless a final message forces them sooner.
     */
    private[this] var lastHeartbeatCounterTime: Duration = clock.getTime.millis
    private[this] var lastHeartbeatDurationTime: Duration = clock.getTime.millis
    /**
     * Cursors into the communicator's route and event streams; they advance only when a reply
     * matches the current request id.
     */
    private[this] var nextFromProtoId: Int = 0
    private[this] var nextFromEventId: Int = 0
    private[this] var finalMessageSent: Boolean = false
    //// HeartbeatLoop.run()

    private[this] val waitCond = Utils.createWaitCond()  // to handle notifyTaskSucceeded(), notifyTaskFailed()

    // to ensure that setFinalMessage() occurs only once
    private[this] val notifyTaskFailedCalled = new AtomicBoolean(false)

    // dummy value to signify that sendHeartbeat() was unsuccessful, we do not use null in order to avoid NPE
    private[this] val dummyHeartbeatReply = new HeartbeatReply(0L, 0, 0, false, List.empty, List.empty)

    @throws[MR3Exception]
    private def sendHeartbeat(
        srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
        routeMessages: List[(RouteEvent, RouteLogicalInputMetaData)],
        taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]],
        finalMsgToSend: Option[TaskRunnerMessage[TaskRunnerEventTaskCompleted]],
        statusUpdateMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]],
        duration: Option[Duration]): (HeartbeatReply, Boolean) = {
      // Both checks run only when debug logging is enabled, so the message-type validation costs
      // nothing otherwise.
      assert(!TaskReporter.LOG.isDebugEnabled || srcMessages.forall { msg =>
        val isValidEvent: Boolean = msg.event match {
          case _: EventToInputInitializer => true
          case _: EventToVertexManager => true
          case _ => false
        }
        val isValidInfo: Boolean = (msg.info == ProcessorSourceMetaData) ||
            msg.info.isInstanceOf[LogicalOutputSourceMetaData]
        isValidEvent && isValidInfo
      })
      assert(!TaskReporter.LOG.isDebugEnabled || routeMessages.forall(_._2 match {
        case _: LogicalOutputUnitMetaData => true
        case _: LogicalOutputCompositeMetaData => true
        case _ => false
      }))

      val requestId = heartbeatCounter

      // Route messages are sent grouped by destination vertex name.
      val routeMessageGroups: Map[String, List[(RouteEvent, RouteLogicalInputMetaData)]] = routeMessages.groupBy(_._2.destVertexName)

      val heartbeat = new Heartbeat((taskAttemptId, taskAttemptIdProto),
        requestId, nextFromProtoId, nextFromEventId, maxEventsToGet,
        srcMessages, routeMessageGroups, taskAttemptMessages, finalMsgToSend, statusUpdateMsg, duration)

      val reply = taskCommunicatorClient.handleHeartbeat(containerIdStr, heartbeat)

      // The container reporter is woken after any send carrying a final message, even if the reply
      // later turns out to be out of step.
      if (finalMsgToSend.isDefined) {
        containerReporterWaitCond.synchronized {
          containerReporterWaitCond.notifyAll()
        }
      }

      // sanity check
      assert(reply.routeMessages.size == reply.nextFromProtoId - heartbeat.fromProtoId)
      // The event count must equal the cursor advance or exceed it by exactly one.
      assert(reply.eventMessages.size == reply.nextFromEventId - heartbeat.fromEventId ||
          reply.eventMessages.size == reply.nextFromEventId - heartbeat.fromEventId + 1)

      // the fields updated below are modified only by HeartbeatLoop.run()
      if (reply.lastRequestId == requestId) {
        // In step: e.g. a heartbeat from route id 10 answered with nextFromProtoId 15 carried 5
        // route messages, and the next heartbeat asks from 15.
        nextFromProtoId = reply.nextFromProtoId
        nextFromEventId = reply.nextFromEventId

        if (!finalMessageSent && finalMsgToSend.nonEmpty) {
          finalMessageSent = true
          TaskReporter.LOG.info(s"HeartbeatLoop set finalMessageSent: $taskAttemptId")
        }
        // The counter moves only on an acknowledged request; waitAfterReply below is false if
        // either stream returned maxEventsToGet or more, e.g. 500 events with a cap of 500.
        heartbeatCounter += 1

        // wait only if we did not receive the max number of events, which means we are not busy
        val waitAfterReply = reply.nextFromProtoId - heartbeat.fromProtoId < maxEventsToGet &&
            reply.nextFromEventId - heartbeat.fromEventId < maxEventsToGet

        (reply, waitAfterReply)

      } else if (reply.lastRequestId == requestId - 1) {
        // must resend the final message
        lock.synchronized {
          // The communicator's last id is one behind, so this request was not recorded; a final
          // message is put back for resending unless a newer one has been set, and the dummy reply
          // (empty lists) leaves counter and cursors unchanged so the same requestId is reused.
          if (finalMessage.isEmpty && finalMsgToSend.nonEmpty) {
            finalMessage = finalMsgToSend
          }
        }
        (dummyHeartbeatReply, false)

      } else {
        // Any other gap means the two sides disagree on the request sequence, which cannot be
        // repaired here.
        throw new MR3Exception(s"TaskCommunicator and TaskReporter out of sync in $taskAttemptId: " +
            s"requestId = $requestId, reply.lastRequestId = ${reply.lastRequestId}")
      }
    }

    /**
     * One call sends one heartbeat and handles its reply; it recurses as a tail call until a final
     * message is acknowledged or termination is requested.
     */
    @throws[MR3Exception]
    @throws[InterruptedException]
    @scala.annotation.tailrec
    final def run(): Unit = {
      assert(!finalMessageSent)

      // Queues and the pending final message are taken and cleared in one locked step, so anything
      // added later goes out in the next round.
      val (srcMsgs, routeMsgs, taskAttemptMsgs, finalMsgToSend) = lock.synchronized {
        val t = (srcQueue.toList, routeQueue.toList, taskAttemptQueue.toList, finalMessage)

        srcQueue.clear()
        routeQueue.clear()
        taskAttemptQueue.clear()
        finalMessage = None

        t
      }

      val currentTime = clock.getTime.millis
      // E.g. with a 3000 ms interval, last sent at 1000 and now 4500, 3500 > 3000 sends counters;
      // a pending final message always sends them.
      val sendCounters = finalMsgToSend.nonEmpty ||
          (currentTime - lastHeartbeatCounterTime > sendCounterInterval)
      if (sendCounters) {
        TaskReporter.LOG.debug(s"Heartbeat with sendCounters set to true: $taskAttemptId")
        lastHeartbeatCounterTime = currentTime
      }
      val statusUpdateMsg = getStatusUpdateMsg(sendCounters, finalMsgToSend.nonEmpty)

      // Duration follows the same rule with its own interval and timestamp.
      val sendDuration = finalMsgToSend.nonEmpty ||
          (currentTime - lastHeartbeatDurationTime > sendDurationInterval)
      if (sendDuration) {
        lastHeartbeatDurationTime = currentTime
      }
      val duration: Option[Duration] = if (sendDuration) Some(taskRunner.getDuration(currentTime)) else None

      var reply: HeartbeatReply = null
      var waitAfterReply = false
      var sendHeartbeatSucceeded = false
      var nonFatalCount = 0
      // Up to numSendHeartbeatCount attempts in total, sleeping sleepSendHeartbeat between them;
      // the last failure is rethrown, ending run, and registerTask's handler then terminates the
      // runtime task.
      while (!sendHeartbeatSucceeded) {
        try {
          val result = sendHeartbeat(srcMsgs, routeMsgs, taskAttemptMsgs, finalMsgToSend, statusUpdateMsg, duration)
          reply = result._1
          waitAfterReply = result._2
          sendHeartbeatSucceeded = true
        } catch {
          case e: Throwable if NonFatal(e) =>
            nonFatalCount += 1
            if (nonFatalCount < TaskReporter.numSendHeartbeatCount) {
              TaskReporter.LOG.warn(s"Error in sendHeartbeat() $taskAttemptId, $nonFatalCount, sleep and retry", e)
              Thread.sleep(TaskReporter.sleepSendHeartbeat.toMillis)
            } else {
              TaskReporter.LOG.error(s"sendHeartbeat() failed after ${TaskReporter.numSendHeartbeatCount} attempts: $taskAttemptId")
              throw e
            }
        }
      }
      // The dummy reply may appear only while no final message has been acknowledged.
      assert(reply != dummyHeartbeatReply || !finalMessageSent)

      //// Handle reply below

      // handle UserCodeMessages
      if (reply.routeMessages.nonEmpty || reply.eventMessages.nonEmpty) {
        // The dummy reply has empty lists, so a resend round hands nothing to the TaskRunner.
        taskRunner.handleUserCodeMessages(reply.routeMessages, reply.eventMessages)
      }

      if (reply.terminateRuntimeTask) {
        TaskReporter.LOG.info(s"HeartbeatReply.terminateRuntimeTask true: $taskAttemptId")
        taskRunner.terminateRuntimeTask(false)
      }

      //// termination by final message

      // need to check both finalMessageSent and reply.terminateRuntimeTask
      if (finalMessageSent || reply.terminateRuntimeTask) {
        // Messages still queued at exit are not sent; only their count is logged.
        TaskReporter.LOG.debug(s"Exiting with finalMessageSent $finalMessageSent: $taskAttemptId")
        lock.synchronized {
          val numPendingMsgs = srcQueue.size + routeQueue.size
          if (numPendingMsgs > 0) {
            TaskReporter.LOG.warn(s"Exiting TaskReporter with queue size $numPendingMsgs: $taskAttemptId")
          }
        }
        return
      }

      //// wait for next heartbeat

      if (!taskCancelRequested.get) {
        // waitCond is signalled by notifyTaskSucceeded and setFinalMessage, so a wait ends early
        // when a final message arrives.
        if (waitAfterReply) {
          waitCond.await(amHeartbeatInterval.toMillis, TimeUnit.MILLISECONDS)
        }   // else we received the max number of events, so we do not wait
      } else {
        // After cancellation, a pending final message is sent immediately on the next round
        // without waiting. If none is pending, the loop waits for it as it would between heartbeats.
        val finalMessageEmpty = lock.synchronized { finalMessage.isEmpty }
        if (finalMessageEmpty) {
          TaskReporter.LOG.debug(s"TaskReporter canceled with no final message yet, waiting in HeartbeatLoop for $taskAttemptId")
          waitCond.await(amHeartbeatInterval.toMillis, TimeUnit.MILLISECONDS)
        }
        // wake up immediately and send the final message.  else we keep sending heartbeats with empty queues for a long time.
      }

      // The tail call keeps the stack flat across any number of heartbeats.
      run()
    }

    private def getStatusUpdateMsg(sendCounters: Boolean, existsFinalMsgToSend: Boolean):
        Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]] = {
      if (sendCounters) {
        val taskStatusUpdate = taskRunner.getStatusUpdateEvent
        // send internal counters to AM only if the final message is sent
        if (existsFinalMsgToSend && useFrameworkCounters) {
          // Framework counters are refreshed and added only to the status update that travels with
          // the final message.
          frameworkCounters.synchronized {  // counters is different from frameworkCounters, so no recursive synchronized
            updateFrameworkCounters()
            taskStatusUpdate.counters.incrAllCounters(frameworkCounters)
          }
        }
        Some(TaskRunnerMessage(taskStatusUpdate, taskRunnerMetaData))
      } else {
        None
      }
    }

    private def updateFrameworkCounters(): Unit = {
      gcTimeUpdater.updateGcCounter()
      taskCounterUpdater.updateCounters()
    }

    def addUserCodeMessages(
        srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
        routeMessages: List[(RouteEvent, RouteLogicalInputMetaData)],
        taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {
      lock.synchronized {
        srcQueue ++= srcMessages
        routeQueue ++= routeMessages
        taskAttemptQueue ++= taskAttemptMessages
      }
    }

    /**
     * Replaces any pending final message without consulting notifyTaskFailedCalled, then wakes the
     * loop.
     */
    def notifyTaskSucceeded(taskAttemptId: TaskAttemptID): Unit = {
      assert(taskAttemptId == this.taskAttemptId)
      TaskReporter.LOG.debug(s"HeartbeatLoop.notifyTaskSucceeded: $taskAttemptId")
      val newFinalMessage: TaskRunnerMessage[TaskRunnerEventTaskCompleted] =
        TaskRunnerMessage(TaskRunnerEventTaskSucceeded, taskRunnerMetaData)
      lock.synchronized {
        finalMessage = Some(newFinalMessage)
      }
      waitCond.signal()
    }

    def notifyTaskFailed(taskAttemptId: TaskAttemptID, th: Throwable, isFatal: Boolean): Unit = {
      setFinalMessage(taskAttemptId, Utils.expandToStackTrace(th), isFatal, printDiagnostic = true)
    }

    def notifyTaskFailedPayload(taskAttemptId: TaskAttemptID, payload: String, isFatal: Boolean): Unit = {
      setFinalMessage(taskAttemptId, payload, isFatal, printDiagnostic = false)
    }

    /**
     * diagnostic is by-name. The stack trace is not expanded at all for a repeated failure
     * notification.
     */
    private def setFinalMessage(taskAttemptId: TaskAttemptID, diagnostic: => String,
        isFatal: Boolean, printDiagnostic: Boolean): Unit = {
      assert(taskAttemptId == this.taskAttemptId)
      // Only the first failure notification takes effect; later ones return before the by-name
      // diagnostic is ever evaluated.
      if (!notifyTaskFailedCalled.compareAndSet(false, true)) {
        TaskReporter.LOG.warn(s"notifyTaskFailed() already called: $taskAttemptId")
        return
      }

      // update isFatal
      val isFatalFinal = if (containerShutdownInitiated.get) {
        // Once container shutdown has begun, the failure is always reported as non-fatal.
        false
      } else {
        isFatal
      }

      // With printDiagnostic the by-name diagnostic is evaluated here and again when building the
      // event below, so a stack trace is expanded twice.
      val msg = if (printDiagnostic) s"notifyTaskFailed(): $taskAttemptId $isFatalFinal, TaskRunnerEventTaskFailed($diagnostic)"
        else s"notifyTaskFailed(): $taskAttemptId $isFatalFinal"
      TaskReporter.LOG.info(msg)

      val taskRunnerEvent = TaskRunnerEventTaskFailed(diagnostic, isFatalFinal)

      val newFinalMessage: TaskRunnerMessage[TaskRunnerEventTaskCompleted] =
        TaskRunnerMessage(taskRunnerEvent, taskRunnerMetaData)
      lock.synchronized {
        finalMessage = Some(newFinalMessage)
      }
      // Wakes the loop so the failure message is sent without waiting out the heartbeat interval.
      waitCond.signal()
    }
  }
}

private[worker] object TaskReporter {
  val LOG = Logger(LoggerFactory.getLogger(classOf[TaskReporter].getSimpleName))

  /**
   * Total send attempts per heartbeat, counting the first.
   */
  val numSendHeartbeatCount = 3

  /**
   * Pause between failed send attempts.
   */
  val sleepSendHeartbeat = 1.second
}
