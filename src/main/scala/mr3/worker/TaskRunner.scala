/*
 * Runs one task attempt in a worker and links its RuntimeTask to the TaskReporter in both
 * directions. run() registers this runner with the reporter, then runs the runtime task, which
 * completes the taskResult promise. User-code messages leaving the task pass through
 * addUserCodeMessages, which sorts them into route, task-attempt and other messages before
 * forwarding them. Messages arriving from the reporter come back through handleUserCodeMessages.
 * Every failure path goes through terminateRuntimeTask, which interrupts the task at most once,
 * and then notifies the reporter.
 */
package mr3.worker

import java.util.concurrent.atomic.AtomicBoolean

import mr3.MR3Runtime
import mr3.api.common.{AMDestMetaData, LogicalOutputCompositeMetaData, LogicalOutputDestLogicalInputMetaData, LogicalOutputSourceMetaData, LogicalOutputUnitMetaData, Logger, MR3Exception, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import mr3.api.{CompositeEventToLogicalInput, EventToLogicalInput, RuntimeEnv, UserCodeEvent}
import mr3.api.worker.{TaskRunnerContext, TaskRunnerUmbilical}
import mr3.common.Message
import mr3.communicator.ContainerCommandRunTask
import mr3.dag.TaskAttemptUserCodeEvent
import org.slf4j.LoggerFactory

import scala.concurrent.Promise
import scala.concurrent.duration.Duration

private[worker] object TaskRunner {
  val LOG = Logger(LoggerFactory.getLogger(classOf[TaskRunner].getSimpleName))
}

/**
 * Methods the TaskReporter side uses on a runner: a status snapshot, elapsed time, and delivery of
 * incoming user-code messages.
 */
private[worker] trait TaskReporterCallback {
  def getStatusUpdateEvent: TaskRunnerEventTaskStatusUpdate
  def getDuration(currentTime: Duration): Duration
  def handleUserCodeMessages(routeMessages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)], eventMessages: Iterable[Message[UserCodeEvent, AMDestMetaData]]): Unit
}

private[worker] class TaskRunner (
  taskRunnerContext: TaskRunnerContext,
  val runTask: ContainerCommandRunTask,
  val taskReporter: TaskReporter,
  val taskBatch: TaskBatch,
  val taskResult: Promise[TaskResult],
  terminationChecker: Option[(TaskRunner, Boolean) => Unit],
  startTime: Duration,
  val taskResultCallbackStarted: AtomicBoolean)
  extends TaskReporterCallback with TaskRunnerUmbilical {

  import TaskRunner._

  /**
   * The runtime task is built from the first element of taskSpec and receives this runner, so the
   * umbilical methods below are its way back out.
   */
  val runtimeTask: RuntimeTask = new LogicalIOProcessorRuntimeTask(taskRunnerContext, runTask.taskSpec._1, runTask.taskAttemptId, this, taskBatch)
  /**
   * Volatile because it is written by the fatal-error paths and read by addUserCodeMessages on
   * other calls; once set it is never cleared, so all later outgoing messages are dropped.
   */
  @volatile private[this] var signaledFatalError: Boolean = false
  private[this] val runtimeTaskTerminated: AtomicBoolean = new AtomicBoolean(false)   // used by terminateRuntimeTask()

  LOG.info("TaskRunner created for " + runTask.taskAttemptId + " with max heap " + taskRunnerContext.taskHeapMemoryBytes)

  ///////////////////////////////////////////////////////////////////////
  //                                                                   //
  //  BEGIN: TaskRunnerUmbilical                                       //
  //                                                                   //
  ///////////////////////////////////////////////////////////////////////

  override def getStatusUpdateEvent: TaskRunnerEventTaskStatusUpdate = {
    new TaskRunnerEventTaskStatusUpdate(runtimeTask.getCounters, runtimeTask.taskStatistics)
  }

  /**
   * Sorts one batch of events by type. A composite event with start 3 and count 2 becomes its
   * encoded base event with LogicalOutputCompositeMetaData(outputName, 3, 2). A single event with
   * srcOutputIndex 5 becomes LogicalOutputUnitMetaData(outputName, 5).
   */
  override def addUserCodeMessages(events: List[UserCodeEvent], eventMetaData: RuntimeTaskSourceMetaData): Unit = {
    if (!signaledFatalError) {
      val srcMessages = new scala.collection.mutable.ListBuffer[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]
      val routeMessages = new scala.collection.mutable.ListBuffer[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]
      val taskAttemptMessages = new scala.collection.mutable.ListBuffer[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]
      events.foreach { event =>
        event match {
          // The composite case is tested before the single-event case, so a composite event never
          // gets unit metadata. Both route cases require LogicalOutputSourceMetaData and otherwise
          // fail the assert.
          case cevent: CompositeEventToLogicalInput =>
            assert(eventMetaData.isInstanceOf[LogicalOutputSourceMetaData])
            val srcMetaData = eventMetaData.asInstanceOf[LogicalOutputSourceMetaData]
            val srcOutputIndexStart = cevent.getSrcOutputIndexStart
            val count = cevent.getSrcOutputCount
            val e = cevent.getBaseEventToLogicalInput
            val compMetaData = new LogicalOutputCompositeMetaData(srcMetaData.outputName, srcOutputIndexStart, count)
            routeMessages += ((MR3Runtime.env.encodeEvent(e), compMetaData))
          case levent: EventToLogicalInput =>
            assert(eventMetaData.isInstanceOf[LogicalOutputSourceMetaData])
            val srcMetaData = eventMetaData.asInstanceOf[LogicalOutputSourceMetaData]
            val srcOutputIndex = levent.srcOutputIndex
            val newMetaData = new LogicalOutputUnitMetaData(srcMetaData.outputName, srcOutputIndex)
            routeMessages += ((MR3Runtime.env.encodeEvent(levent), newMetaData))
          case tevent: TaskAttemptUserCodeEvent => {
            taskAttemptMessages += Message(tevent, eventMetaData)
          }
          // Anything not routed to a logical input or a task attempt keeps the caller's metadata
          // unchanged.
          case _ =>
            srcMessages += Message(event, eventMetaData)
        }
      }
      // The reporter gets one call per batch with all three lists, any of which may be empty.
      taskReporter.addUserCodeMessages(runTask.taskAttemptId, srcMessages.toList, routeMessages.toList, taskAttemptMessages.toList)
    }
  }

  override def setSignaledFatalError(): Unit = {
    signaledFatalError = true
  }

  override def canCommit(): Boolean = {
    taskReporter.canCommit(runTask.taskAttemptId)
  }

  /**
   * Interrupts before notifying. The reporter is still notified even if another path already
   * terminated the task.
   */
  override def reportFailure(ex: Exception): Unit = {
    LOG.warn("RuntimeTask reports failure: " + runTask.taskAttemptId, ex)
    terminateRuntimeTask(isFatal = false)
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, ex, isFatal = false)
  }

  override def reportFailureWithPayload(payload: String, isFatal: Boolean): Unit = {
    LOG.warn("RuntimeTask reports failure with payload: " + runTask.taskAttemptId + ", " + isFatal)
    terminateRuntimeTask(isFatal)
    taskReporter.notifyTaskFailedPayload(runTask.taskAttemptId, payload, isFatal)
  }

  /**
   * Same sequence as reportFailure: a non-fatal termination, then a non-fatal failure notice.
   */
  override def killSelf(ex: Exception): Unit = {
    LOG.warn("RuntimeTask kills itself: " + runTask.taskAttemptId, ex)
    terminateRuntimeTask(isFatal = false)
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, ex, isFatal = false)
  }

  override def signalFatalError(th: Throwable, msg: String): Unit = {
    val fatalMessage = "Fatal error signaled from RuntimeTask: " + runTask.taskAttemptId + ", " + msg
    if (th != null) {
      LOG.error(fatalMessage, th)
    } else {
      LOG.error(fatalMessage)
    }

    // The flag is set before termination, so messages added while the task is interrupted are
    // dropped.
    signaledFatalError = true
    terminateRuntimeTask(isFatal = true)
    // th may be null, since the null case is handled for logging above.
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, new MR3Exception(msg, th), isFatal = true)
  }

  ///////////////////////////////////////////////////////////////////////
  //                                                                   //
  //  END: TaskRunnerUmbilical                                         //
  //                                                                   //
  ///////////////////////////////////////////////////////////////////////

  def run(): Unit = {
    LOG.debug("TaskRunner.run() starts: " + runTask.taskAttemptId)
    // Registration comes first, so the reporter already holds this runner when the runtime task
    // starts. An exception from either call fails the promise with this runner attached, without
    // going through the fatal-error path.
    try {
      taskReporter.registerTask(runTask.taskSpec._1, runTask.taskAttemptId, this)
      runtimeTask.run(taskResult)
    } catch {
      // just signal task failure, but do not try any calls to handleFatalError()
      case ex: Exception =>
        LOG.error("Exception from runtimeTask.run() for " + runTask.taskAttemptId, ex)
        taskResult.failure(new TaskResultException(this, ex))
    }
  }

  def cleanupRuntimeTask(): Unit =
    runtimeTask.cleanup()

  // return true iff the current thread called runtimeTask.interruptRuntimeTask()
  def terminateRuntimeTask(isFatal: Boolean): Boolean = {
    // Only the caller that wins the compareAndSet runs the termination checker and the interrupt,
    // so the checker sees the isFatal value of the first call only. The checker runs before the
    // interrupt.
    if (runtimeTaskTerminated.compareAndSet(false, true)) {
      terminationChecker.foreach { checker => checker(this, isFatal) }
      runtimeTask.interruptRuntimeTask()  // accept only the first call; ignore subsequent calls
      true
    } else {
      // duplicate call to terminateRuntimeTask(), which should be ignored
      LOG.warn("TaskRunner.terminateRuntimeTask() already called: " + runTask.taskAttemptId)
      false
    }
  }

  ///////////////////////////////////////////////////////////////////////
  //                                                                   //
  //  BEGIN: TaskReporterCallback                                      //
  //                                                                   //
  ///////////////////////////////////////////////////////////////////////

  override def getDuration(currentTime: Duration): Duration = {
    // Elapsed time of this attempt, measured against the start time given at construction.
    currentTime - startTime
  }

  override def handleUserCodeMessages(routeMessages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)], eventMessages: Iterable[Message[UserCodeEvent, AMDestMetaData]]): Unit = {
    // Route events were encoded with MR3Runtime.env.encodeEvent when they were sent and are
    // decoded here before delivery.
    val decodedRouteMessages = routeMessages.map { p =>
      val event = MR3Runtime.env.decodeEvent(p._1)
      Message(event, p._2)
    }
    // Route messages are handed to the runtime task before the other event messages.
    runtimeTask.handleUserCodeMessages(decodedRouteMessages)
    runtimeTask.handleUserCodeMessages(eventMessages)
  }

  ///////////////////////////////////////////////////////////////////////
  //                                                                   //
  //  END: TaskReporterCallback                                        //
  //                                                                   //
  ///////////////////////////////////////////////////////////////////////
}
