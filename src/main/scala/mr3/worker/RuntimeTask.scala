/*
 * Runs one task attempt on a worker. It builds the logical inputs, outputs, merged inputs and
 * processor, initializes the inputs and outputs in parallel, and can auto-start the inputs. It
 * then runs the processor, closes everything, and completes a Promise with success or failure. A
 * state enumeration guarded by one lock decides the race between the run path, which executes on
 * the task execution context, and interruptRuntimeTask, called from another thread. User-code
 * events arriving through handleUserCodeMessages or handleProcessorEvent go to an asynchronous
 * handler that routes each one by its destination metadata. Counters are kept per vertex name and
 * summed on request.
 */
package mr3.worker

import java.util.concurrent.CountDownLatch

import coop.plausible.nx.UncheckedExceptions
import mr3._
import mr3.api.common._
import mr3.api.worker._
import mr3.common.{AsyncHandling, Message, Utils}
import mr3.dag.TaskStatisticsWrite
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContextExecutorService, Future, Promise}

/**
 * RuntimeTask for a task assigned to a TaskRunner.
 */
private[worker] trait RuntimeTask extends ProcessorEventHandler {
  def getProgress: Float
  def getCounters: TezCounters
  def run(taskResult: Promise[TaskResult])
  def handleUserCodeMessages(messages: Iterable[Message[api.UserCodeEvent, DestMetaData]])
  def interruptRuntimeTask()
  def cleanup()
  def getLogicalInput(inputName: String): Option[api.worker.LogicalInput]
  def getMergedLogicalInput(groupName: String): Option[api.worker.MergedLogicalInput]

  def taskStatistics: TaskStatisticsWrite
}

private[worker] object RuntimeTask {

  val LOG = Logger(LoggerFactory.getLogger(classOf[RuntimeTask].getSimpleName))
  // state transition: New -> Initializing -> Initialized -> Running -> Closing -> (Succeeded | Failed)
  // Interrupted can come at any time.

  // A task is Interrupted if interruptRuntimeTask() is called.
}

/**
 * Succeeded, Failed and Interrupted are terminal. An interrupt arriving after Succeeded or Failed
 * leaves the state unchanged.
 */
private[worker] object RuntimeTaskState extends Enumeration {
  val New, Initializing, Initialized, Running, Closing, Failed, Succeeded, Interrupted = Value
}

private[worker] class LogicalIOProcessorRuntimeTask(
  taskRunnerContext: TaskRunnerContext,
  taskSpec: TaskSpec,
  taskAttemptId: api.TaskAttemptID,
  taskRunner: TaskRunner,
  taskBatch: TaskBatch) extends RuntimeTask with api.worker.RuntimeTaskUmbilical {

  import RuntimeTask._

  /**
   * Volatile because setProgress is called by the processor's code while getProgress is read from
   * other threads, with no lock between them.
   */
  @volatile private[this] var progress: Float = 0.0f

  // Guards the race between run() and interruptRuntimeTask()
  //
  // >> transition by run()
  // New -> Initializing -> Initialized -> Running -> Closing -> Succeeded
  // Initializing | Initialized | Running | Closing -> Failed
  //
  // >> transition by interruptRuntimeTask()
  // New | Initializing | Initialized | Running | Closing -> Interrupted
  //
  // All state transitions should be done by holding stateLock.
  private[this] val stateLock = new Object
  /**
   * Read and written only inside stateLock.synchronized blocks, including in the transition
   * helpers and in interruptRuntimeTask.
   */
  private[this] var taskState = RuntimeTaskState.New

  // runtimeTaskThread is protected by stateLock.
  private[this] var runtimeTaskThread: Thread = null

  // one TezCounters for the vertex and for each input/output vertex
  private[this] val countersMap: Map[String, TezCounters] = {
    // Keys are vertex names, and later maps in the chain replace earlier entries on the same key.
    // A name that appears as both an input and an output vertex therefore ends up with a single
    // shared TezCounters.
    Map(taskSpec.vertexCommonTaskSpec.vertexName -> new TezCounters) ++
      taskSpec.inputSpecs.map { is => is.srcVertexName -> new TezCounters }.toMap ++
      taskSpec.outputSpecs.map { os => os.destVertexName -> new TezCounters }.toMap
  }

  /**
   * Assigned once in run() before any initializer starts. Until then it is null, so
   * getLogicalInput and event routing depend on run() having reached that point.
   */
  private[this] var logicalInputs: Map[String, (api.worker.LogicalInput, LogicalInputSourceMetaData)] = _
  private[this] var logicalOutputs: Map[String, (api.worker.LogicalOutput, LogicalOutputSourceMetaData)] = _
  /**
   * Built after logicalInputs, because each merged input wraps LogicalInputs looked up by vertex
   * name.
   */
  private[this] var mergedLogicalInputs: Map[String, api.worker.MergedLogicalInput] = _

  // processor stays null until it is created in run(); interruptRuntimeTaskThread() checks for null.
  private[this] var processor: api.worker.Processor = _

  // to record the data size and the number of items for each input/output vertex.
  val taskStatistics = new TaskStatisticsWrite(
    taskSpec.inputSpecs.map(_.srcVertexName) ++ taskSpec.outputSpecs.map(_.destVertexName))

  /**
   * Created with the task, initialized in transitionToRunning under stateLock, and closed in
   * cleanup().
   */
  private[this] val runtimeTaskEnv = MR3Runtime.env.createRuntimeTaskEnv(
    taskRunnerContext, taskSpec, taskAttemptId, taskUgi, taskBatch.handlerExecutionContext)

  private def taskUgi = taskBatch.taskUgi

  // UserCodeEvents are handled asynchronously.
  private[worker] abstract class UserCodeMessageHandler
    extends EventHandler[Iterable[common.Message[api.UserCodeEvent, DestMetaData]]] {

    override def name = s"UserCodeMessageHandler for $taskAttemptId"

    // used by AsyncHandling
    protected def asyncExecutionContext: ExecutionContextExecutorService =
      // Handler work runs on the batch's handler pool, not on the thread executing run().
      taskBatch.handlerExecutionContext

    private[this] def errorMsg(userCodeMsgs: Iterable[common.Message[api.UserCodeEvent, DestMetaData]]) =
      s"RuntimeTask.UserCodeMessageHandler.handle(): $userCodeMsgs"

    @throws[Exception]
    private def handleMessage(msg: common.Message[api.UserCodeEvent, DestMetaData]) {
      // The assert is evaluated only when debug logging is on. It checks that user code runs as
      // the task's user.
      assert(!LOG.isDebugEnabled || Utils.getCurrentUser == taskUgi)
      msg.info match {
        // The event is cast to EventToLogicalInput and its source-output and destination-input
        // indices are rewritten before delivery to the input named in the metadata.
        case data: LogicalOutputMetaData =>
          val finalEvent = msg.event.asInstanceOf[api.EventToLogicalInput].updateSrcOutputDestInputIndex(
            data.srcOutputIndex, data.destInputIndex)
          logicalInputs(data.destLogicalInputName)._1.handleEvents(List(finalEvent))
        // One source event fans out into data.count events with consecutive indices. For example,
        // srcOutputIndexStart 3, destInputIndexStart 10 and count 2 yield (3,10) and (4,11). A
        // count of 0 delivers an empty list.
        case data: ExpandLogicalOutputMetaData =>
          val srcEvent = msg.event.asInstanceOf[api.EventToLogicalInput]
          val finalEvents = new ListBuffer[api.EventToLogicalInput]
          for (count <- 0 until data.count) {
            val newEvent = srcEvent.updateSrcOutputDestInputIndex(
              data.srcOutputIndexStart + count,
              data.destInputIndexStart + count)
            finalEvents += newEvent
          }
          logicalInputs(data.destLogicalInputName)._1.handleEvents(finalEvents.toList)
        // Root input events are delivered unchanged. Metadata not matched by any case raises a
        // MatchError, which handle() catches like any other failure.
        case data: RootInputMetaData =>
          logicalInputs(data.destLogicalInputName)._1.handleEvents(List(msg.event))
        case ToProcessorMetaData =>
          // Relies on processor having been assigned. The handler is started only in
          // transitionToRunning, after run() sets processor.
          processor.handleEvents(List(msg.event))
      }
    }

    override def handle(userCodeMsgs: Iterable[common.Message[api.UserCodeEvent, DestMetaData]]) {
      try {
        // The first exception stops the rest of the batch. It is logged, and the task runner is
        // asked to terminate the task non-fatally.
        userCodeMsgs foreach { msg =>
          // EmptyUserCodeEvent is skipped
          if (msg.event != api.EmptyUserCodeEvent) {
            handleMessage(msg)
          }
        }
      } catch {
        case t: Throwable =>
          LOG.warn(errorMsg(userCodeMsgs), t)
          taskRunner.terminateRuntimeTask(isFatal = false)
      }
    }
  }

  /**
   * setupThread and cleanThread delegate to the processor, so the handler must not be started
   * before processor is set; transitionToRunning keeps that order.
   */
  private[this] val eventHandler = new UserCodeMessageHandler
    with AsyncHandling[Iterable[common.Message[api.UserCodeEvent, DestMetaData]]] {
    override def setupThread() = processor.setupThread()
    override def cleanThread() = processor.cleanThread()
  }

  /**
   * abort() on the tracker is how interruptRuntimeTaskThread releases threads blocked in the two
   * wait methods below.
   */
  private[this] val inputReadyTracker = new InputReadyTracker(
    taskSpec.inputSpecs,
    taskSpec.vertexCommonTaskSpec.groupInputSpecs,
    runtimeTask = this)

  def setLogicalInputReady(inputName: String) {
    inputReadyTracker.setLogicalInputReady(inputName)
  }

  def setMergedLogicalInputReady(groupName: String) {
    inputReadyTracker.setMergedLogicalInputReady(groupName)
  }

  override def waitForAnyInputReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Option[RunLogicalInput] = {
    inputReadyTracker.waitForAnyInputReady(runLogicalInputs, timeoutMillis)
  }

  override def waitForAllInputsReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Boolean = {
    inputReadyTracker.waitForAllInputsReady(runLogicalInputs, timeoutMillis)
  }

  override def setProgress(progress: Float) {
    this.progress = progress
  }

  override def setDataSize(vertexName: String, dataSize: Long) {
    // taskStatistics is keyed by the input and output vertex names, so vertexName must be one of
    // those.
    taskStatistics(vertexName).setDataSize(dataSize)
  }

  override def setNumItems(vertexName: String, numItems: Long) {
    taskStatistics(vertexName).setNumItems(numItems)
  }

  override def getLogicalInput(inputName: String): Option[api.worker.LogicalInput] =
    logicalInputs.get(inputName).map(_._1)

  override def getMergedLogicalInput(groupName: String): Option[api.worker.MergedLogicalInput] =
    mergedLogicalInputs.get(groupName)

  override def getProgress: Float = progress

  override def getCounters: TezCounters = {
    // create a new instance on every call
    val fullCounters = new TezCounters
    // Sums the counters of the task's own vertex and every input and output vertex, leaving the
    // per-vertex instances untouched.
    countersMap.values.foreach { c => fullCounters.incrAllCounters(c) }
    fullCounters
  }

  /**
   * Returns at once. The work runs on taskBatch.taskExecutionContext, and the outcome is reported
   * only through taskResult. Errors bubble outward through three nested try blocks. Each level
   * closes what it owns and rethrows the first error it saw, so the outer catch marks the task
   * Failed.
   */
  override def run(taskResult: Promise[TaskResult]) {
    val runtimeTaskContext = RuntimeTaskContext(
      taskRunnerContext, taskSpec, taskAttemptId,
      taskRunner, runtimeTask = this, runtimeTaskEnv)

    Future {
      assert(!LOG.isDebugEnabled || Utils.getCurrentUser == taskUgi)

      var throwableInRun: Option[Throwable] = None

      // False only when interruptRuntimeTask() already moved the state from New to Interrupted. In
      // that case nothing is created and the promise fails below.
      val transitionedToInitializing = transitionToInitializing()
      if (transitionedToInitializing) {
        try {
          LOG.debug(s"Initializing LogicalInput/Output/Processor for $taskAttemptId")
          logicalInputs = createLogicalInputs(runtimeTaskContext)
          logicalOutputs = createLogicalOutputs(runtimeTaskContext)
          mergedLogicalInputs = createMergedLogicalInputs(runtimeTaskContext)

          var throwableWhileRunning: Option[Throwable] = None
          try {
            // Initializer failures are returned, not thrown. transitionToFailedFromInitializing
            // has by then set Failed, so transitionToInitialized returns false and the processor
            // is never created.
            throwableWhileRunning = initializeLogicalInputOutput()

            // Processor.initialize() is called after all LogicalInputs/Outputs are initialized
            val transitionedToInitialized = transitionToInitialized()

            if (transitionedToInitialized) {
              LOG.info(s"Initializing Processor for $taskAttemptId")
              val p = getProcessor(runtimeTaskContext)
              // Assigned under stateLock because interruptRuntimeTaskThread reads processor under
              // the same lock to decide whether to abort it.
              stateLock.synchronized {
                processor = p
              }

              var throwableInProcessor: Option[Throwable] = None
              try {
                processor.initialize()

                val transitionedToRunning = transitionToRunning()
                if (transitionedToRunning) {
                  val (frameworkLogicalInputs, frameworkLogicalOutputs) = getFrameworkLogicalInputsOutputs

                  val autoStartInput = taskRunnerContext.mr3Conf.getContainerRuntimeAutoStartInput()
                  // Skipped when there are no framework inputs, which also avoids building a
                  // starter pool of size zero.
                  if (autoStartInput && frameworkLogicalInputs.nonEmpty) {
                    LOG.info(s"Auto-starting LogicalInputs for $taskAttemptId")
                    throwableInProcessor = autoStart(frameworkLogicalInputs)
                  }

                  // A failed starter skips processor.run(), but the state still moves to Closing
                  // and the processor is closed in the finally block.
                  if (throwableInProcessor.isEmpty) {
                    LOG.info(s"Running Processor for $taskAttemptId " +
                      s"(${frameworkLogicalInputs}, ${frameworkLogicalOutputs})")
                    processor.run(frameworkLogicalInputs, frameworkLogicalOutputs)
                  }

                  transitionToClosing()
                }
              } catch {
                case t: Throwable =>
                  LOG.warn(s"Processor.initialize/run() or LogicalInput.start() fails: $taskAttemptId", t)
                  throwableInProcessor = Some(t)
              } finally {
                // The processor is closed even when initialize, a starter or run failed. The
                // earlier error wins over a close() error, and either one is rethrown to the
                // enclosing catch.
                val processorResult = closeProcessor()
                throwableInProcessor.orElse(processorResult).foreach(throw _)
              }
            }
          } catch {
            case t: Throwable =>
              throwableWhileRunning = Some(t)
          } finally {
            LOG.info(s"Closing LogicalInput/Output for $taskAttemptId")

            // Passing whether anything failed lets closeLogicalInputOutput suppress the events
            // that close() returns.
            val logicalInputOutputResult = closeLogicalInputOutput(throwableWhileRunning.isDefined)

            // Merged inputs are closed after the LogicalInputs they wrap.
            mergedLogicalInputs.values.foreach(_.close())

            throwableWhileRunning.orElse(logicalInputOutputResult).foreach(throw _)
          }

          // Takes effect only from Closing. If an interrupt or failure changed the state
          // meanwhile, this is a no-op and the promise fails below.
          transitionToSucceeded()
          LOG.info(s"Completed RuntimeTask for $taskAttemptId")
        } catch {
          case t: Throwable =>
            transitionToFailed(t)
            throwableInRun = Some(t)
        }
      } else {
        LOG.warn(s"RuntimeTask already interrupted: $taskAttemptId")
      }

      // Read under stateLock so the state and the promise outcome agree even if
      // interruptRuntimeTask runs concurrently.
      val completedTaskResult = stateLock.synchronized {
        if (taskState == RuntimeTaskState.Succeeded) {
          taskResult.trySuccess(TaskResult(taskRunner))
        } else if (taskState == RuntimeTaskState.Failed || taskState == RuntimeTaskState.Interrupted) {
          // An Interrupted task that threw nothing gets a generic MR3Exception as its failure
          // cause.
          val finalThrowable = throwableInRun.getOrElse(new MR3Exception("RuntimeTask interrupted"))
          taskResult.tryFailure(TaskResultException(taskRunner, finalThrowable))
        } else {
          assert(false)
          true
        }
      }

      // trySuccess and tryFailure return false when the promise was already completed elsewhere.
      if (!completedTaskResult) {
        LOG.warn(s"TerminationChecker already removed TaskRunner: $taskAttemptId")
      }
    } (taskBatch.taskExecutionContext)
  }

  ////////// state transitions during run()

  private def transitionToInitializing(): Boolean = stateLock.synchronized[Boolean] {
    // Records the executing thread so an interrupt can hand it to processor.abort. Any state other
    // than New or Interrupted at this point is a broken invariant.
    if (taskState == RuntimeTaskState.New) {
      assert(runtimeTaskThread == null)
      taskState = RuntimeTaskState.Initializing
      runtimeTaskThread = Thread.currentThread()
      true
    } else if (taskState == RuntimeTaskState.Interrupted) {
      // interruptRuntimeTask() has been called
      false
    } else {
      assert(false)
      false
    }
  }

  private def transitionToInitialized(): Boolean = stateLock.synchronized[Boolean] {
    // Like the other run-path transitions, it returns false on Failed or Interrupted so run()
    // skips the remaining phases.
    if (taskState == RuntimeTaskState.Initializing) {
      taskState = RuntimeTaskState.Initialized
      true
    } else if (taskState == RuntimeTaskState.Failed || taskState == RuntimeTaskState.Interrupted) {
      // Failed by an initializer, or Interrupted by interruptRuntimeTask()
      false
    } else {
      assert(false)
      false
    }
  }

  private def transitionToRunning(): Boolean = stateLock.synchronized[Boolean] {
    if (taskState == RuntimeTaskState.Initialized) {
      // The environment is initialized and the event handler started inside the lock, before the
      // state becomes Running. An interrupt that sees Running can therefore always stop a started
      // handler.
      runtimeTaskEnv.initialize()
      eventHandler.startHandler()
      taskState = RuntimeTaskState.Running
      true
    } else if (taskState == RuntimeTaskState.Failed || taskState == RuntimeTaskState.Interrupted) {
      // can be Interrupted by interruptRuntimeTask()
      false
    } else {
      assert(false)
      false
    }
  }

  private def transitionToClosing() = stateLock.synchronized[Unit] {
    if (taskState == RuntimeTaskState.Running) {
      taskState = RuntimeTaskState.Closing
    } else if (taskState == RuntimeTaskState.Failed || taskState == RuntimeTaskState.Interrupted) {
      // can be Interrupted by interruptRuntimeTask()
    } else {
      assert(false)
    }
  }

  private def transitionToSucceeded() = stateLock.synchronized[Unit] {
    if (taskState == RuntimeTaskState.Closing) {
      // The handler was started in transitionToRunning, so it is stopped on the way to Succeeded.
      eventHandler.stopHandler()
      taskState = RuntimeTaskState.Succeeded
    } else if (taskState == RuntimeTaskState.Failed || taskState == RuntimeTaskState.Interrupted) {
    } else {
      assert(false)
    }
  }

  @throws[MR3Exception]
  private def transitionToFailedFromInitializing(inputOutputName: String, th: Throwable) = stateLock.synchronized[Unit] {
    // Called on an initializer thread. Throwing here fails that initializer's future, and so the
    // combined Future, which initializeLogicalInputOutput then reports.
    if (taskState == RuntimeTaskState.Initializing) {
      val msg = s"Failed to initialize $inputOutputName"
      LOG.error(msg, th)
      taskState = RuntimeTaskState.Failed
      throw new MR3Exception(msg, th)
    } else if (taskState == RuntimeTaskState.Interrupted) {
      // After an interrupt the error is only logged, and the initializer's future completes
      // normally.
      LOG.warn(s"Already transitioned to ${RuntimeTaskState.Interrupted}: $taskAttemptId", th)
    } else {
      assert(false)
    }
  }

  private def transitionToFailed(th: Throwable) = stateLock.synchronized[Unit] {
    taskState match {
      // The event handler is stopped only from Running or Closing, because it is started just when
      // entering Running.
      case RuntimeTaskState.Initializing | RuntimeTaskState.Initialized =>
        LOG.error(s"RuntimeTask.run() in $taskState with $th")
        taskState = RuntimeTaskState.Failed
      case RuntimeTaskState.Running | RuntimeTaskState.Closing =>
        LOG.error(s"RuntimeTask.run() in $taskState with $th")
        eventHandler.stopHandler()
        taskState = RuntimeTaskState.Failed
      case RuntimeTaskState.Failed =>
        LOG.warn(s"Already transitioned to ${RuntimeTaskState.Failed}: $taskAttemptId, ignoring $th")
      case RuntimeTaskState.Interrupted =>
        LOG.warn(s"Already transitioned to ${RuntimeTaskState.Interrupted}: $taskAttemptId, ignoring $th")
      case _ =>
        assert(false)
    }
  }

  ////////// initialize/run/close LogicalInputs/Outputs

  @throws[InterruptedException]
  private def initializeLogicalInputOutput(): Option[Throwable] = {
    // Written on a pool thread and read after latch.await(); the latch's countDown/await pair
    // makes the write visible to the waiting thread.
    var throwableFromInitializers: Option[Throwable] = None
    // With no inputs or outputs, no pool is created and None is returned.
    if (logicalInputs.nonEmpty || logicalOutputs.nonEmpty) {
      LOG.info(s"Initializing LogicalInput/Output for $taskAttemptId")

      // One thread per input and output spec, so every initializer can run at the same time.
      val initializerExecutionContext = Utils.newFixedThreadPool(
        taskSpec.inputSpecs.size + taskSpec.outputSpecs.size,
        s"$taskAttemptId initializer",
        rethrow = true,
        Some(taskUgi))
      try {
        val initializers = createInitializers(initializerExecutionContext)
        // The latch is counted down once, by whichever callback fires, on success or on failure.
        val latch = new CountDownLatch(1)
        initializers.foreach { _ =>
          LOG.debug(s"Initializers completed for $taskAttemptId")
          latch.countDown()
        }(initializerExecutionContext)

        initializers.failed.foreach { ex =>
          LOG.warn(s"Initializers failed for $taskAttemptId", ex)
          if (throwableFromInitializers.isEmpty) {
            throwableFromInitializers = Some(ex)
          }
          latch.countDown()
        }(initializerExecutionContext)

        // Blocks the run thread until all initializers finish or the combined future fails.
        // InterruptedException propagates to run().
        latch.await()
      } finally {
        assert(!initializerExecutionContext.isShutdown)
        // shutdownNow also tries to stop initializers still running after a failure.
        initializerExecutionContext.shutdownNow()
      }
    }
    throwableFromInitializers
  }

  private def createLogicalInputs(
    runtimeTaskContext: RuntimeTaskContext): Map[String, (api.worker.LogicalInput, LogicalInputSourceMetaData)] = {
    // Keyed by source vertex name. The spec's position in inputSpecs is passed as its index, and
    // specs with the same name keep only the last entry.
    taskSpec.inputSpecs.zipWithIndex.map { case (is, index) =>
      val metaData = LogicalInputSourceMetaData(is.srcVertexName)
      val logicalInput = MR3Runtime.env.getLogicalInput(
        runtimeTaskContext, countersMap(is.srcVertexName), is, index, metaData)
      is.srcVertexName -> (logicalInput, metaData)
    }.toMap
  }

  private def createLogicalOutputs(
    runtimeTaskContext: RuntimeTaskContext): Map[String, (api.worker.LogicalOutput, LogicalOutputSourceMetaData)] = {
    taskSpec.outputSpecs.zipWithIndex.map { case (os, index) =>
      val srcMetaData = LogicalOutputSourceMetaData(os.destVertexName)
      val logicalOutput = MR3Runtime.env.getLogicalOutput(
        runtimeTaskContext, countersMap(os.destVertexName), os, index, srcMetaData)
      os.destVertexName -> (logicalOutput, srcMetaData)
    }.toMap
  }

  private def createMergedLogicalInputs(runtimeTaskContext: RuntimeTaskContext) = {
    taskSpec.vertexCommonTaskSpec.groupInputSpecs.map { gis =>
      gis.groupName -> MR3Runtime.env.getMergedLogicalInput(runtimeTaskContext, gis,
        gis.vertexNames.map { name => logicalInputs(name)._1 })
    }.toMap
  }

  private def createInitializers(iec: ExecutionContextExecutorService): Future[List[Unit]] = {
    val inputInitializers = createInputInitializers(iec)
    val outputInitializers = createOutputInitializers(iec)

    // The combined future fails if any initializer fails.
    Future.sequence(inputInitializers ++ outputInitializers)(implicitly, iec)
  }

  @UncheckedExceptions
  private def createInputInitializers(iec: ExecutionContextExecutorService): List[Future[Unit]] = {
    taskSpec.inputSpecs.map { inputSpec =>
      val inputName = inputSpec.srcVertexName
      val (logicalInput, eventMetaData) = logicalInputs(inputName)
      // Each initializer starts running on iec as soon as it is created.
      Future {
        handleInputOutputInitializers(inputName, {
          LOG.debug(s"Initializing LogicalInput $inputName")
          assert(!LOG.isDebugEnabled || Utils.getCurrentUser == taskUgi)
          val userCodeEvents = logicalInput.initialize()
          // Events returned by initialize() are forwarded to the task runner tagged with this
          // input's source metadata.
          sendEvents(userCodeEvents, eventMetaData)
        })
      } (iec)
    }
  }

  @UncheckedExceptions
  private def createOutputInitializers(iec: ExecutionContextExecutorService): List[Future[Unit]] = {
    taskSpec.outputSpecs.map { outputSpec =>
      val outputName = outputSpec.destVertexName
      val (logicalOutput, eventMetaData) = logicalOutputs(outputName)
      Future {
        handleInputOutputInitializers(outputName, {
          LOG.debug(s"Initializing LogicalOutput $outputName")
          assert(!LOG.isDebugEnabled || Utils.getCurrentUser == taskUgi)
          val userCodeEvents = logicalOutput.initialize()
          sendEvents(userCodeEvents, eventMetaData)
        })
      } (iec)
    }
  }

  @throws[MR3Exception]
  private def handleInputOutputInitializers(inputOutputName: String, action: => Unit) {
    try {
      action
    } catch {
      case t: Throwable =>
        transitionToFailedFromInitializing(inputOutputName, t)
    }
  }

  private def getProcessor(runtimeTaskContext: RuntimeTaskContext): api.worker.Processor = {
    MR3Runtime.env.getProcessor(runtimeTaskContext, countersMap(taskSpec.vertexCommonTaskSpec.vertexName))
  }

  // LogicalInputs in MergedLogicalInputs are NOT included in frameworkLogicalInputs
  private def getFrameworkLogicalInputsOutputs: (
    Map[String, api.worker.FrameworkLogicalInput],
      Map[String, api.worker.FrameworkLogicalOutput]) = {
    // For example, a group g over vertices a and b, with inputs a, b and c, yields framework
    // inputs g and c.
    val logicalInputsInMerged = taskSpec.vertexCommonTaskSpec.groupInputSpecs.flatMap { groupSpec =>
      groupSpec.vertexNames
    }
    val frameworkLogicalInputs = (
      taskSpec.vertexCommonTaskSpec.groupInputSpecs.map { gis =>
      gis.groupName -> mergedLogicalInputs(gis.groupName)
      } ++
      taskSpec.inputSpecs.map {
        _.srcVertexName }.filterNot { logicalInputsInMerged.contains(_) }.map { inputName =>
        inputName -> logicalInputs(inputName)._1
      }).toMap

    val frameworkLogicalOutputs = taskSpec.outputSpecs.map {
      _.destVertexName }.map { outputName =>
      outputName -> logicalOutputs(outputName)._1
    }.toMap
    (frameworkLogicalInputs, frameworkLogicalOutputs)
  }

  @throws[InterruptedException]
  private def autoStart(frameworkLogicalInputs: Map[String, api.worker.FrameworkLogicalInput]): Option[Throwable] = {
    var throwableFromStarters: Option[Throwable] = None
    val starterExecutionContext = Utils.newFixedThreadPool(
      frameworkLogicalInputs.size, s"$taskAttemptId starter", rethrow = true, Some(taskUgi))

    try {
      val starters = createStarters(frameworkLogicalInputs, starterExecutionContext)
      val latch = new CountDownLatch(1)
      starters.foreach { _ =>
        LOG.debug(s"Starters completed for $taskAttemptId")
        latch.countDown()
      } (starterExecutionContext)

      starters.failed.foreach { ex =>
        LOG.warn(s"Starters failed for $taskAttemptId", ex)
        if (throwableFromStarters.isEmpty) {
          throwableFromStarters = Some(ex)
        }
        latch.countDown()
      } (starterExecutionContext)

      latch.await()
    } finally {
      assert(!starterExecutionContext.isShutdown)
      starterExecutionContext.shutdownNow()
    }
    throwableFromStarters
  }

  private def createStarters(
      frameworkLogicalInputs: Map[String, api.worker.FrameworkLogicalInput],
      sec: ExecutionContextExecutorService): Future[Iterable[Unit]] = {
    val starters: Iterable[Future[Unit]] = frameworkLogicalInputs map { case (name, input) =>
      Future {
        try {
          LOG.debug(s"Starting LogicalInput $name")
          input.start()
        } catch {
          case t: Throwable =>
            // Wraps the error so the failure names the input that could not start.
            throw new MR3Exception(s"Failed to start LogicalInput $name", t)
        }
      } (sec)
    }
    Future.sequence(starters)(implicitly, sec)
  }

  private def closeProcessor(): Option[Exception] = {
    LOG.info(s"Closing processor for $taskAttemptId")
    var result: Option[Exception] = None
    try {
      // Only Exception is caught. Other Throwables propagate out of the finally block in run().
      processor.close()
    } catch {
      case ex: Exception =>
        LOG.warn(s"Processor.close() fails", ex)
        result = Some(ex)
    }
    result
  }

  /**
   * Closes every input and then every output, continuing past failures, and returns the first
   * exception. Close events are sent only while the run succeeded and no earlier close has failed.
   * For example, if the second of three inputs fails to close, the third input and all outputs are
   * still closed but their events are dropped.
   */
  private def closeLogicalInputOutput(runFailed: Boolean): Option[Exception] = {
    var result: Option[Exception] = None

    if (runFailed) {
      // if run() fails, block all Events from all inputs/outputs
      blockOutOfBandEventsFromLogicalInputOutput()
    }

    logicalInputs foreach { case (inputName, (logicalInput, eventMetaData)) =>
      LOG.debug(s"LogicalInput.close() on $inputName for $taskAttemptId")
      try {
        val userCodeEvents = logicalInput.close()
        if (!runFailed && result.isEmpty) {
          sendEvents(userCodeEvents, eventMetaData)
        }
      } catch {
        case ex: Exception =>
          LOG.warn(s"LogicalInput.close() fails on $inputName", ex)
          if (result.isEmpty) {
            result = Some(ex)
            // Blocking happens only on the first failure, because result is already set for later
            // ones.
            blockOutOfBandEventsFromLogicalInputOutput()
          }
      }
    }

    logicalOutputs foreach { case (outputName, (logicalOutput, eventMetaData)) =>
      LOG.debug(s"LogicalOutput.close() on $outputName for $taskAttemptId")
      try {
        val userCodeEvents = logicalOutput.close()
        if (!runFailed && result.isEmpty) {
          sendEvents(userCodeEvents, eventMetaData)
        }
      } catch {
        case ex: Exception =>
          LOG.warn(s"LogicalOutput.close() fails on $outputName", ex)
          if (result.isEmpty) {
            result = Some(ex)
            blockOutOfBandEventsFromLogicalInputOutput()
          }
      }
    }
    result
  }

  private def blockOutOfBandEventsFromLogicalInputOutput() {
    LOG.warn(s"Block all Events sent out of band by LogicalInput and LogicalOutput")
    // Sets the task runner's fatal-error signal.
    taskRunner.setSignaledFatalError()
  }

  override def handleUserCodeMessages(messages: Iterable[Message[api.UserCodeEvent, DestMetaData]]) {
    eventHandler.handle(messages)
  }

  override def handleProcessorEvent(event: api.EventToProcessor) {
    // Wraps the processor event with ToProcessorMetaData so the handler routes it to
    // processor.handleEvents.
    val message: Message[api.UserCodeEvent, DestMetaData] = Message(event, ToProcessorMetaData)
    eventHandler.handle(Iterable(message))
  }

  private def sendEvents(events: List[api.UserCodeEvent], eventMetaData: RuntimeTaskSourceMetaData) {
    // Empty event lists are not forwarded to the task runner.
    if (events.nonEmpty) {
      taskRunner.addUserCodeMessages(events, eventMetaData)
    }
  }

  override def interruptRuntimeTask() {
    LOG.info(s"Interrupting RuntimeTask for $taskAttemptId")

    // From New, the state becomes Interrupted directly, so run() creates nothing. From
    // Initializing or Initialized, the thread and any processor are aborted. From Running or
    // Closing, the started event handler is also stopped. After Succeeded or Failed, only the
    // thread reference is dropped. A second interrupt trips the assertion.
    stateLock.synchronized {
      // set Interrupted so as to block future initialization of Processor/LogicalInputs/LogicalOutputs
      if (taskState == RuntimeTaskState.New) {
        assert(runtimeTaskThread == null)
        taskState = RuntimeTaskState.Interrupted
      } else if (taskState == RuntimeTaskState.Initializing || taskState == RuntimeTaskState.Initialized) {
        interruptRuntimeTaskThread()
      } else if (taskState == RuntimeTaskState.Running || taskState == RuntimeTaskState.Closing) {
        eventHandler.stopHandler()
        interruptRuntimeTaskThread()
      } else if (taskState == RuntimeTaskState.Succeeded || taskState == RuntimeTaskState.Failed) {
        runtimeTaskThread = null
      } else if (taskState == RuntimeTaskState.Interrupted) {
        assert(false)
      }
    }
  }

  /**
   * Called only while holding stateLock. The processor is still null before run() assigns it, so
   * only the input tracker is aborted in that window.
   */
  private def interruptRuntimeTaskThread() {
    inputReadyTracker.abort()     // stop waitForAnyInputReady() and waitForAllInputsReady()
    if (processor != null) {
      processor.abort(runtimeTaskThread)
    }
    taskState = RuntimeTaskState.Interrupted
  }

  /**
   * The event handler is not drained. Messages still queued are left unprocessed and only the
   * runtime environment is closed.
   */
  override def cleanup() {
    LOG.info(s"Cleaning up RuntimeTask for $taskAttemptId")

    // do NOT process remaining messages

    runtimeTaskEnv.close()
  }
}

/**
 * Lets callers hand an EventToProcessor to a task. LogicalIOProcessorRuntimeTask queues it through
 * its user-code event handler.
 */
trait ProcessorEventHandler {
  def handleProcessorEvent(event: api.EventToProcessor): Unit
}
