package mr3.dag

import mr3.api.common._
import mr3.api.worker._
import mr3._
import mr3.api.dag._
import mr3.api.{DAGID, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToProcessor, EventToVertexManager, TaskAttemptID, VertexID}
import mr3.api.client._
import mr3.scheduler._
import mr3.common.{AsyncHandling, Message, Utils}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.util.control.NonFatal

abstract private[dag] class WorkerVertexImpl(
  vertexId: VertexID,
  workerVertexSeed: WorkerVertexSeed,
  appContext: AppContext,
  dag: DAG,
  containerGroup: ContainerGroup,
  commitVertexOutputs: Boolean,
  val groupInputSpecs: List[GroupInputSpec])
  extends BaseVertex[WorkerVertexManagerEvent](vertexId, workerVertexSeed, appContext, dag, containerGroup, commitVertexOutputs, groupInputSpecs)
  with WorkerVertex {

  import Vertex._

  /**
   * Recurses through each parent's own set, so inputVertices must be set on every vertex before
   * first access, and the input graph must be acyclic or this never ends. Being lazy, the result
   * is fixed at first use; later setInputVertices calls do not change it.
   */
  lazy val allAncestorVertexIds: Set[VertexID] = {
    val parents = inputVertices.keySet map { _.vertexId }
    val grandParents = inputVertices.keySet flatMap { _.allAncestorVertexIds }
    parents union grandParents
  }

  /**
   * Mirror of allAncestorVertexIds over outputVertices, with the same rules: set output vertices
   * first, no cycles, value fixed at first use.
   */
  lazy val allDescendentVertexIds: Set[VertexID] = {
    val children = outputVertices.keySet map { _.vertexId }
    val grandChildren = outputVertices.keySet flatMap { _.allDescendentVertexIds }
    children union grandChildren
  }

  override private[dag] def updatePriority(newPriority: Int): Unit = {
    priority = newPriority
  }

  override def dagInputExecutionContext = dag.inputExecutionContext

  ///////////////////////////////////////////////////////////////////////////////////////////////

  require(!(taskResource == Utils.emptyMr3Resource), s"WorkerVertex resource cannot be empty: $taskResource")

  val taskEventDispatcher = new TaskEventDispatcher(
    name, appContext) with AsyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]] {
  }

  private[this] val localWorkerMode: Boolean = containerGroup.resourceSchedulerType == ResourceSchedulerTypeLocal

  val rootInputDescriptors: Map[String, RootInput] = workerVertexSeed.rootInputDescriptors

  if (rootInputDescriptors.size > 0) {
    LOG.info("RootInputs with InputInitializer exist for Vertex " + this.seedName)
  }
  private[this] val leafOutputDescriptors: Map[String, LeafOutput] =
    workerVertexSeed.leafOutputDescriptors
  if (leafOutputDescriptors.size > 0) {
    LOG.info("LeafOutput with OutputCommitter exist for Vertex " + this.seedName)
  }
  private[this] val leafOutputSpecs: List[OutputSpec] = (leafOutputDescriptors.values map { leafOutput =>
    OutputSpec(leafOutput.name, leafOutput.outputDescriptor, 0)
  }).toList

  val defaultContainerContext: ContainerContext =
    ContainerContext(
      containerGroup.defaultContainerContext.initialReuseConfig,
      containerGroup.defaultContainerContext.containerOptionEnv,
      dag.dagId, dag.dagUgi, dag.userName)

  val containerLocationProvider: ContainerLocationProvider = containerGroup.taskScheduler.containerViewGroup.containerViewStack

  private[dag] var inputVertices: Map[WorkerVertex, Edge] = _
  private[dag] var outputVertices: Map[WorkerVertex, Edge] = _

  private[this] var sharedOutputs: Set[String] = Set.empty[String]

  def setInputVertices(inputVertices: Map[WorkerVertex, Edge]): Unit = {
    this.inputVertices = inputVertices
  }

  def setOutputVertices(outputVertices: Map[WorkerVertex, Edge]): Unit = {
    this.outputVertices = outputVertices
  }

  /**
   * Stored as a Set, so a name added twice is kept once.
   */
  def addSharedOutputs(newSharedOutputs: List[String]): Unit = {
    sharedOutputs = sharedOutputs ++ newSharedOutputs
  }

  def dagId: DAGID = dag.dagId

  def dagName: String = dag.name

  def dagConf: MR3Conf = dag.dagConf

  var priority: Int = workerVertexSeed.priority

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private[this] var rootInputInitializerManager: RootInputInitializerManager = _

  /**
   * These pending buffers are flushed once and then set to null, so any later append throws
   * instead of being silently queued.
   */
  private[this] var pendingInputInitializerMessages = new ListBuffer[(TaskAttemptID, List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]])]
  private[this] var rootInputEventsReceived: List[String] = List.empty[String]

  private[this] var pendingEventsToVertexManager = new ListBuffer[(Iterable[EventToVertexManager], Option[(String, TaskAttemptID)])]
  private[this] var pendingVertexManagerToLogicalInputMessages = new ListBuffer[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]

  private[this] var pendingLogicalInputMessages = new ListBuffer[(TaskAttemptID, Iterable[(MessageAPI.UserCodeEventProto, RouteLogicalInputMetaData)])]
  private[this] var pendingEventsToProcessor = new ListBuffer[(Iterable[EventToProcessor], Int)]

  private[this] var completedSourceTasks = new ListBuffer[(String, TaskAttemptID)]
  private[this] var pendingTaskBatches = new ListBuffer[List[TaskWithLocationHint]]

  private[this] val definedDependentVertices = mutable.Set.empty[VertexID]
  private[this] val stableRequisiteVertices = mutable.Set.empty[VertexID]
  private[this] val succeededSourceVertices = mutable.Set.empty[VertexID]
  private[this] val succeededDestVertices = mutable.Set.empty[VertexID]

  private[this] var notifiedFinishedScheduling = false

  private[this] val invalidatedTaskAttemptOutputs = mutable.Map.empty[(String, Int, Int), Int]
  private[this] var sentVertexStateUpdateSucceeded: Boolean = false

  private[this] var taskDurationSucceeded = Array.empty[Boolean]
  private[this] var numSucceededDurations: Int = 0
  // Invariant: numSucceededDurations equals the number of true entries in taskDurationSucceeded.
  assert(taskDurationSucceeded.count(x => x) == numSucceededDurations)
  private[this] var numDurationsThresholdForConcurrentRun: Int = _
  private[this] var sumDurationWithinThreshold: Duration = _
  private[this] var avgDurationWithinThreshold: Duration = _
  private[this] var taskConcurrentRunsExecuted = Array.empty[Int]

  private[this] var succeededTime: Option[Long] = None

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private[this] val requisitesDefinedSent = mutable.Set.empty[VertexID]    // Vertex IDs to which DefinedToRequisite has been sent

  private[this] var tasks = Array.empty[WorkerTask]    // dynamically constructed

  /**
   * The seed's hints are cast unchecked; the require below accepts either no hints or exactly one
   * per task.
   */
  private[this] var taskLocationHints: Array[TaskLocationHint] =
    workerVertexSeed.taskLocationHints.asInstanceOf[Array[TaskLocationHint]]
  require(taskLocationHints.isEmpty || taskLocationHints.size == numTasks,
    s"TaskLocationHints must be either empty or of size ${numTasks}: " + taskLocationHints.size)

  /**
   * Starts with a default update for every root input name, so a lookup by root input name finds
   * an entry even before any update arrives.
   */
  private[this] val inputSpecUpdates =
    mutable.Map(rootInputDescriptors.keySet.map(_ -> InputSpecUpdate.defaultInputSpecUpdate)
      .toSeq: _*)

  private[this] var outputCommitters = Map.empty[String, OutputCommitter]   // dynamically constructed; from leafOutputs with OutputCommitter

  private[this] val writeNumTasksScheduleTasksCalledLock = new Object()   // synchronization when writing both numTasks and scheduleTasksCalled

  /**
   * Set only after the tasks array is published under tasksLock, so a reader that sees true also
   * sees the full array.
   */
  @volatile private[this] var tasksInitialized: Boolean = false
  assert(!tasksInitialized || tasks.size == numTasks)
  @volatile private[this] var sentVertexStateUpdateConfigured: Boolean = false
  @volatile private[this] var scheduleTasksCalled: Boolean = false
  @volatile private[this] var initialNumTasksInDefined: Int = numTasks

  override protected def getTasks: Iterable[WorkerTask] = tasksLock.read { tasks.toIterable }

  override def getTask(taskIndex: Int): WorkerTask =
    tasksLock.read {
      assert(0 <= taskIndex && taskIndex < numTasks)
      tasks(taskIndex)
    }

  /**
   * Reads tasks without tasksLock; callers must know tasks are already created. Before that the
   * array is empty and any index throws.
   */
  def getTaskWithoutLock(taskIndex: Int): WorkerTask = tasks(taskIndex)

  private def isNumTasksDefined: Boolean = numTasks != Vertex.unknownNumTasks

  override def getInitialNumTasksInDefined: Int = initialNumTasksInDefined

  override def getInputVertexEdgeProperties: Map[String, EdgeProperty] = {
    inputVertices map { case (v, e) => (v.seedName, e.getEdgeProperty) }
  }

  override def getOutputVertexEdgeProperties: Map[String, EdgeProperty] = {
    outputVertices map { case (v, e) => (v.seedName, e.getEdgeProperty) }
  }

  def inputVerticesCount: Int = inputVertices.size

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def updateWithTaskFinalReport(report: TaskFinalReport): Unit = {
    handleLock.write {
      numSucceededAttempts += report.numSucceededAttempts
      numFailedTaskAttempts += report.numFailedAttempts
      numKilledTaskAttempts += report.numKilledAttempts
    }
  }

  /**
   * Takes no lock, unlike updateWithTaskFinalReport; callers must already hold handleLock for
   * writing.
   */
  private def undoWithTaskFinalReport(report: TaskFinalReport): Unit = {
    numSucceededAttempts -= report.numSucceededAttempts
    numFailedTaskAttempts -= report.numFailedAttempts
    numKilledTaskAttempts -= report.numKilledAttempts
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def transitionToInitializing(): VertexState.Value = {
    assert(VertexState.New :: Nil contains getState, s"${vertexId} ${getState}")
    assert(canStartInitializing(getState), s"${vertexId} ${getState}")

    val newState = try {
      // A manager is created only if some root input has an initializer; otherwise null.
      // transitionToInited asserts null, so a created manager must be cleared before Inited.
      rootInputInitializerManager = if (rootInputDescriptors.values.exists(_.initializerDescriptor.isDefined)) {
          createRootInputInitializerManager()
        } else {
          null
        }
      // Edge properties are set and DefinedToRequisite is tried before the VertexManager exists,
      // so the manager starts with defined edges.
      createDependentEdgeManagers()
      trySendDefinedToRequisite()

      vertexManager = createInitializeWorkerVertexManager()

      dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateInitializing))
      VertexState.Initializing
    } catch {
      case ex: MR3Exception => {
        // an MR3Exception during Initializing is regarded as Vertex failure
        shutdownRootInputInitializerManager()
        pendingInputInitializerMessages = null  // to avoid further messages to VertexManager
        pendingEventsToVertexManager = null     // to avoid further messages to VertexManager
        val message = "Failed to create RootInputInitializerManager or VertexManager for " + seedName
        LOG.error(message, ex)
        VertexState.Failed
      }
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(VertexState.New -> (VertexState.Initializing :: VertexState.Failed :: Nil))))
    newState
  }

  private def transitionToInited(): VertexState.Value = {
    assert(VertexState.Initializing :: Nil contains getState, s"${vertexId} ${getState}")
    assert(canFinishInitializing(getState), s"${vertexId} ${getState}")
    assert(rootInputInitializerManager == null, s"${vertexId}")

    val newState = try {
      initializeOutputCommitters()
      // Children are initialized one level further from the root, and only after this vertex's
      // OutputCommitters are set up.
      outputVertices.keys foreach { _.handle(VertexEventInitialize(distanceFromRoot + 1)) }
      VertexState.Inited
    } catch {
      case ex: AMOutputCommitterException => {
        val message = "Failed to initialize OutputCommitters for Vertex " + seedName
        LOG.error(message, ex)
        VertexState.Failed
      }
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(VertexState.Initializing -> (VertexState.Inited :: VertexState.Failed :: Nil))))
    newState
  }

  private def transitionToReady(): Unit = {
    assert(VertexState.Inited :: Nil contains getState, s"${vertexId} ${getState}")

    setState(VertexState.Ready)

    // Groups completed source tasks by source name, e.g. (A,t1),(B,t2),(A,t3) gives A ->
    // List(t1,t3), B -> List(t2).
    val completedTasksMap =
      completedSourceTasks.toList groupBy { _._1 } map { case (s, l) =>
        (s, l map { _._2 })
      }
    vertexManager.handle(VertexManagerEventOnVertexReady(completedTasksMap))
    completedSourceTasks = null // to avoid further messages to VertexManager

    // A vertex with no inputs has no source to wait for, so the scheduler is told at once.
    if (inputVertices.isEmpty) {
      LOG.info("No source Vertex, notifying TaskScheduler")
      notifyTaskSchedulerSourceComplete()
    }

    // With zero tasks no task event will ever trigger scheduling, so it is done here. The lock
    // keeps this check atomic with writes to numTasks and scheduleTasksCalled.
    writeNumTasksScheduleTasksCalledLock synchronized {
      if (numTasks == 0) {
        trySendVertexEventScheduleTasks()
      }
    }
  }

  override protected def transitionToTerminating(): VertexState.Value = {
    assert(VertexState.Running :: Nil contains getState, s"${vertexId} ${getState}")

    // additional steps required for WorkerVertex
    LOG.info(s"Terminating: sending WorkerTaskEventKillRequest to Tasks in ${logIdentifier}")
    // Scheduling is closed before kill requests go out, so no new task is scheduled after the
    // kill.
    notifyFinishedScheduling()
    sendKillRequestToTasks()

    val newState = VertexState.Terminating
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(VertexState.Running -> (VertexState.Terminating :: Nil))))
    newState
  }

  private def transitionToCommittingSucceededFailed(): VertexState.Value = {
    assert(VertexState.Running :: VertexState.Terminating :: Nil contains getState, s"${vertexId} ${getState}")
    assert(canFinishRunningTerminating(getState), s"${vertexId} ${getState}")

    // additional steps required for WorkerVertex

    val newState = if (handleLock.read { numSucceededTasks } == numTasks) {
      assert(getState() == VertexState.Running)
      commitOutput()
    } else {
      assert(getState == VertexState.Terminating)
      VertexState.Failed
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(VertexState.Running -> (VertexState.Committing :: VertexState.Succeeded :: Nil),
                                            VertexState.Terminating -> (VertexState.Failed :: Nil))))
    newState
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  @throws[AMOutputCommitterException]
  private def initializeOutputCommitters(): Unit = {
    try {
      // The user check runs only when debug logging is on.
      val newOutputCommitters = (leafOutputDescriptors.values filter { _.committerDescriptor.isDefined } map { output: LeafOutput =>
        assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)
        val descriptor = output.committerDescriptor.get
        LOG.info(s"Instantiating OutputCommitter for ${output.name} in Vertex ${logIdentifier} " +
          s"with class ${descriptor.className}")
        val outputCommitter =
          MR3Runtime.env.getOutputCommitter(this, output, dag.dagAppContext)
        LOG.info(s"Initializing OutputCommitter for Output ${output.name} on Vertex ${logIdentifier}")
        outputCommitter.setupOutput()
        (output.name, outputCommitter)
      }).toMap

      // Assigned only after every committer is set up; if any step throws, outputCommitters keeps
      // its old value and the error is wrapped below.
      handleLock.write { outputCommitters = newOutputCommitters }
    } catch {
      case th: Throwable =>
        throw new AMOutputCommitterException("WorkerVertex.initializeOutputCommitters() " + seedName, th)
    }
  }

  @throws[AMInputInitializerException]
  private def createRootInputInitializerManager(): RootInputInitializerManager = {
    LOG.info("Creating RootInputInitializerManager on " + logIdentifier)
    try {
      new RootInputInitializerManager(this, appContext)
    } catch {
      // NonFatal does not match InterruptedException, so it is listed separately to be wrapped as
      // well.
      case e@(NonFatal(_) | _: InterruptedException) =>
        throw new AMInputInitializerException("WorkerVertex.createRootInputInitializerManager() " + seedName, e)
    }
  }

  @throws[AMEdgeManagerException]
  private def createDependentEdgeManagers(): Unit = {
    LOG.info("Creating EdgeManagers to dependent Vertices in " + logIdentifier)

    // Only push edges on the input side and pull edges on the output side get their initial
    // property here. These are the dependent edges, the same ones allDependentsDefined checks.
    inputVertices.values filter { _.mode == PushEdge } foreach { edge =>
      edge.setEdgeProperty(edge.initEdgeProperty)
    }

    outputVertices.values filter { _.mode == PullEdge } foreach { edge =>
      edge.setEdgeProperty(edge.initEdgeProperty)
    }
  }

  @throws[AMVertexManagerException]
  private def createInitializeWorkerVertexManager(): VertexManager[WorkerVertexManagerEvent] = {
    try {
      val pluginDescriptor = workerVertexSeed.vertexManagerPluginDescriptor
      LOG.info(s"Creating WorkerVertexManager using ${pluginDescriptor.className} on " + logIdentifier)
      assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)
      val newVertexManager = MR3Runtime.env.getWorkerVertexManager(this, dag.dagAppContext, pluginDescriptor)
      LOG.info("Created WorkerVertexManager on " + logIdentifier)

      newVertexManager.initialize()
      LOG.info("Initialized WorkerVertexManager on " + logIdentifier)

      newVertexManager
    } catch {
      case th: Throwable =>
        throw new AMVertexManagerException("WorkerVertex.createInitializeWorkerVertexManager() " + seedName, th)
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def createTasksThenSendPendingMessages(): Unit = {
    // numTasks is read once so the tasks array and the per-task duration and run arrays all share
    // one size.
    val newNumTasks = numTasks
    val newTasks = Array.ofDim[WorkerTask](newNumTasks)
    for (taskIndex <- 0 until newNumTasks) {
      newTasks(taskIndex) = WorkerTask(vertexId, taskIndex, appContext, this)
    }
    tasksLock.write { tasks = newTasks }
    tasksInitialized = true

    taskDurationSucceeded = Array.fill(newNumTasks)(false)
    numSucceededDurations = 0

    // Root vertices use 100% unless concurrent runs are enabled for them.
    val thresholdPercent =
      if (inputVertices.nonEmpty || dag.taskConcurrentRunEnableRootVertex) {
        dag.taskConcurrentRunThresholdPercent
      } else {
        100
      }

    // Integer division, e.g. 7 tasks at 50% gives 3. With 1 task at 50% it gives 0, and the
    // threshold is then fixed to taskConcurrentRunMinThreshold instead of being averaged.
    numDurationsThresholdForConcurrentRun = newNumTasks * thresholdPercent / 100
    LOG.info(s"${logIdentifier} sets speculative execution: ${thresholdPercent} ${numDurationsThresholdForConcurrentRun}")
    assert(numDurationsThresholdForConcurrentRun <= newNumTasks)
    sumDurationWithinThreshold = 0.millis
    avgDurationWithinThreshold =
      if (numDurationsThresholdForConcurrentRun > 0) {
        0.millis
      } else {
        dag.taskConcurrentRunMinThreshold
      }
    if (numDurationsThresholdForConcurrentRun == 0) {
      LOG.info(s"${logIdentifier} fixes Task duration threshold: ${avgDurationWithinThreshold}")
    }

    // Every task starts counted as having one run.
    taskConcurrentRunsExecuted = Array.fill(newNumTasks)(1)

    // Pending messages can be delivered only now, because they index into tasks, which did not
    // exist before.
    registerToTaskEventFromVertexManagerToLogicalInput(
      pendingVertexManagerToLogicalInputMessages.toList)
    pendingVertexManagerToLogicalInputMessages = null // to avoid further messages

    pendingEventsToProcessor foreach (registerToTaskEventToProcessor _).tupled
    pendingEventsToProcessor = null // to avoid further messages

    sendEventToLogicalInputMessage(pendingLogicalInputMessages.toList)
    pendingLogicalInputMessages = null // to avoid further messages

  }

  private def registerToTaskEventFromVertexManagerToLogicalInput(messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]): Unit = {
    // A destTaskIndex outside 0 until numTasks throws when indexed below.
    val msgsToTasks = messages groupBy { _.event.destTaskIndex }
    tasksLock.read {
      msgsToTasks foreach { case (taskIndex, msgs) =>
        tasks(taskIndex).registerEventFromVertexManagerToLogicalInput(msgs)
      }
    }
  }

  private def registerToTaskEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit = {
    val messages = events map { Message(_, ToProcessorMetaData) }
    val destTask = tasksLock.read { tasks(taskIndex) }
    destTask.registerEventToProcessor(messages)
  }

  private def sendEventToLogicalInputMessage(messages: List[(TaskAttemptID, Iterable[(MessageAPI.UserCodeEventProto, RouteLogicalInputMetaData)])]): Unit = {
    tasksLock.read {
      messages foreach { case (srcTaskAttemptId, logicalInputMsgs) =>
        val srcVertex = dag.getVertexWithId(srcTaskAttemptId.taskId.vertexId)
        // Throws if the source vertex is not an input of this vertex.
        val edge = inputVertices(srcVertex)
        edge.sendEventToLogicalInput(srcTaskAttemptId.taskId.id, logicalInputMsgs)
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def allRequisitesStable: Boolean = {
    (inputVertices filter { _._2.mode == PullEdge } forall { p => stableRequisiteVertices contains p._1.vertexId }) &&
    (outputVertices filter { _._2.mode == PushEdge } forall { p => stableRequisiteVertices contains p._1.vertexId })
  }

  /**
   * Mirror of allRequisitesStable with the edge modes swapped: push inputs and pull outputs must
   * be defined.
   */
  private def allDependentsDefined: Boolean = {
    (inputVertices filter { _._2.mode == PushEdge } forall { p => definedDependentVertices contains p._1.vertexId }) &&
    (outputVertices filter { _._2.mode == PullEdge } forall { p => definedDependentVertices contains p._1.vertexId })
  }

  private def trySendDefinedToRequisite(): Unit = {
    LOG.info(s"trySendDefinedToRequisite(): ${logIdentifier}")

    // Holding the set's monitor keeps concurrent calls from sending DefinedToRequisite twice to
    // the same vertex.
    requisitesDefinedSent synchronized {
      (inputVertices filter { p => !(requisitesDefinedSent contains p._1.vertexId) && p._2.mode == PullEdge })
        .foreach(entry => checkSendDefinedToRequisite(entry._1, entry._2))
      (outputVertices filter { p => !(requisitesDefinedSent contains p._1.vertexId) && p._2.mode == PushEdge })
        .foreach(entry => checkSendDefinedToRequisite(entry._1, entry._2))
    }
  }
}
