/*
 * Runs one worker Vertex of a DAG as a state machine. handle() takes one VertexEvent at a time and
 * picks the next state, and tryMoveOn() then takes every further step whose condition now holds:
 * New, Initializing, Inited, Ready, Running, and then Committing, Succeeded, Failed, Terminating,
 * Stopping or Killed. Messages that arrive before their target exists are kept in pending
 * ListBuffers. These targets are the RootInputInitializerManager, the VertexManager and the Tasks,
 * and each buffer is flushed once and then set to null. Neighbouring Vertices coordinate through
 * the Initialize, Defined, Stable, SourceTaskSucceeded and OutputVertexClosing events. Tasks are
 * created only on entering Running and are launched through the ContainerGroup's TaskScheduler.
 * Task counters are guarded by handleLock and the Task array by tasksLock.
 */
package mr3.dag

import mr3.api.common._
import mr3.api.worker._
import mr3._
import mr3.api.dag._
import mr3.api.{DAGID, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToProcessor, EventToVertexManager, TaskAttemptID, VertexID}
import mr3.api.client._
import mr3.scheduler._
import mr3.common.{AsyncHandling, Message, Utils}
import mr3.MR3Runtime
import mr3.api.{EventFromInputInitializerToVertexManager, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToProcessor, EventToVertexManager, RuntimeEnv, TaskAttemptID, TaskID, UserCodeEvent, VertexID}
import mr3.api.client.VertexState
import mr3.api.client.VertexState._
import mr3.api.common.{LogicalOutputCompositeMetaData, RootInputMetaData, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import mr3.api.dag.{VertexManagerEventRootInputInitialized, VertexManagerEventSourceTaskCompleted, VertexManagerEventUserCodeEventReceived, VertexStateUpdateFailed, VertexStateUpdateKilled, VertexStateUpdateTransitionEvent, WorkerVertexManagerEvent}
import mr3.common.{Message, Utils}
import mr3.scheduler.{TaskSchedulerEventWorkerVertexDestComplete, TaskSchedulerEventWorkerVertexFinished, TaskSchedulerEventWorkerVertexFinishedScheduling, TaskSchedulerEventWorkerVertexSourceComplete}
import coop.plausible.nx.UncheckedExceptions
import mr3.api.{EventFromVertexManagerToLogicalInput, EventToProcessor, RuntimeEnv, TaskAttemptID}
import mr3.api.TaskSpecAPI.VertexCommonTaskSpecProto
import mr3.api.common.{AMEdgeManagerException, MR3Exception, RootInputMetaData, RouteLogicalInputMetaData}
import mr3.api.dag.{EdgeManagerPluginDescriptor, EdgeMovementOneToOne, EdgeProperty, InputSpecUpdate, OutputCommitter, TaskLocationHint, TaskWithLocationHint, VertexLocationHint, VertexStateUpdate, VertexStateUpdateConfigured, VertexStateUpdateListener, VertexStateUpdateParallelismUpdated, VertexStateUpdateParallelismUpdatedEvent, VertexStateUpdateTransitionEvent, WorkerVertexManagerEvent}
import mr3.api.worker.{InputSpec, OutputSpec, TaskSpec, VertexCommonTaskSpec}
import mr3.scheduler.{TaskAttemptLaunchRequest, TaskSchedulerEventTaskAttemptLaunchRequest}
import org.apache.tez.common.counters.TezCounters

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.util.control.NonFatal
import scala.concurrent.Future

import Vertex.stateTransition.stateRuleToSeq

/**
 * Holds the per-Vertex logic on top of BaseVertex. groupInputSpecs is passed unchanged into the
 * VertexCommonTaskSpec that createTaskSpecMap builds for each batch of Tasks.
 */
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
   * Recurses through the ancestors' own lazy sets, so it must be read only after
   * setInputVertices(), since inputVertices starts as null. Example: for A -> B -> C, C gets {B}
   * union {A} = {A, B}. A Vertex reached by two paths appears once because the result is a Set.
   */
  lazy val allAncestorVertexIds: Set[VertexID] = {
    val parents = inputVertices.keySet map { _.vertexId }
    val grandParents = inputVertices.keySet flatMap { _.allAncestorVertexIds }
    parents union grandParents
  }

  /**
   * Mirrors allAncestorVertexIds over outputVertices. It also must be read only after
   * setOutputVertices(). For A -> B -> C, A gets {B, C}.
   */
  lazy val allDescendentVertexIds: Set[VertexID] = {
    val children = outputVertices.keySet map { _.vertexId }
    val grandChildren = outputVertices.keySet flatMap { _.allDescendentVertexIds }
    children union grandChildren
  }

  /**
   * Writes the field directly with no lock; priority is read elsewhere as a plain var.
   */
  override private[dag] def updatePriority(newPriority: Int): Unit = {
    priority = newPriority
  }

  override def dagInputExecutionContext = dag.inputExecutionContext

  ///////////////////////////////////////////////////////////////////////////////////////////////

  require(!(taskResource == Utils.emptyMr3Resource), s"WorkerVertex resource cannot be empty: $taskResource")

  /**
   * Handles Task events asynchronously through the AsyncHandling mixin. Kill and rerun requests to
   * Tasks go through here, so it is started in startHandlers() and stopped in terminate().
   */
  val taskEventDispatcher = new TaskEventDispatcher(
    name, appContext) with AsyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]] {
  }

  /**
   * When true, createTaskSpecMap skips protobuf encoding and passes null in place of every encoded
   * TaskSpec.
   */
  private[this] val localWorkerMode: Boolean = containerGroup.resourceSchedulerType == ResourceSchedulerTypeLocal

  /**
   * Keyed by root input name. Any entry with an initializerDescriptor causes a
   * RootInputInitializerManager to be created, and every entry seeds inputSpecUpdates.
   */
  val rootInputDescriptors: Map[String, RootInput] = workerVertexSeed.rootInputDescriptors

  if (rootInputDescriptors.size > 0) {
    LOG.info("RootInputs with InputInitializer exist for Vertex " + this.seedName)
  }
  /**
   * Only entries with a committerDescriptor get an OutputCommitter in
   * initializeOutputCommitters(); the rest still produce OutputSpecs.
   */
  private[this] val leafOutputDescriptors: Map[String, LeafOutput] =
    workerVertexSeed.leafOutputDescriptors
  if (leafOutputDescriptors.size > 0) {
    LOG.info("LeafOutput with OutputCommitter exist for Vertex " + this.seedName)
  }
  /**
   * Built once with 0 as the last argument. The same list is placed in front of the edge
   * OutputSpecs of every Task in getOutputSpecsMap.
   */
  private[this] val leafOutputSpecs: List[OutputSpec] = (leafOutputDescriptors.values map { leafOutput =>
    OutputSpec(leafOutput.name, leafOutput.outputDescriptor, 0)
  }).toList

  /**
   * Takes the reuse config and environment from the ContainerGroup default, but binds them to this
   * DAG's id, UGI and user name.
   */
  val defaultContainerContext: ContainerContext =
    ContainerContext(
      containerGroup.defaultContainerContext.initialReuseConfig,
      containerGroup.defaultContainerContext.containerOptionEnv,
      dag.dagId, dag.dagUgi, dag.userName)

  val containerLocationProvider: ContainerLocationProvider = containerGroup.taskScheduler.containerViewGroup.containerViewStack

  /**
   * Both maps stay null until the DAG calls the setters. The Edge mode decides each neighbour's
   * role. PullEdge inputs and PushEdge outputs are requisites, which send Stable. PushEdge inputs
   * and PullEdge outputs are dependents, which send Defined.
   */
  private[dag] var inputVertices: Map[WorkerVertex, Edge] = _
  private[dag] var outputVertices: Map[WorkerVertex, Edge] = _

  /**
   * Outputs named here are left out of getUnsharedOutputCommitters, so commitOutput() and
   * commitFailed() never commit or abort them. getSharedOutputCommitters hands them out instead.
   */
  private[this] var sharedOutputs: Set[String] = Set.empty[String]

  def setInputVertices(inputVertices: Map[WorkerVertex, Edge]): Unit = {
    this.inputVertices = inputVertices
  }

  def setOutputVertices(outputVertices: Map[WorkerVertex, Edge]): Unit = {
    this.outputVertices = outputVertices
  }

  /**
   * Set union, so a name added twice is kept once.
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
   * Filled only while New, by consumeInputInitializerEvent(). It is handed to the manager in
   * startInitializing() and then set to null, and it is also nulled if transitionToInitializing()
   * fails.
   */
  private[this] var pendingInputInitializerMessages = new ListBuffer[(TaskAttemptID, List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]])]
  /**
   * Names of root inputs whose initialization has been reported, newest first.
   */
  private[this] var rootInputEventsReceived: List[String] = List.empty[String]

  /**
   * Events for the VertexManager that arrive while New, before it exists. They are replayed in
   * arrival order by startInitializing().
   */
  private[this] var pendingEventsToVertexManager = new ListBuffer[(Iterable[EventToVertexManager], Option[(String, TaskAttemptID)])]
  /**
   * Held until the Tasks exist. createTasksThenSendPendingMessages() delivers them and then sets
   * this to null.
   */
  private[this] var pendingVertexManagerToLogicalInputMessages = new ListBuffer[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]

  /**
   * Routed events from source Tasks that arrive before the Tasks exist. They are sent through
   * their Edges after the Task array is published.
   */
  private[this] var pendingLogicalInputMessages = new ListBuffer[(TaskAttemptID, Iterable[(MessageAPI.UserCodeEventProto, RouteLogicalInputMetaData)])]
  /**
   * Pairs of events and destination Task index, replayed in order once the Tasks exist.
   */
  private[this] var pendingEventsToProcessor = new ListBuffer[(Iterable[EventToProcessor], Int)]

  /**
   * Source Task successes seen from New through Inited. transitionToReady() groups them by source
   * Vertex name for the VertexManager and then sets this to null.
   */
  private[this] var completedSourceTasks = new ListBuffer[(String, TaskAttemptID)]
  /**
   * Batches passed to scheduleTasks() while Ready. A 0-Task Vertex adds an empty batch, so
   * nonEmpty also tells canStartRunning() that scheduling has begun. It is set to null after
   * startRunning() launches the batches.
   */
  private[this] var pendingTaskBatches = new ListBuffer[List[TaskWithLocationHint]]

  /**
   * Ids of dependent Vertices that have sent VertexEventDefined; allDependentsDefined() compares
   * against this.
   */
  private[this] val definedDependentVertices = mutable.Set.empty[VertexID]
  /**
   * Ids of requisite Vertices that have sent VertexEventStable; allRequisitesStable() compares
   * against this.
   */
  private[this] val stableRequisiteVertices = mutable.Set.empty[VertexID]
  /**
   * Each source id may be added only once. Reaching inputVertices.size triggers the
   * source-complete notice.
   */
  private[this] val succeededSourceVertices = mutable.Set.empty[VertexID]
  private[this] val succeededDestVertices = mutable.Set.empty[VertexID]

  /**
   * Makes the FinishedScheduling notice go out at most once, whether it comes from launchTasks(),
   * transitionToTerminating() or finished().
   */
  private[this] var notifiedFinishedScheduling = false

  /**
   * Maps (input name, source Task index, version) to the number of invalidation requests seen. The
   * rerun is requested only on the request that makes the count equal the threshold.
   */
  private[this] val invalidatedTaskAttemptOutputs = mutable.Map.empty[(String, Int, Int), Int]
  private[this] var sentVertexStateUpdateSucceeded: Boolean = false

  /**
   * One flag per Task index, set on its first counted success. It is resized to numTasks in
   * createTasksThenSendPendingMessages().
   */
  private[this] var taskDurationSucceeded = Array.empty[Boolean]
  private[this] var numSucceededDurations: Int = 0
  assert(taskDurationSucceeded.count(x => x) == numSucceededDurations)
  /**
   * The number of first successes whose durations are averaged before concurrent runs may be
   * requested. It is set when the Tasks are created.
   */
  private[this] var numDurationsThresholdForConcurrentRun: Int = _
  private[this] var sumDurationWithinThreshold: Duration = _
  /**
   * Stays at zero until numDurationsThresholdForConcurrentRun first successes are in. It is then
   * fixed, unless the threshold is 0, in which case it is the DAG minimum from the start.
   */
  private[this] var avgDurationWithinThreshold: Duration = _
  /**
   * One count per Task, starting at 1. It multiplies the straggler threshold in taskProgress() and
   * grows with each concurrent run requested.
   */
  private[this] var taskConcurrentRunsExecuted = Array.empty[Int]

  /**
   * The time the Succeeded history event was sent. None means it is not sent yet, or was undone by
   * undoTaskSucceeded(). When set, it fixes the duration reported on reaching Succeeded.
   */
  private[this] var succeededTime: Option[Long] = None

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private[this] val requisitesDefinedSent = mutable.Set.empty[VertexID]    // Vertex IDs to which DefinedToRequisite has been sent

  /**
   * Empty until startRunning(), so every access by index needs tasksInitialized or a Running
   * Vertex.
   */
  private[this] var tasks = Array.empty[WorkerTask]    // dynamically constructed

  /**
   * Either empty or exactly one hint per Task, as the require below checks. setNumTasks() asserts
   * the same after each reconfiguration.
   */
  private[this] var taskLocationHints: Array[TaskLocationHint] =
    workerVertexSeed.taskLocationHints.asInstanceOf[Array[TaskLocationHint]]
  require(taskLocationHints.isEmpty || taskLocationHints.size == numTasks,
    s"TaskLocationHints must be either empty or of size ${numTasks}: " + taskLocationHints.size)

  /**
   * Seeds every root input name with the default update. The lookup in
   * inputSpecsFromRootInputDescriptors() therefore finds every root input, even if the
   * VertexManager never updates it.
   */
  private[this] val inputSpecUpdates =
    mutable.Map(rootInputDescriptors.keySet.map(_ -> InputSpecUpdate.defaultInputSpecUpdate)
      .toSeq: _*)

  /**
   * Replaced as a whole under handleLock in initializeOutputCommitters(), and read through the
   * get*OutputCommitters methods.
   */
  private[this] var outputCommitters = Map.empty[String, OutputCommitter]   // dynamically constructed; from leafOutputs with OutputCommitter

  /**
   * For a 0-Task Vertex, both transitionToReady() and setNewNumTasks()/updateNumTasks() may call
   * trySendVertexEventScheduleTasks() under this lock. The scheduleTasksCalled check inside it
   * lets only the first one schedule.
   */
  private[this] val writeNumTasksScheduleTasksCalledLock = new Object()   // synchronization when writing both numTasks and scheduleTasksCalled

  /**
   * Set after the Task array is published under tasksLock, so a reader that sees true finds the
   * full array. Until then, messages to Tasks are buffered.
   */
  @volatile private[this] var tasksInitialized: Boolean = false
  assert(!tasksInitialized || tasks.size == numTasks)
  /**
   * Makes sure VertexStateUpdateConfigured is sent once, from scheduleTasksWithLocationHints() or
   * trySendVertexEventScheduleTasks().
   */
  @volatile private[this] var sentVertexStateUpdateConfigured: Boolean = false
  /**
   * Once true, numTasks is frozen: stateCheckReconfigureVertex() and updateNumTasks() reject
   * changes.
   */
  @volatile private[this] var scheduleTasksCalled: Boolean = false
  /**
   * Overwritten with the parallelism given in setNewNumTasks(), the call that first defines
   * numTasks. Otherwise it keeps the value numTasks had at construction.
   */
  @volatile private[this] var initialNumTasksInDefined: Int = numTasks

  override protected def getTasks: Iterable[WorkerTask] = tasksLock.read { tasks.toIterable }

  override def getTask(taskIndex: Int): WorkerTask =
    tasksLock.read {
      assert(0 <= taskIndex && taskIndex < numTasks)
      tasks(taskIndex)
    }

  /**
   * Reads whichever array is current, without taking tasksLock.
   */
  def getTaskWithoutLock(taskIndex: Int): WorkerTask = tasks(taskIndex)

  /**
   * Vertex.unknownNumTasks marks a Vertex whose VertexManager has not yet set its parallelism.
   */
  private def isNumTasksDefined: Boolean = numTasks != Vertex.unknownNumTasks

  override def getInitialNumTasksInDefined: Int = initialNumTasksInDefined

  /**
   * Keyed by the neighbour's seedName and built from the Edge's current property, so it reflects
   * any change made in reconfigureVertex().
   */
  override def getInputVertexEdgeProperties: Map[String, EdgeProperty] = {
    inputVertices map { case (v, e) => (v.seedName, e.getEdgeProperty) }
  }

  override def getOutputVertexEdgeProperties: Map[String, EdgeProperty] = {
    outputVertices map { case (v, e) => (v.seedName, e.getEdgeProperty) }
  }

  def inputVerticesCount: Int = inputVertices.size

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // event handler

  override def handle(event: VertexEvent): Unit = {
    // Read once: every branch reasons from this value, and setState() below is given it as the
    // expected old state.
    val curState = getState
    // Killed is terminal: an event that arrives after a kill is dropped.
    if (curState != Killed) {
      // Each branch returns the state to move to; most return curState, leaving the change to
      // tryMoveOn().
      val newState = event match {
        case e: VertexEventInitialize =>
          // The init event is counted first, so canStartInitializing() sees it.
          initialize(e.distanceFromRoot)
          if (canStartInitializing(curState)) {
            // If this returns Failed, the state is not set here but at the end of handle(), like
            // any other change.
            val initState = transitionToInitializing()
            if (initState == Initializing) {
              // The VertexManager may call back as soon as it runs, so the state is set first.
              setState(curState, initState)
              startInitializing()
            }
            initState
          } else {
            curState
          }

        case e: VertexEventRootInputInitialized =>
          // Forwards the initializer's events to the VertexManager and may shut the manager down,
          // which tryMoveOn() then sees as the end of Initializing.
          rootInputInitialized(curState, e.inputName, e.events)

        case e: VertexEventRootInputFailed =>
          rootInputFailed(curState, e.inputName, e.cause)

        case e: VertexEventDefined =>
          definedDependentVertices += e.dependentVertexId
          curState

        case e: VertexEventStable =>
          stableRequisiteVertices += e.prerequisiteVertexId
          curState

        case e: VertexEventScheduleTasks =>
          scheduleTasks(curState, e.taskWithLocationHints)
          curState

        case e: VertexEventTaskSucceeded =>
          // The attempt counts are added before the Task counts, and the duration is taken last.
          // updateTaskDuration() indexes by the Task id, so it needs the Tasks to exist.
          updateWithTaskFinalReport(e.report)
          taskSucceeded(e.taskId, e.taskAttemptId)
          updateTaskDuration(e.taskId, e.duration)
          curState

        case e: VertexEventTaskFailed =>
          updateWithTaskFinalReport(e.report)
          taskFailed(e.taskId)
          setDiagnostic(s"Task ${e.taskId} failed in Vertex ${seedName}: " + e.diagnostic.mkString("\n"), None)
          // A Running Vertex can no longer succeed, so it kills its other Tasks.
          if (curState == Running) transitionToTerminating() else curState

        case e: VertexEventTaskKilled =>
          updateWithTaskFinalReport(e.report)
          // Outside Running (for example Terminating or Stopping after a kill), a killed Task is
          // only counted.
          taskKilled(e.taskId)
          if (curState == Running) {
            setDiagnostic(s"Task ${e.taskId} killed in Vertex ${seedName}: " + e.diagnostic.mkString("\n"), None)
            transitionToTerminating()
          } else {
            curState
          }

        case e: VertexEventUndoTaskSucceeded =>
          // Called when a Task's earlier success no longer holds. The counters move back, and the
          // Vertex can reach the finish condition again later.
          undoTaskSucceeded(curState, e.taskId, e.prevReport)
          curState

        case e: VertexEventTaskRerunRequest =>
          taskRerunRequest(curState, e.taskIndex, e.taskAttemptIdIdToKill)
          curState

        case e: VertexEventInvalidateTaskAttemptOutput =>
          invalidateTaskAttemptOutput(curState, e.inputName, e.destTaskAttemptId, e.destInputIndex, e.version)
          curState

        case e: VertexEventTaskProgress =>
          // Concurrent runs are requested only while the Vertex still waits for its Tasks.
          if (curState == Running) {
            taskProgress(e.taskAttemptId, e.duration)
          }
          curState

        case e: VertexEventSourceTaskSucceeded =>
          // Buffers the notice before Ready and forwards it to the VertexManager in Ready or
          // Running.
          sourceTaskSucceeded(curState, e.srcVertexName, e.srcTaskAttemptId)

        case e: VertexEventSourceVertexSucceeded =>
          sourceVertexSucceeded(curState, e.srcVertexId)
          curState

        case e: VertexEventDestVertexSucceeded =>
          destVertexSucceeded(curState, e.destVertexId)
          curState

        case e: VertexEventOutputVertexClosing =>
          // May finish a Running or Terminating Vertex whose last missing condition was this
          // output Vertex closing.
          eventOutputVertexClosing(curState, e.outputVertexId)

        case e: VertexEventLaunchedAllTasks =>
          launchedAllTasks(curState, e.numLaunchedTasks)
          curState

        case VertexEventKillRequest =>
          killRequest(curState)

        case VertexEventCommitSucceeded =>
          // Reached from a Future callback in commitOutput() after every unshared OutputCommitter
          // has finished.
          commitSucceeded()

        case e: VertexEventCommitFailed =>
          setDiagnostic("Commit failed on Vertex " + seedName, Some(e.cause))
          // The diagnostic is set before the abort so it is recorded even if abortOutput() throws.
          commitFailed(e.cause)

        case e: VertexEventRegisterEventFromVertexManagerToLogicalInput =>
          registerEventFromVertexManagerToLogicalInput(curState, e.messages)

        case e: VertexEventRegisterEventToProcessor =>
          registerEventToProcessor(curState, e.events, e.taskIndex)

        case e: VertexEventHandleSourceUserCodeEvent =>
          // Split into InputInitializer messages and VertexManager events; the state is not
          // changed here.
          handleSourceUserCodeEventFromSrcVertex(curState, e.srcVertexName, e.srcTaskAttemptId, e.messages)
          curState

        case e: VertexEventHandleRouteUserCodeEvent =>
          handleRouteUserCodeEventFromSrcVertex(curState, e.srcTaskAttemptId, e.messages)
          curState

        case e: VertexEventHandleEventToVertexManager =>
          handleEventToVertexManager(curState, e.userCodeEvents, None)
          curState

        case _ =>
          // BaseVertex sets the new state itself.
          super.handle(event)
          getState
      }

      // Skipped when the state was already set inside a branch, as for Initializing.
      // postProcessStateTransition() still runs either way, since its same-state case records an
      // early Succeeded history event.
      if (newState != getState) {
        setState(curState, newState)
      }
      postProcessStateTransition(curState, newState)

      // Runs after every event that is not dropped, so a Vertex advances as soon as any condition
      // changes.
      tryMoveOn()
    }
  }

  /**
   * Takes every further step whose condition now holds, in the order of the state machine, so one
   * event may carry a Vertex through several states. Each step is post-processed on its own, so
   * no history event or notification is skipped.
   */
  private def tryMoveOn(): Unit = {
    // Each check reads getState after the previous step. A Vertex with no InputInitializer and no
    // dependents therefore passes from Initializing through Inited to Ready in one call.
    if (canFinishInitializing(getState)) {
      moveToState(Initializing, transitionToInited())
    }
    // Tasks of this Vertex need the number of Tasks of every dependent Vertex for their outputs.
    if (getState == Inited && allDependentsDefined) {
      // transitionToReady() sets the state itself, so only post-processing follows.
      transitionToReady()
      postProcessStateTransition(Inited, Ready)
    }
    // The Ready state is passed explicitly because startRunning() asserts it.
    if (canStartRunning(getState)) {
      moveToState(Ready, startRunning())
    }
    if (canFinishRunningTerminating(getState)) {
      // Captured because the Vertex may be either Running or Terminating here.
      val curState = getState
      moveToState(curState, transitionToCommittingSucceededFailed())
    }
    // A Vertex stopped by a kill request becomes Killed only after all its Tasks have finished.
    if (canFinishStopping(getState)) {
      moveToState(Stopping, Killed)
    }
  }

  /**
   * setState() is given the expected old state, and post-processing then sends history events and
   * neighbour notices.
   */
  private def moveToState(curState: VertexState.VertexState, newState: VertexState.VertexState): Unit = {
    setState(curState, newState)
    postProcessStateTransition(curState, newState)
  }

  /**
   * A root Vertex starts on the single VertexEventInitialize from the DAG. Any other Vertex waits
   * until every input Vertex has reached Inited and sent its own.
   */
  private def canStartInitializing(curState: VertexState.VertexState): Boolean = {
    // Example: a Vertex fed by 2 input Vertices needs 2 VertexEventInitialize events, while a root
    // Vertex needs 1. Since initialize() asserts the count never exceeds inputVertices.size,
    // equality means every input has arrived.
    val numRequiredInitEvents = if (inputVertices.isEmpty) 1 else inputVertices.size
    curState == New && numInitEvents == numRequiredInitEvents
  }

  /**
   * Every InputInitializer has reported: the RootInputInitializerManager is shut down (and set to
   * null) after the last one, and is never created if no root input has an InputInitializer.
   */
  private def canFinishInitializing(curState: VertexState.VertexState): Boolean = {
    // Also holds right away when transitionToInitializing() created no manager.
    curState == Initializing && rootInputInitializerManager == null
  }

  /**
   * scheduleTasks() has been called, and every requisite Vertex has launched all its Tasks, so
   * the number of Tasks of each is final when the InputSpecs are built.
   */
  private def canStartRunning(curState: VertexState.VertexState): Boolean = {
    // Ready is tested first because pendingTaskBatches is null once Running has begun.
    curState == Ready && pendingTaskBatches.nonEmpty && allRequisitesStable
  }

  /**
   * A Running Vertex finishes once all its Tasks have finished and every output Vertex is closing,
   * since until then an output Vertex may still ask for a Task to rerun. A Terminating Vertex waits
   * only for its own Tasks.
   */
  private def canFinishRunningTerminating(curState: VertexState.VertexState): Boolean = {
    curState match {
      case Running =>
        // The counters are read under handleLock because task events update them under its write
        // lock.
        handleLock.read { numFinishedTasks == numTasks } && outputVertices.keys.forall(_.isClosing)
      case Terminating =>
        handleLock.read { numFinishedTasks == numTasks }
      case _ => false
    }
  }

  private def canFinishStopping(curState: VertexState.VertexState): Boolean = {
    // Only a Stopping Vertex qualifies; the Task counts follow the same rule as in Terminating.
    curState == Stopping && handleLock.read { numFinishedTasks == numTasks }
  }

  /**
   * The states in which postProcessStateTransition() has told the input Vertices that this Vertex
   * no longer reads their output.
   */
  private[dag] def isClosing: Boolean = {
    // Matches the states for which postProcessStateTransition() sends
    // VertexEventOutputVertexClosing to input Vertices. An input Vertex can use this to know that
    // no more rerun requests come from here.
    List(Committing, Terminating, Stopping, Succeeded, Failed, Killed).contains(getState)
  }

  /**
   * Starts what transitionToInitializing() created, then hands over the messages kept while New.
   */
  private def startInitializing(): Unit = {
    // The VertexManager handler is started before the buffered events below are replayed into it.
    vertexManager.startHandler()

    if (rootInputInitializerManager != null) {
      // The initializers are started before buffered messages reach them, and the buffer is
      // replayed in arrival order.
      rootInputInitializerManager.runInputInitializers()
      pendingInputInitializerMessages foreach { case (srcTaskAttemptId, msgs) =>
        rootInputInitializerManager.handleInputInitializerMessages(srcTaskAttemptId, msgs)
      }
    } else if (pendingInputInitializerMessages.nonEmpty) {
      LOG.warn("Dropping " + pendingInputInitializerMessages + " on " + logIdentifier + " with no RootInputInitializerManager")
    }
    // Later appends would fail. consumeInputInitializerEvent() appends only while New, which has
    // ended.
    pendingInputInitializerMessages = null  // to avoid further messages

    pendingEventsToVertexManager foreach { case (userCodeEvents, srcTaskAttemptId) =>
      vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
    }
    // handleEventToVertexManager() appends only while New, so after this line events go straight
    // to the VertexManager.
    pendingEventsToVertexManager = null     // to avoid further messages
  }

  /**
   * A second failure in an already Failed Vertex leaves the state unchanged. Only the first
   * failure sets the diagnostic and shuts the manager down.
   */
  private def rootInputFailed(curState: VertexState.VertexState, inputName: String, cause: AMUserCodeException): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Initializing, Failed).contains(getState), vertexId + " " + getState)

    val newState = if (curState == Initializing) {
      val message = "InputInitializer failed for RootInput " + inputName + " on Vertex " + seedName
      LOG.error(message, cause)
      setDiagnostic(message, Some(cause))
      // Shutting down nulls the manager, so later reports find no manager to acknowledge.
      shutdownRootInputInitializerManager()
      Failed
    } else {
      curState
    }

    // The rule table lists the only allowed moves: Initializing to Failed, or staying Failed.
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Initializing -> List(Failed)),
      Vertex.stateTransition.noStateChange(Failed)))
    newState
  }

  /**
   * Batches scheduled while Ready are kept; while Running they launch at once; in any other state
   * they are dropped with a warning.
   */
  private def scheduleTasks(curState: VertexState.VertexState, taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    curState match {
      case Ready =>
        // kept until the Vertex enters Running, see canStartRunning
        pendingTaskBatches += taskWithLocationHints
      case Running =>
        launchTasks(taskWithLocationHints)
      case _ =>
        LOG.warn(s"Ignoring ${taskWithLocationHints.size} Tasks to schedule on ${logIdentifier} in ${curState}")
    }
  }

  /**
   * The Tasks are created only now, when their number can no longer change, and the batches kept
   * in Ready are launched in the order scheduleTasks() sent them.
   */
  private def startRunning(): VertexState.VertexState = {
    // scheduleTasksCalled must already be true, so numTasks can no longer change while the Task
    // array is built.
    assert(getState == Ready && scheduleTasksCalled, vertexId + " " + getState)

    // The Tasks must exist before launchTasks() indexes into tasks and before buffered messages
    // are routed to them.
    createTasksThenSendPendingMessages()
    pendingTaskBatches foreach launchTasks
    // Setting null marks that batches are no longer kept. From now on scheduleTasks() launches
    // directly because the state is Running.
    pendingTaskBatches = null // to avoid further batches

    val newState = Running
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Ready -> List(Running))))
    newState
  }

  /**
   * Only the first success of each Task counts. The average that taskProgress() compares with is
   * fixed when numDurationsThresholdForConcurrentRun durations are in, and is never below
   * dag.taskConcurrentRunMinThreshold.
   */
  private def updateTaskDuration(taskId: TaskID, duration: Duration): Unit = {
    // Example: 10 Tasks at 50% give a threshold of 5. First successes of 10s, 20s, 30s, 40s and
    // 50s sum to 150s, giving an average of 30s. With a DAG minimum of 60s the fixed average is
    // 60s. A sixth success is counted but no longer changes the average.
    val taskIndex = taskId.id
    if (!taskDurationSucceeded(taskIndex)) {
      taskDurationSucceeded(taskIndex) = true
      numSucceededDurations += 1
      if (numSucceededDurations <= numDurationsThresholdForConcurrentRun) {
        sumDurationWithinThreshold = sumDurationWithinThreshold + duration
        if (numSucceededDurations == numDurationsThresholdForConcurrentRun) {
          avgDurationWithinThreshold =
            (sumDurationWithinThreshold / numDurationsThresholdForConcurrentRun.toDouble) max dag.taskConcurrentRunMinThreshold
          LOG.info(s"${logIdentifier} fixes Task duration threshold: ${avgDurationWithinThreshold}")
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def updateWithTaskFinalReport(report: TaskFinalReport): Unit = {
    // Attempt counts from the final report are added under handleLock's write lock, since the
    // finish checks read them under its read lock.
    handleLock.write {
      numSucceededAttempts += report.numSucceededAttempts
      numFailedTaskAttempts += report.numFailedAttempts
      numKilledTaskAttempts += report.numKilledAttempts
    }
  }

  /**
   * Takes no lock itself; its one caller, undoTaskSucceeded(), already holds handleLock's write
   * lock.
   */
  private def undoWithTaskFinalReport(report: TaskFinalReport): Unit = {
    numSucceededAttempts -= report.numSucceededAttempts
    numFailedTaskAttempts -= report.numFailedAttempts
    numKilledTaskAttempts -= report.numKilledAttempts
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  private def transitionToInitializing(): VertexState.Value = {
    // Builds everything Initializing needs, in order: initializer manager, Edge properties,
    // Defined notices, then the VertexManager. Any MR3Exception along the way turns the result
    // into Failed.
    assert(VertexState.New :: Nil contains getState, s"${vertexId} ${getState}")
    assert(canStartInitializing(getState), s"${vertexId} ${getState}")

    val newState = try {
      // Null when no root input has an InputInitializer. That null is what lets
      // canFinishInitializing() pass at once.
      rootInputInitializerManager = if (rootInputDescriptors.values.exists(_.initializerDescriptor.isDefined)) {
          createRootInputInitializerManager()
        } else {
          null
        }
      createDependentEdgeManagers()
      // The Edge properties were just set, so a requisite that could not be told before may be
      // told now.
      trySendDefinedToRequisite()

      vertexManager = createInitializeWorkerVertexManager()

      // Observers hear of Initializing only after the VertexManager has been created and
      // initialized.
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

  /**
   * OutputCommitters are set up before output Vertices are initialized, so a setup failure yields
   * Failed without starting the children.
   */
  private def transitionToInited(): VertexState.Value = {
    assert(VertexState.Initializing :: Nil contains getState, s"${vertexId} ${getState}")
    assert(canFinishInitializing(getState), s"${vertexId} ${getState}")
    assert(rootInputInitializerManager == null, s"${vertexId}")

    val newState = try {
      initializeOutputCommitters()
      // Each output Vertex counts this as one of its init events, with distance one more than this
      // Vertex's.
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

    // The state is set to Ready before the VertexManager is told, so the VertexManager sees Ready
    // if it calls back at once.
    setState(VertexState.Ready)

    // Example: [(A, t1), (B, t2), (A, t3)] becomes Map(A -> [t1, t3], B -> [t2]), keeping arrival
    // order within each source.
    val completedTasksMap =
      completedSourceTasks.toList groupBy { _._1 } map { case (s, l) =>
        (s, l map { _._2 })
      }
    vertexManager.handle(VertexManagerEventOnVertexReady(completedTasksMap))
    completedSourceTasks = null // to avoid further messages to VertexManager

    // A root Vertex has no source Vertex whose success would trigger the notice in
    // sourceVertexSucceeded(), so it notifies here.
    if (inputVertices.isEmpty) {
      LOG.info("No source Vertex, notifying TaskScheduler")
      notifyTaskSchedulerSourceComplete()
    }

    // A Vertex already known to have 0 Tasks is scheduled right away, under the lock shared with
    // the numTasks writers.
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
    // The scheduler is told scheduling is over before the kills go out, and
    // notifyFinishedScheduling() keeps this to one notice.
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
      assert(getState == VertexState.Running)
      commitOutput()
    } else {
      assert(getState == VertexState.Terminating)
      VertexState.Failed
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(VertexState.Running -> (VertexState.Committing :: VertexState.Succeeded :: Nil)),
                                            VertexState.Terminating -> (VertexState.Failed :: Nil)))
    newState
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  @throws[AMOutputCommitterException]
  private def initializeOutputCommitters(): Unit = {
    // Any Throwable, including one from setupOutput(), becomes AMOutputCommitterException. If one
    // committer fails, none of the committers built so far are stored.
    try {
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

      handleLock.write { outputCommitters = newOutputCommitters }
    } catch {
      case th: Throwable =>
        throw new AMOutputCommitterException("WorkerVertex.initializeOutputCommitters() " + seedName, th)
    }
  }

  /**
   * InterruptedException is listed explicitly because NonFatal does not match it.
   */
  @throws[AMInputInitializerException]
  private def createRootInputInitializerManager(): RootInputInitializerManager = {
    LOG.info("Creating RootInputInitializerManager on " + logIdentifier)
    try {
      new RootInputInitializerManager(this, appContext)
    } catch {
      case e@(NonFatal(_) | _: InterruptedException) =>
        throw new AMInputInitializerException("WorkerVertex.createRootInputInitializerManager() " + seedName, e)
    }
  }

  /**
   * Sets the initial property on PushEdge inputs and PullEdge outputs, the Edges to this Vertex's
   * dependents.
   */
  @throws[AMEdgeManagerException]
  private def createDependentEdgeManagers(): Unit = {
    LOG.info("Creating EdgeManagers to dependent Vertices in " + logIdentifier)

    inputVertices.values filter { _.mode == PushEdge } foreach { edge =>
      edge.setEdgeProperty(edge.initEdgeProperty)
    }

    outputVertices.values filter { _.mode == PullEdge } foreach { edge =>
      edge.setEdgeProperty(edge.initEdgeProperty)
    }
  }

  /**
   * The plugin is created through the runtime environment and then initialized. Any Throwable from
   * either step becomes AMVertexManagerException, which transitionToInitializing() turns into
   * Failed.
   */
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
    // Read once: numTasks is frozen here because scheduleTasksCalled is already true.
    val newNumTasks = numTasks
    val newTasks = Array.ofDim[WorkerTask](newNumTasks)
    for (taskIndex <- 0 until newNumTasks) {
      newTasks(taskIndex) = WorkerTask(vertexId, taskIndex, appContext, this)
    }
    // The array is published before tasksInitialized becomes true, so no reader that sees the flag
    // finds an empty array.
    tasksLock.write { tasks = newTasks }
    tasksInitialized = true

    taskDurationSucceeded = Array.fill(newNumTasks)(false)
    numSucceededDurations = 0

    // A root Vertex uses 100% unless the DAG enables concurrent runs for root Vertices, so then
    // every Task must succeed before any concurrent run is possible.
    val thresholdPercent =
      if (inputVertices.nonEmpty || dag.taskConcurrentRunEnableRootVertex) {
        dag.taskConcurrentRunThresholdPercent
      } else {
        100
      }

    // Integer division rounds down. For example, 7 Tasks at 30% give 2, and 3 Tasks at 10% give 0.
    // With 0, the average is the DAG minimum from the start.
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

    // Starting at 1 makes the first straggler threshold the average times the multiplier.
    taskConcurrentRunsExecuted = Array.fill(newNumTasks)(1)

    // Buffered messages are flushed in this order: VertexManager to logical input, events to
    // processors, then routed logical input events. Each buffer is then nulled so later messages
    // take the direct path.
    registerToTaskEventFromVertexManagerToLogicalInput(
      pendingVertexManagerToLogicalInputMessages.toList)
    pendingVertexManagerToLogicalInputMessages = null // to avoid further messages

    pendingEventsToProcessor foreach (registerToTaskEventToProcessor _).tupled
    pendingEventsToProcessor = null // to avoid further messages

    sendEventToLogicalInputMessage(pendingLogicalInputMessages.toList)
    pendingLogicalInputMessages = null // to avoid further messages

  }

  private def registerToTaskEventFromVertexManagerToLogicalInput(messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]): Unit = {
    // Messages are grouped by destination Task index, so each Task gets one batch. The grouping
    // runs under the read lock so the array cannot change meanwhile.
    val msgsToTasks = messages groupBy { _.event.destTaskIndex }
    tasksLock.read {
      msgsToTasks foreach { case (taskIndex, msgs) =>
        tasks(taskIndex).registerEventFromVertexManagerToLogicalInput(msgs)
      }
    }
  }

  private def registerToTaskEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit = {
    val messages = events map { Message(_, ToProcessorMetaData) }
    // Only the array lookup is under tasksLock; the Task registers the messages outside it.
    val destTask = tasksLock.read { tasks(taskIndex) }
    destTask.registerEventToProcessor(messages)
  }

  private def sendEventToLogicalInputMessage(messages: List[(TaskAttemptID, Iterable[(MessageAPI.UserCodeEventProto, RouteLogicalInputMetaData)])]): Unit = {
    tasksLock.read {
      messages foreach { case (srcTaskAttemptId, logicalInputMsgs) =>
        // The source Vertex is found from the attempt id. Its Edge to this Vertex then routes the
        // events to the destination Tasks.
        val srcVertex = dag.getVertexWithId(srcTaskAttemptId.taskId.vertexId)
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
   * Mirrors allRequisitesStable() with the opposite Edge modes. It is true when this Vertex has no
   * dependents.
   */
  private def allDependentsDefined: Boolean = {
    (inputVertices filter { _._2.mode == PushEdge } forall { p => definedDependentVertices contains p._1.vertexId }) &&
    (outputVertices filter { _._2.mode == PullEdge } forall { p => definedDependentVertices contains p._1.vertexId })
  }

  /**
   * Called from initialize(), transitionToInitializing() and reconfigureVertex(). Synchronizing on
   * requisitesDefinedSent and skipping ids already in it means each requisite gets
   * VertexEventDefined at most once.
   */
  private def trySendDefinedToRequisite(): Unit = {
    LOG.info(s"trySendDefinedToRequisite(): ${logIdentifier}")

    requisitesDefinedSent synchronized {
      (inputVertices filter { p => !(requisitesDefinedSent contains p._1.vertexId) && p._2.mode == PullEdge })
        .foreach(entry => checkSendDefinedToRequisite(entry._1, entry._2))
      (outputVertices filter { p => !(requisitesDefinedSent contains p._1.vertexId) && p._2.mode == PushEdge })
        .foreach(entry => checkSendDefinedToRequisite(entry._1, entry._2))
    }
  }

  /**
   * Called with requisitesDefinedSent locked. The Edge tells whether the number of Tasks of this
   * Vertex is already defined as far as the requisite Vertex needs it.
   */
  private def checkSendDefinedToRequisite(requisiteVertex: WorkerVertex, edge: Edge): Unit = {
    // The requisite is marked before the event is sent, so a call that re-enters
    // trySendDefinedToRequisite() skips it.
    if (edge.canSendDefinedToRequisite(numTasks)) {
      LOG.info(s"Sending VertexEventDefined from ${logIdentifier} to ${requisiteVertex.seedName}")
      requisitesDefinedSent += requisiteVertex.vertexId
      requisiteVertex.handle(VertexEventDefined(vertexId))
    }
  }

  /**
   * The Vertices that send DefinedToRequisite to this Vertex, the same ones allDependentsDefined
   * checks.
   */
  private def dependentVertices: Iterable[WorkerVertex] = {
    (inputVertices filter { _._2.mode == PushEdge }).keys ++ (outputVertices filter { _._2.mode == PullEdge }).keys
  }

  /**
   * Both callers send to the dependents in this ContainerGroup before those in other groups.
   */
  private def sendVertexEventStableToDependentInCurrentContainerGroup(): Unit = {
    dependentVertices filter { _.containerGroup == containerGroup } foreach { dependentVertex =>
      LOG.info(s"Sending VertexEventStable from ${logIdentifier} to ${dependentVertex.seedName}")
      dependentVertex.handle(VertexEventStable(vertexId))
    }
  }

  private def sendVertexEventStableToDependentInDifferentContainerGroup(): Unit = {
    dependentVertices filter { _.containerGroup != containerGroup } foreach { dependentVertex =>
      LOG.info(s"Sending VertexEventStable from ${logIdentifier} to ${dependentVertex.seedName} in ContainerGroup ${dependentVertex.containerGroup.name}")
      dependentVertex.handle(VertexEventStable(vertexId))
    }
  }

  /**
   * Before the Tasks exist, messages are buffered in any allowed state. Afterwards they are
   * delivered only while Running and dropped in every other state.
   */
  private def registerEventFromVertexManagerToLogicalInput(curState: VertexState.VertexState, messages: Iterable[Message[EventFromVertexManagerToLogicalInput,RootInputMetaData]]): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(Seq(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded).contains(getState),
      vertexId + " " + getState)

    if (!tasksInitialized) {
      Vertex.LOG.debug("Vertex " + seedName + ": VertexEventRegisterEventFromVertexManagerToLogicalInput in " + curState)
      pendingVertexManagerToLogicalInputMessages ++= messages
    } else if (curState == Running) {
      registerToTaskEventFromVertexManagerToLogicalInput(messages)
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded)))
    newState
  }

  /**
   * Before the Tasks exist, events are buffered. Afterwards they are delivered in every allowed
   * state except Terminating and Stopping.
   */
  private def registerEventToProcessor(curState: VertexState.VertexState, events: Iterable[EventToProcessor], taskIndex: Int): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(Seq(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded).contains(getState),
      vertexId + " " + getState)

    if (!tasksInitialized) {
      pendingEventsToProcessor += Tuple2(events, taskIndex)
    } else {
      if (curState != Terminating && curState != Stopping) {
        registerToTaskEventToProcessor(events, taskIndex)
      }
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Inited, Ready, Running, Terminating, Stopping, Failed, Succeeded)))
    newState
  }

  /**
   * The two kinds of message are routed separately. The VertexManager events carry the source
   * Vertex name and attempt, so the VertexManager can tell where they came from.
   */
  private def handleSourceUserCodeEventFromSrcVertex(curState: VertexState.VertexState, srcVertexName: String, srcTaskAttemptId: TaskAttemptID, messages: Iterable[Message[UserCodeEvent,RuntimeTaskSourceMetaData]]): Unit = {
    assert(VertexState.values.contains(getState))

    // sort UserCodeEvents: EventToInputInitializer, EventToVertexManager
    val (inputInitializerMsgs, vmUserCodeEvents) = sortUserCodeEvents(messages)

    if (inputInitializerMsgs.nonEmpty) {
      consumeInputInitializerEvent(curState, srcTaskAttemptId, inputInitializerMsgs)
    }

    if (vmUserCodeEvents.nonEmpty) {
      handleEventToVertexManager(curState, vmUserCodeEvents, Some((srcVertexName, srcTaskAttemptId)))
    }
  }

  private def handleRouteUserCodeEventFromSrcVertex(curState: VertexState.VertexState, srcTaskAttemptId: TaskAttemptID, messages: Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]): Unit = {
    assert(VertexState.values.contains(getState))
    assert(messages.nonEmpty)
    // Routed events never change the state; they are buffered or sent through the source Edge.
    consumeEventToLogicalInput(srcTaskAttemptId, messages)
  }

  /**
   * Before Ready, notices are kept for the VertexManager's OnVertexReady. In Ready and Running
   * they go to it at once, and in every later state they are dropped.
   */
  private def sourceTaskSucceeded(curState: VertexState.VertexState, srcVertexName: String, srcTaskAttemptId: TaskAttemptID): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    curState match {
      case New | Initializing | Inited =>
        completedSourceTasks += ((srcVertexName, srcTaskAttemptId))
      case Ready | Running =>
        vertexManager.handle(VertexManagerEventSourceTaskCompleted(srcVertexName, srcTaskAttemptId))
      case _ =>
        // ignores the notification
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(curState)))
    newState
  }

  /**
   * Succeeded then triggers finished() and the closing notices in postProcessStateTransition().
   */
  private def commitSucceeded(): VertexState.VertexState = {
    assert(List(Committing).contains(getState), vertexId + " " + getState)

    Vertex.LOG.info("Commit succeeded on Vertex " + logIdentifier)

    val newState = Succeeded
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Committing -> List(Succeeded))))
    newState
  }

  /**
   * Only unshared committers are aborted. commitOutput() enters Committing only when there is at
   * least one of them, hence the assertion.
   */
  private def commitFailed(cause: Throwable): VertexState.VertexState = {
    assert(List(Committing).contains(getState), vertexId + " " + getState)

    val message = "Commit failed on Vertex " + seedName
    Vertex.LOG.error(message, cause)

    // abort output only if commit is not shared
    val unsharedOutputCommitters = getUnsharedOutputCommitters
    assert(unsharedOutputCommitters.nonEmpty, vertexId)

    // sanity check
    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    unsharedOutputCommitters.foreach {
      case (logName, outputCommitter) =>
        // Each abort is tried in turn; a failure is logged and the rest still run.
        try {
          outputCommitter.abortOutput()
        } catch {
          case throwable: Throwable =>
            Vertex.LOG.error("OutputCommitter.abortOutput() failed for output " + logName, throwable)
        }
    }

    val newState = Failed
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Committing -> List(Failed))))
    newState
  }

  private def launchedAllTasks(curState: VertexState.VertexState, numLaunchedTasks: Int): Unit = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // Once all Tasks are launched in Running, every dependent Vertex is told this Vertex is
    // stable, same group first.
    if (curState == Running) {
      sendVertexEventStableToDependentInCurrentContainerGroup()
      sendVertexEventStableToDependentInDifferentContainerGroup()
    } /* other states are ignored */
  }

  private def killRequest(curState: VertexState.VertexState): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    // A Vertex whose Tasks do not exist yet becomes Killed at once. A Running one kills its Tasks
    // and waits in Stopping. A Terminating one is already killing its Tasks, so it only moves to
    // Stopping. Later states are unchanged.
    val newState = curState match {
      case New | Inited | Ready | Initializing =>
        // vertex is not started
        Killed
      case Running =>
        Vertex.LOG.info("KillRequest: sending KillRequest to all Tasks in Vertex " + logIdentifier)
        sendKillRequestToTasks()
        Stopping
      case Terminating =>
        assert(!canFinishRunningTerminating(curState), vertexId + " " + curState)
        Stopping
      case _ => curState
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(New -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Inited -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Initializing -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Ready -> List(Killed)),
      Vertex.stateTransition.stateRuleToSeq(Running -> List(Stopping)),
      Vertex.stateTransition.stateRuleToSeq(Terminating -> List(Stopping)),
      Vertex.stateTransition.noStateChange(Committing, Succeeded, Failed, Stopping)))
    newState
  }

  private def eventOutputVertexClosing(curState: VertexState.VertexState, outputVertexId: VertexID): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(VertexState.values.contains(getState))

    // Only logged; the closing itself is read back through outputVertices' isClosing in
    // canFinishRunningTerminating().
    Vertex.LOG.info("Output Vertex closing: " + outputVertexId)

    val newState = curState match {
      case Running | Terminating =>
        // The finish condition is checked again, because in Running it needs every output Vertex
        // to be closing, and this event may be the last one missing.
        if (canFinishRunningTerminating(curState)) transitionToCommittingSucceededFailed() else curState
      case _ => curState
    }

    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.stateRuleToSeq(Running -> List(Running, Committing, Succeeded)),
      Vertex.stateTransition.stateRuleToSeq(Terminating -> List(Terminating, Failed)),
      Vertex.stateTransition.noStateChange(New, Inited, Initializing, Ready, Succeeded, Failed, Stopping)))
    newState
  }

  // if New, add to pendingEventsToVertexManager
  // else, execute 'vertexManager.handle(VertexManagerEventUserCodeEventReceived)'
  private def handleEventToVertexManager(curState: VertexState.VertexState, userCodeEvents: Iterable[EventToVertexManager], srcTaskAttemptId: Option[(String,TaskAttemptID)]): Unit = {
    // In New the VertexManager does not exist yet, so the events are kept for startInitializing().
    if (curState == New) {
      Vertex.LOG.debug("Adding " + userCodeEvents.toString() + "/" + srcTaskAttemptId + " to pendingEventsToVertexManager")
      pendingEventsToVertexManager += ((userCodeEvents, srcTaskAttemptId))
    } else {
      Vertex.LOG.debug("Sending " + userCodeEvents.toString() + "/" + srcTaskAttemptId.toString + " to VertexManager in " + curState)
      vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
    }
  }

  /**
   * Example with a threshold count of 2. The first request for one source output gives count 1 and
   * waits. The second gives 2: every Task drops that output, an InputFailed event goes out, and
   * the source Vertex is asked to rerun that Task. A third only logs.
   */
  private def invalidateTaskAttemptOutput(curState: VertexState.VertexState, inputName: String, destTaskAttemptId: TaskAttemptID, destInputIndex: Int, version: Int): Unit = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Running, Terminating, Failed, Stopping, Succeeded).contains(getState), vertexId + " " + getState)

    val destTaskIndex = destTaskAttemptId.taskId.id

    if (curState == Running) {
      try {
        val srcVertex = dag.getVertex(inputName)
        val edge = inputVertices(srcVertex)
        val srcTaskIndex = edge.getSrcTaskIndex(destTaskIndex, destInputIndex)
        val srcTag = (inputName, srcTaskIndex, version)
        val currentCount: Int = invalidatedTaskAttemptOutputs.getOrElse(srcTag, 0)

        val newCount = currentCount + 1
        invalidatedTaskAttemptOutputs += (srcTag -> newCount)
        // The threshold is raised to 1 when configured lower, so the first request triggers the
        // rerun.
        val thresholdCount = dagConf.getTaskRerunInvalidateThresholdCount.max(1)

        val statusMsg = inputName + ", srcTask = " + srcTaskIndex + ", version = " + version +
          ", destInput = " + destInputIndex + ", destTask = " + destTaskIndex

        if (newCount > thresholdCount) {
          Vertex.LOG.debug("Already invalidated: " + statusMsg + ", count = " + newCount)
        } else if (newCount == thresholdCount) {
          tasksLock.read {
            tasks.foreach { task => task.invalidateTaskAttemptOutput(edge, inputName, srcTaskIndex, version) }
          }

          // let receiving Vertex know
          sendInputFailedEvent(version, srcTaskIndex, edge)

          Vertex.LOG.info("Invalidated output, now requesting to rerun source Task: " + statusMsg + ", count = " + newCount)
          srcVertex.handle(VertexEventTaskRerunRequest(srcTaskIndex, version))
        } else {
          Vertex.LOG.info("Waiting for more requests to invalidate output: " + statusMsg + ", count = " + newCount + " < " + thresholdCount)
        }
      } catch {
        // Any exception, such as an unknown input name or an index the Edge cannot map, kills the
        // destination Task instead of invalidating.
        case ex: Exception =>
          Vertex.LOG.error("Cannot find source Task index: " + inputName + ", " + destTaskIndex + ", " + destInputIndex, ex)

          // kill destTask
          val destTask = getTask(destTaskIndex)
          taskEventDispatcher.handle(TaskEventDispatcherEvent(destTask, WorkerTaskEventKillRequest))
      }
    } else {
      Vertex.LOG.debug("Skip invalidating TaskAttempt output: " + curState)
    }
  }

  private def sendInputFailedEvent(version: Int, srcTaskIndex: Int, edge: Edge): Unit = {
    // The event is routed through the Edge as if it came from the source Task, so the destination
    // inputs of that Task's output receive it.
    val inputFailedEvent = MR3Runtime.env.getInputFailedEvent(version)
    val outputSpec = edge.getOutputSpecsForSrcVertex(List(srcTaskIndex))(srcTaskIndex)
    val routeMetaData = new LogicalOutputCompositeMetaData(seedName, 0, outputSpec.numSrcTaskPhysicalOutputs)
    tasksLock.read {
      edge.sendEventToLogicalInput(srcTaskIndex, (inputFailedEvent, routeMetaData) :: Nil)
    }
  }

  private def taskRerunRequest(curState: VertexState.VertexState, taskIndex: Int, taskAttemptIdIdToKill: Int): Unit = {
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // Reruns are requested only while Running; in later states the Vertex is finishing anyway.
    if (curState == Running) {
      val srcTask = getTask(taskIndex)
      val srcTaskEvent = WorkerTaskEventRerunRequest(taskAttemptIdIdToKill)
      taskEventDispatcher.dispatch(srcTask, srcTaskEvent)
    } else {
      Vertex.LOG.warn("TaskRerunRequest ignored in state " + curState + ": " + taskIndex + " " + taskAttemptIdIdToKill)
    }
  }

  private def undoTaskSucceeded(curState: VertexState.VertexState, taskId: TaskID, prevReport: TaskFinalReport): Unit = {
    assert(List(Running, Terminating, Failed, Stopping).contains(getState), vertexId + " " + getState)

    // The counters are decremented under handleLock's write lock, and the report's attempt counts
    // are removed too.
    val (curNumFinishedTasks, curNumSucceededTasks) = handleLock.write {
      numFinishedTasks -= 1
      numSucceededTasks -= 1
      undoWithTaskFinalReport(prevReport)
      (numFinishedTasks, numSucceededTasks)
    }

    Vertex.LOG.info("Vertex undo numTasks/Finished/Succeeded " + seedName + ": " + numTasks +
      ", " + curNumFinishedTasks + ", " + curNumSucceededTasks)

    // Clearing succeededTime lets postProcessStateTransition() send a fresh Succeeded history
    // event and take a fresh finish time once all Tasks finish again.
    if (succeededTime.isDefined) {
      succeededTime = None
    }
  }

  private def sourceVertexSucceeded(curState: VertexState.VertexState, srcVertexId: VertexID): Unit = {
    // Each source Vertex may report success only once. Equality with inputVertices.size therefore
    // fires the scheduler notice exactly once.
    assert(!succeededSourceVertices.contains(srcVertexId), vertexId + " " + succeededSourceVertices + " " + srcVertexId)
    succeededSourceVertices += srcVertexId
    if (succeededSourceVertices.size == inputVertices.size) {
      Vertex.LOG.info("All source Vertexes have succeeded: " + curState)
      notifyTaskSchedulerSourceComplete()      // notify TaskScheduler only once
    }
  }

  private def destVertexSucceeded(curState: VertexState.VertexState, destVertexId: VertexID): Unit = {
    assert(!succeededDestVertices.contains(destVertexId), vertexId + " " + succeededDestVertices + " " + destVertexId)
    succeededDestVertices += destVertexId
    if (succeededDestVertices.size == outputVertices.size) {
      Vertex.LOG.info("All destination Vertexes have succeeded: " + curState)
    }
  }

  // requests a concurrent run of a Task that runs much longer than the average duration
  private def taskProgress(taskAttemptId: TaskAttemptID, duration: Duration): Unit = {
    // No request is made until the average is fixed, that is, until enough first successes have
    // been counted.
    val taskIndex: Int = taskAttemptId.taskId.id

    val isPotentiallyStraggler = numSucceededDurations >= numDurationsThresholdForConcurrentRun

    if (isPotentiallyStraggler) {
      // Example: average 60s and multiplier 2. With count 1 the threshold is 120s, so progress at
      // 130s requests a run and raises the count to 2, making the next threshold 240s. Requests
      // stop once the count reaches dag.maxFailedTaskAttempts.
      if (taskConcurrentRunsExecuted(taskIndex) < dag.maxFailedTaskAttempts) {
        val nextDurationThreshold: Duration = (avgDurationWithinThreshold * dag.taskConcurrentRunMultiplier) * taskConcurrentRunsExecuted(taskIndex)
        if (duration > nextDurationThreshold) {
          getTask(taskIndex).handle(WorkerTaskEventConcurrentRunRequest)
          taskConcurrentRunsExecuted(taskIndex) += 1
          Vertex.LOG.info(logIdentifier + " requests a concurrent run: " +
            taskIndex + ", " + taskConcurrentRunsExecuted(taskIndex) + ", " + duration)
        }
      }
    }
  }

  private def notifyTaskSchedulerSourceComplete(): Unit = {
    // Sent once for each Vertex: from transitionToReady() for a root Vertex, otherwise when the
    // last source Vertex succeeds.
    containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexSourceComplete(vertexId))
  }

  private def notifyTaskSchedulerDestComplete(): Unit = {
    containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexDestComplete(vertexId))
  }

  /**
   * Ready starts the clock used for every later duration. Entering Committing, Terminating,
   * Stopping, Succeeded, Failed or Killed tells each input Vertex that this Vertex is closing, so
   * an input Vertex may be told more than once.
   */
  private def postProcessStateTransition(oldState: VertexState.VertexState, newState: VertexState.VertexState): Unit = {
    if (oldState != newState) {
      val currentTime = System.currentTimeMillis

      newState match {
        case Inited =>
          sendDagHistoryEvent(Inited, currentTime, None)

        case Ready =>
          startTime = System.currentTimeMillis
          sendDagHistoryEvent(Ready, currentTime, None)

        case Running =>

        case Succeeded =>
          // If all Tasks had already finished while still Running, the duration ends at that
          // earlier time, not at the commit.
          val duration: Duration = (succeededTime.getOrElse(currentTime) - startTime).millis
          finished(newState, duration)
          // After an undo and a second success, the history event goes out again only if
          // undoTaskSucceeded() cleared succeededTime.
          if (succeededTime.isEmpty) {
            // if vertex reenters Succeeded, succeededTime is not None
            sendDagHistoryEvent(Succeeded, currentTime, Some(startTime))
            succeededTime = Some(currentTime)
          }
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case Failed | Killed =>
          val duration: Duration = (currentTime - startTime).millis
          finished(newState, duration)
          sendDagHistoryEvent(newState, currentTime, Some(startTime))
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case Committing | Terminating | Stopping =>
          inputVertices.keys.foreach { inputVertex =>
            inputVertex.handle(VertexEventOutputVertexClosing(vertexId))
          }

        case _ =>
      }

      Vertex.LOG.info("Vertex " + seedName + " transitions from " + oldState + " to " + newState + ", numTasks = " + numTasks)
    } else {
      // oldState == newState

      if (newState == Running && handleLock.read { numFinishedTasks == numTasks } && succeededTime.isEmpty) {
        val currentTime = System.currentTimeMillis
        sendDagHistoryEvent(Succeeded, currentTime, Some(startTime))
        succeededTime = Some(currentTime)
      }

      Vertex.LOG.debug("Vertex " + seedName + " stays in " + newState + ", numTasks = " + numTasks)
    }
  }

  /**
   * Called only from postProcessStateTransition(), with Succeeded, Failed or Killed, which are the
   * cases matched below.
   */
  private def finished(finalState: VertexState.VertexState, duration: Duration): Unit = {
    updateFinished(finalState)

    notifyFinishedScheduling()
    val finalNumScheduledTasks = handleLock.read {
      numScheduledTasks
    }

    // The scheduler is told the Vertex is finished only if it was ever given a Task of this
    // Vertex.
    if (finalNumScheduledTasks > 0) {
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal = true))
    }

    finalState match {
      case Succeeded =>
        dag.handle(DAGEventVertexSucceeded(vertexId, numTasks, duration))
      case Failed =>
        shutdownRootInputInitializerManager()
        dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateFailed))
        dag.handle(DAGEventVertexFailed(vertexId, diagnostic, numTasks, duration))
      case Killed =>
        // received a kill request
        shutdownRootInputInitializerManager()
        dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateKilled))
        dag.handle(DAGEventVertexKilled(vertexId))
    }

    tryStopVertexManager()
  }

  private def notifyFinishedScheduling(): Unit = {
    // The flag is set after the notice, and every path that ends scheduling goes through here.
    if (notifiedFinishedScheduling == false) {
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId))
      notifiedFinishedScheduling = true
    }
  }

  private def initialize(newDistanceFromRoot: Int): Unit = {
    assert(List(New).contains(getState), vertexId + " " + getState)

    // Each input Vertex sends one init event on reaching Inited, and a root Vertex receives one
    // from the DAG.
    numInitEvents += 1
    assert(inputVertices.isEmpty || (numInitEvents <= inputVertices.size), vertexId + " " + numInitEvents + " " + inputVertices)

    // Keeps the longest path from a root: a Vertex reached at distances 1 and 3 ends with 3.
    if (distanceFromRoot < newDistanceFromRoot) {
      distanceFromRoot = newDistanceFromRoot
    }
    trySendDefinedToRequisite()
  }

  private def rootInputInitialized(curState: VertexState.VertexState, inputName: String, events: List[EventFromInputInitializerToVertexManager]): VertexState.VertexState = {
    assert(curState == getState, vertexId + " " + curState + " " + getState)
    assert(List(Initializing, Failed).contains(getState), vertexId + " " + getState)
    assert(rootInputDescriptors.isDefinedAt(inputName), vertexId + " " + rootInputDescriptors + " " + inputName)

    if (curState == Initializing) {
      // The VertexManager is given the initializer's events together with the input's descriptor.
      vertexManager.handle(VertexManagerEventRootInputInitialized(inputName,
        rootInputDescriptors(inputName).inputDescriptor, events))
      rootInputEventsReceived = inputName :: rootInputEventsReceived

      if (rootInputInitializerManager != null) {
        // The manager reports whether any initializer is still running. Shutting it down nulls the
        // field, which lets tryMoveOn() finish Initializing.
        val noMoreRunningInputInitializers: Boolean = rootInputInitializerManager.acknowledgeRootInputInitialized(inputName)
        if (noMoreRunningInputInitializers) {
          shutdownRootInputInitializerManager()
        }
      }
    }

    val newState = curState
    assert(Vertex.stateTransition.transition(getState, newState,
      Vertex.stateTransition.noStateChange(Initializing, Failed)))
    newState
  }

  private def taskSucceeded(taskId: TaskID, taskAttemptId: TaskAttemptID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    // Both counters are updated under the write lock, and their new values are taken there for
    // logging.
    val (curNumFinishedTasks, curNumSucceededTasks) = handleLock.write {
      numFinishedTasks += 1
      numSucceededTasks += 1
      (numFinishedTasks, numSucceededTasks)
    }

    Vertex.LOG.debug("Vertex numTasks/Finished/Succeeded " + seedName + ": " + numTasks + ", " + curNumFinishedTasks + ", " + curNumSucceededTasks)

    // Every output Vertex hears of every successful attempt. This feeds its VertexManager or its
    // completedSourceTasks buffer.
    outputVertices.keys.foreach { outputVertex =>
      outputVertex.handle(VertexEventSourceTaskSucceeded(seedName, taskAttemptId))
    }
  }

  private def taskFailed(taskId: TaskID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    // A failed Task counts as finished, so a Terminating Vertex can finish once the rest are done.
    val (curNumFinishedTasks, curNumFailedTasks) = handleLock.write {
      numFinishedTasks += 1
      numFailedTasks += 1
      (numFinishedTasks, numFailedTasks)
    }

    Vertex.LOG.info("Vertex " + seedName + " numTasks/Finished/Failed: " + numTasks + ", " + curNumFinishedTasks + ", " + curNumFailedTasks)
  }

  private def taskKilled(taskId: TaskID): Unit = {
    assert(List(Running, Terminating, Stopping, Failed).contains(getState), vertexId + " " + getState)

    // Killed Tasks count as finished, so Stopping and Terminating can complete.
    val (curNumFinishedTasks, curNumKilledTasks) = handleLock.write {
      numFinishedTasks += 1
      numKilledTasks += 1
      (numFinishedTasks, numKilledTasks)
    }

    Vertex.LOG.info("Vertex " + seedName + " numTasks/Finished/Killed: " + numTasks + ", " + curNumFinishedTasks + ", " + curNumKilledTasks)
  }

  // split UserCodeEvents into two classes: messages with EventToInputInitializer and EventToVertexManager
  private def sortUserCodeEvents(messages: Iterable[Message[UserCodeEvent,RuntimeTaskSourceMetaData]])
  : (List[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]], List[EventToVertexManager]) = {
    // Messages for an InputInitializer keep their source metadata; VertexManager events are kept
    // as bare events.
    val inputInitializerMsgsBuf = ListBuffer[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]]()
    val vertexManagerEventsBuf = ListBuffer[EventToVertexManager]()

    messages.foreach { msg =>
      msg.event match {
        case e: EventToInputInitializer => inputInitializerMsgsBuf += new Message(e, msg.info)
        case e: EventToVertexManager => vertexManagerEventsBuf += e
      }
    }
    (inputInitializerMsgsBuf.toList, vertexManagerEventsBuf.toList)
  }

  private def consumeInputInitializerEvent(curState: VertexState.VertexState, srcTaskAttemptId: TaskAttemptID, inputInitializerMsgs: List[Message[EventToInputInitializer,RuntimeTaskSourceMetaData]]): Unit = {
    assert(inputInitializerMsgs.nonEmpty, vertexId)
    assert(inputInitializerMsgs.forall(_.event.destVertexName == seedName), vertexId + " " + inputInitializerMsgs + " " + seedName)

    // While New, the manager does not exist yet. In Initializing without a manager there is no
    // initializer left to receive the message, and in later states it is dropped.
    if (curState == New) {
      Vertex.LOG.info("Adding " + inputInitializerMsgs.toString() + " to pendingInputInitializerMessages on " + logIdentifier)
      pendingInputInitializerMessages += ((srcTaskAttemptId, inputInitializerMsgs))
    } else if (curState == Initializing) {
      if (rootInputInitializerManager != null) {
        Vertex.LOG.info("Sending " + inputInitializerMsgs.toString() + " to RootInputInitializerManager on " + logIdentifier)
        rootInputInitializerManager.handleInputInitializerMessages(srcTaskAttemptId, inputInitializerMsgs)
      } else {
        Vertex.LOG.warn("Dropping " + inputInitializerMsgs.toString() + " on " + logIdentifier + " with no RootInputInitializerManager")
      }
    } else {
      Vertex.LOG.warn("Dropping " + inputInitializerMsgs.toString() + " on " + logIdentifier + " with " + curState)
    }
  }

  private def consumeEventToLogicalInput(srcTaskAttemptId: TaskAttemptID,
                                         logicalInputMsgs: Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]): Unit = {
    // Before the Tasks exist the message is buffered; afterwards it is routed at once through the
    // source Vertex's Edge under tasksLock.
    if (!tasksInitialized) {
      pendingLogicalInputMessages += ((srcTaskAttemptId, logicalInputMsgs))
    } else {
      val srcVertex = super.dag.getVertexWithId(srcTaskAttemptId.taskId.vertexId)
      val edge = inputVertices(srcVertex)
      tasksLock.read {
        edge.sendEventToLogicalInput(srcTaskAttemptId.taskId.id, logicalInputMsgs)
      }
    }
  }

  private def commitOutput(): VertexState.VertexState = {
    val newState =
      // Without vertex output commits, or with no unshared committers, the Vertex succeeds at
      // once. Otherwise it returns Committing, and the futures report back later through handle().
      if (commitVertexOutputs) {
        Vertex.LOG.info(s"commitOutput() in $logIdentifier with sharedOutputs = $sharedOutputs")
        val unsharedOutputCommitters = getUnsharedOutputCommitters
        if (unsharedOutputCommitters.isEmpty) {
          VertexState.Succeeded
        } else {
          implicit val executionContext = appContext.executionContext
          try {
            // Future.sequence fails as soon as any committer fails. Exactly one of the two
            // callbacks below therefore runs, sending CommitSucceeded or CommitFailed.
            val committers = Future.sequence(unsharedOutputCommitters.map {
              case (logName, outputCommitter) => startOutputCommitter(logName, outputCommitter)
            })
            committers.foreach { _ =>
              handle(VertexEventCommitSucceeded)
            }
            committers.failed.foreach { th =>
              handle(VertexEventCommitFailed(th))
            }
          } catch {
            // An OutOfMemoryError while starting the futures is turned into a commit failure
            // instead of propagating.
            case err: OutOfMemoryError => {
              Vertex.LOG.error("WorkerVertex.commitOutput() failed: " + seedName, err)
              handle(VertexEventCommitFailed(err))
            }
          }
          VertexState.Committing
        }
      } else {
        VertexState.Succeeded
    }

    assert(Vertex.stateTransition.transition(getState, newState, VertexState.Running -> List(VertexState.Committing, VertexState.Succeeded)))
    newState
  }

  @UncheckedExceptions
  private def startOutputCommitter(logName: String, outputCommitter: OutputCommitter): Future[Unit] = {
    // Runs on dagExecutionContext, which is passed explicitly and so overrides the implicit
    // context in commitOutput(). The Throwable is wrapped so that the future fails and
    // commitOutput() hears of it.
    Future {
      Vertex.LOG.info(s"Invoking OutputCommitter for output $logName on $logIdentifier")
      try {
        outputCommitter.commitOutput()
      } catch {
        case th: Throwable => {
          Vertex.LOG.error(s"OutputCommitter failed to finish for output $logName on $logIdentifier")
          throw new MR3Exception("Vertex.startOutputCommitter()", th)
        }
      }
      Vertex.LOG.info(s"OutputCommitter finished for Output $logName on $logIdentifier")
    }(dagExecutionContext)
  }

  private def sendKillRequestToTasks(): Unit = {
    // Only Tasks that can still be killed get the request. Before the Tasks exist, getTasks is
    // empty and nothing is sent.
    getTasks.filter(_.canKill).foreach { task =>
      taskEventDispatcher.handle(TaskEventDispatcherEvent(task, WorkerTaskEventKillRequest))
    }
  }

  private def shutdownRootInputInitializerManager(): Unit = {
    // Safe to call more than once: the null check makes later calls do nothing.
    if (rootInputInitializerManager != null) {
      rootInputInitializerManager.shutdown()
      rootInputInitializerManager = null
    }
  }

  override def startHandlers(): Unit = {
    // The base handlers start before the Task dispatcher.
    super.startHandlers()
    taskEventDispatcher.startHandler()
  }

  override def terminate(): Unit = {
    super.terminate()
    taskEventDispatcher.stopHandler()
  }

  // returns the OutputCommitters of the shared outputs in outputNames
  def getSharedOutputCommitters(groupName: String, outputNames: List[String]): List[(String, OutputCommitter)] = handleLock.read {
    assert(getState == VertexState.Succeeded, super.vertexId + " " + getState)
    assert(outputNames.forall(sharedOutputs.contains), super.vertexId + " " + outputNames + " " + sharedOutputs)
    outputNames.map { outputName =>
      (outputName + " [shared, Group " + groupName + "]", outputCommitters(outputName))
    }
  }

  // return all unshared OutputComitters
  def getUnsharedOutputCommitters: List[(String, OutputCommitter)] = handleLock.read {
    // Everything not in sharedOutputs, labelled with this Vertex's name for the commit and abort
    // log lines.
    outputCommitters.filterKeys(outputName => !sharedOutputs.contains(outputName)).map {
      case (outputName, outputCommmiter) => (outputName + "[unshared, Vertex " + seedName + "]", outputCommmiter)
    }.toList
  }

  def registerForVertexStateUpdates(vertexName: String,
                                    updates: Set[VertexStateUpdate],
                                    listener: VertexStateUpdateListener): Unit = {
    // The listener is registered with the DAG-wide notifier, keyed by the Vertex name given, which
    // need not be this Vertex.
    super.dag.stateUpdateNotifier.handle(StateUpdateEventNewVertexListener(vertexName, updates, listener))
  }

  def reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeProperties: Map[String, EdgeProperty],
                                                             newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgePropertyInputSpecUpdate() in $curState: " +
      s"parallelism $parallelism, " + s"sourceEdgeProperties $sourceEdgeProperties, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    // The checks run before anything changes, so a rejected call leaves numTasks, Edges and hints
    // as they were.
    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint,
      Some(sourceEdgeProperties), Some(newInputSpecUpdates), None)
  }

  def reconfigureVertexWithSourceEdgeProperty(parallelism: Int,
                                              vertexLocationHint: Option[VertexLocationHint],
                                              sourceEdgeProperties: Map[String, EdgeProperty]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgeProperty() in $curState: " +
      s"parallelism $parallelism, sourceEdgeProperties $sourceEdgeProperties")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    assert(!Vertex.LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    // Only the source Edge properties change, so no InputSpec update is applied.
    reconfigureVertex(curState, parallelism, vertexLocationHint, Some(sourceEdgeProperties), None, None)
  }

  def reconfigureVertexWithInputSpecUpdate(parallelism: Int,
                                           vertexLocationHint: Option[VertexLocationHint],
                                           newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithInputSpecUpdate() in $curState: " +
      s"parallelism $parallelism, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    reconfigureVertex(curState, parallelism, vertexLocationHint, None, Some(newInputSpecUpdates), None)
  }

  def reconfigureVertexWithSourceEdgeManagerPluginDescriptor(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor],
                                                             newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called reconfigureVertexWithSourceEdgeManagerPluginDescriptor() in $curState: " +
      s"parallelism $parallelism, " + s"sourceEdgeManagers $sourceEdgeManagers, newInputSpecUpdates $newInputSpecUpdates")
    Vertex.LOG.debug("vertexLocationHint " + vertexLocationHint)

    stateCheckReconfigureVertex(parallelism, vertexLocationHint)

    // Only edge managers, not properties, are given here, which meets reconfigureVertex()'s rule
    // that the two are never both set.
    reconfigureVertex(curState, parallelism, vertexLocationHint, None, Some(newInputSpecUpdates), Some(sourceEdgeManagers))
  }

  def scheduleTasksWithLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    val curState = getState
    Vertex.LOG.info(s"Vertex $seedName called scheduleTasksWithLocationHints(${taskWithLocationHints.size} Tasks) in $curState")
    // The require accepts Killed, but a Killed Vertex drops every event in handle(), so nothing is
    // scheduled then.
    require(List(VertexState.Ready, VertexState.Running, VertexState.Terminating, VertexState.Failed,
      VertexState.Stopping, VertexState.Killed).contains(curState),
      s"Vertex $seedName in wrong state $curState")

    if (!sentVertexStateUpdateConfigured) {
      Vertex.LOG.info("Sending VertexStateUpdateConfigured from " + logIdentifier)
      super.dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateConfigured))
      sentVertexStateUpdateConfigured = true
    }

    if (curState == VertexState.Ready) {
      // In Ready, the VertexManager must have set numTasks before scheduling. Every index must lie
      // within it.
      require(isNumTasksDefined, s"VertexManager for $seedName should define numTasks: $numTasks")
      require(taskWithLocationHints.forall(p => 0 <= p.taskIndex && p.taskIndex < numTasks),
        s"TaskWithLocationHints for $seedName use wrong Task index(es): " + taskWithLocationHints.map(_.taskIndex).mkString(","))

      if (!scheduleTasksCalled) {
        // Once this is set, stateCheckReconfigureVertex() and updateNumTasks() reject any
        // parallelism change, so numTasks stays fixed for startRunning().
        writeNumTasksScheduleTasksCalledLock.synchronized {
          scheduleTasksCalled = true
        }
      }
      handle(VertexEventScheduleTasks(taskWithLocationHints))
    } else if (curState == VertexState.Running) {
      require(taskWithLocationHints.forall(p => 0 <= p.taskIndex && p.taskIndex < numTasks),
        s"TaskWithLocationHints for $seedName use wrong Task index(es): " + taskWithLocationHints.map(_.taskIndex).mkString(","))

      assert(scheduleTasksCalled, super.vertexId)
      handle(VertexEventScheduleTasks(taskWithLocationHints))
    } else {
      // VertexState.Terminating, VertexState.Failed, VertexState.Stopping, VertexState.Killed
      Vertex.LOG.warn(s"Ignoring scheduleTasksWithLocationHints() to Vertex $seedName in $curState")
    }
  }

  def setVertexLocationHint(vertexLocationHint: VertexLocationHint): Unit = {
    // Hints may change only before Running, while the Task array does not exist yet.
    assert(List(VertexState.Initializing, VertexState.Inited, VertexState.Ready,
      VertexState.Failed, VertexState.Killed).contains(getState), super.vertexId + " " + getState)
    tasksLock.write {
      setTaskLocationHints(vertexLocationHint)
    }
  }

  def sendEventFromVertexManagerToLogicalInput(events: Iterable[EventFromVertexManagerToLogicalInput],
                                               inputName: String): Unit = {
    val metaData = new RootInputMetaData(inputName)
    // Every event is tagged with the input name, so the messages can later be grouped by
    // destination Task index.
    val messages = events.map(e => new Message[EventFromVertexManagerToLogicalInput, RootInputMetaData](e, metaData))
    handle(VertexEventRegisterEventFromVertexManagerToLogicalInput(messages))
  }

  def sendEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit = {
    // Routed through handle(), so the event is buffered, delivered or dropped according to the
    // state, on the same path as other events.
    handle(VertexEventRegisterEventToProcessor(events, taskIndex))
  }

  def addCounters(tezCounters: TezCounters): Unit = {
    // Adds the given counters to the Vertex's extra counters, accumulating across calls.
    extraCounters.incrAllCounters(tezCounters)
  }

  // a Vertex cannot reduce parallelism
  // if there is a downstream Vertex connected by a 1-1 Edge that cannot reduce parallelism along with it
  def canReduceParallelism: Boolean = {
    // Example: for A -1-1-> B -scatter-> C, A can reduce only if B has exactly one one-to-one
    // input Edge and B can reduce. B has no one-to-one output, so B can reduce. Non-one-to-one
    // outputs never block.
    outputVertices.forall { case (child, edge) =>
        edge.getEdgeProperty.dataMovementType != EdgeMovementOneToOne ||
          (child.hasUniqueOneToOneInputEdge && child.canReduceParallelism)
    }
  }

  private[dag] def hasUniqueOneToOneInputEdge: Boolean = {
    // Counts one-to-one Edges among the inputs. Exactly one is required for a child to follow a
    // parent's reduction.
    val numOneToOneInputEdges = inputVertices.count {
      case (v, edge) => edge.getEdgeProperty.dataMovementType == EdgeMovementOneToOne
    }
    numOneToOneInputEdges == 1
  }

  def hasOneToOneOutputEdge: Boolean = {
    outputVertices.exists {
      case (v, edge) => edge.getEdgeProperty.dataMovementType == EdgeMovementOneToOne
    }
  }

  private def stateCheckReconfigureVertex(parallelism: Int,
                                          vertexLocationHint: Option[VertexLocationHint]): Unit = {
    // Example: parallelism 4 with 3 location hints fails, while 4 hints or none pass. A negative
    // parallelism, or any call after scheduling began, also fails.
    require(!scheduleTasksCalled && parallelism >= 0 &&
      (vertexLocationHint.isEmpty || vertexLocationHint.get.taskLocationHints.isEmpty || vertexLocationHint.get.taskLocationHints.size == parallelism),
      s"State check failed for $seedName: " +
      s"scheduleTasksCalled = $scheduleTasksCalled, parallelism = $parallelism")

    assert(List(VertexState.Initializing, VertexState.Inited, VertexState.Ready,
      VertexState.Failed, VertexState.Killed).contains(getState), super.vertexId + " " + getState)
  }

  @throws[AMEdgeManagerException]
  private def reconfigureVertex(curState: VertexState.VertexState,
                                parallelism: Int,
                                vertexLocationHint: Option[VertexLocationHint],
                                sourceEdgeProperties: Option[Map[String, EdgeProperty]],
                                newInputSpecUpdates: Option[Map[String, InputSpecUpdate]],
                                sourceEdgeManagers: Option[Map[String, EdgeManagerPluginDescriptor]]): Unit = {
    // Edge properties and edge managers may not be changed by the same call.
    assert(!sourceEdgeProperties.isDefined || !sourceEdgeManagers.isDefined, super.vertexId + " " + sourceEdgeProperties + " " + sourceEdgeManagers)

    val oldNumTasks = numTasks

    assert(!tasksInitialized, super.vertexId)

    // change the parallelism of the current Vertex
    val updatedNumTaskStateToDefined = setNumTasks(parallelism, vertexLocationHint)

    // change the EdgeProperties or EdgeManagers of the Edges from the given source Vertices
    sourceEdgeProperties.foreach(setSrcVertexEdgeProperty)
    sourceEdgeManagers.foreach(setSrcVertexEdgeManager)

    // Requisites are checked again when numTasks first becomes defined or Edge properties change.
    // Both can let an Edge accept numTasks as defined.
    if (updatedNumTaskStateToDefined || sourceEdgeProperties.isDefined) {
      trySendDefinedToRequisite()
    }

    // update the InputSpecs of root inputs
    assert(newInputSpecUpdates.forall(m => m.values.forall(_.isValidParallelism(parallelism))), super.vertexId)
    newInputSpecUpdates.foreach(setNewInputSpecUpdates)

    // Observers get both the new and the old Task count.
    super.dag.stateUpdateNotifier.handle(VertexStateUpdateParallelismUpdatedEvent(seedName, VertexStateUpdateParallelismUpdated, numTasks, oldNumTasks))
  }

  private def setNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Boolean = {
    val updatedNumTaskStateToDefined =
      // Returns true only on the call that first defines numTasks; later calls only update it.
      if (numTasks == Vertex.unknownNumTasks) {
        setNewNumTasks(parallelism, vertexLocationHint)
        true
      } else {
        updateNumTasks(parallelism, vertexLocationHint)
        false
      }

    assert(tasksLock.read(taskLocationHints.isEmpty || taskLocationHints.size == numTasks), super.vertexId)

    updatedNumTaskStateToDefined
  }

  private def setNewNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Unit = {
    assert(!isNumTasksDefined, super.vertexId + " " + numTasks)
    assert(!scheduleTasksCalled, super.vertexId)

    writeNumTasksScheduleTasksCalledLock.synchronized {
      writeToNumTasks(parallelism)

      // A Vertex given 0 Tasks while already Ready is scheduled at once, since no VertexManager
      // call will schedule zero Tasks.
      if (parallelism == 0 && getState == VertexState.Ready) {
        trySendVertexEventScheduleTasks()

        assert(List(VertexState.Ready, VertexState.Running, VertexState.Succeeded).contains(getState), super.vertexId + " " + getState)
      }
    }
    // Records the first defined parallelism; later updates leave it unchanged.
    initialNumTasksInDefined = parallelism

    tasksLock.write {
      vertexLocationHint.foreach { vertexLocationHint =>
        setTaskLocationHints(vertexLocationHint)
      }
    }
  }

  private def updateNumTasks(parallelism: Int, vertexLocationHint: Option[VertexLocationHint]): Unit = {
    tasksLock.write {
      assert(isNumTasksDefined, super.vertexId)
      // With an unchanged count, only the hints are replaced when given; otherwise nothing
      // changes.
      if (numTasks == parallelism) {
        vertexLocationHint.foreach { vertexLocationHint =>
          setTaskLocationHints(vertexLocationHint)
        }
      } else {
        require(!scheduleTasksCalled, "Cannot update numTasks if scheduleTasks() was called before")

        writeNumTasksScheduleTasksCalledLock.synchronized {
          writeToNumTasks(parallelism)

          if (parallelism == 0 && getState == VertexState.Ready) {
            trySendVertexEventScheduleTasks()

            assert(List(VertexState.Ready, VertexState.Running, VertexState.Succeeded).contains(getState), super.vertexId + " " + getState)
          }
        }
        // With a changed count and no new hint, the old hints are cleared, keeping the rule that
        // hints are empty or one per Task.
        if (vertexLocationHint.isEmpty) {
          taskLocationHints = Array.empty[TaskLocationHint]
        } else {
          vertexLocationHint.foreach { vertexLocationHint =>
            setTaskLocationHints(vertexLocationHint)
          }
        }
      }
    }
  }

  private def writeToNumTasks(parallelism: Int): Unit = {
    numTasks = parallelism
  }

  // a Vertex with 0 Task is scheduled right away
  private def trySendVertexEventScheduleTasks(): Unit = {
    // The guard means the first caller wins, whichever thread calls. This Vertex tells its
    // dependents it is stable, announces Configured, and schedules an empty batch.
    if (!scheduleTasksCalled) {
      sendVertexEventStableToDependentInCurrentContainerGroup()
      sendVertexEventStableToDependentInDifferentContainerGroup()
      Vertex.LOG.info("Sending VertexStateUpdateConfigured with 0 task from " + logIdentifier)
      super.dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, VertexStateUpdateConfigured))
      sentVertexStateUpdateConfigured = true
      scheduleTasksCalled = true
      handle(VertexEventScheduleTasks(List.empty))
    }
  }

  private def setTaskLocationHints(vertexLocationHint: VertexLocationHint): Unit = {
    // The array is replaced as a whole; callers hold tasksLock's write lock and check its size
    // elsewhere.
    taskLocationHints = vertexLocationHint.taskLocationHints
  }

  @throws[AMEdgeManagerException]
  private def setSrcVertexEdgeProperty(sourceEdgeProperties: Map[String, EdgeProperty]): Unit = {
    sourceEdgeProperties.foreach { case (vname, newEdgeProperty) =>
      // Each name is looked up in the DAG, and the Edge from that Vertex to this one is changed.
      val srcVertex = super.dag.getVertex(vname)
      val edge = inputVertices(srcVertex)
      edge.setEdgeProperty(newEdgeProperty)
    }
  }

  @throws[AMEdgeManagerException]
  private def setSrcVertexEdgeManager(sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor]): Unit = {
    sourceEdgeManagers.foreach { case (vname, newEdgeManager) =>
      val srcVertex = super.dag.getVertex(vname)
      val edge = inputVertices(srcVertex)
      // Replaces the Edge's manager instead of its property, for each named source Vertex.
      edge.setEdgeManager(newEdgeManager)
    }
  }

  private def setNewInputSpecUpdates(newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit = handleLock.write {
    // Entries with a new name are added, and entries for an existing name are replaced.
    inputSpecUpdates ++= newInputSpecUpdates
  }

  /**
   * Example: a root input whose update gives 3 physical inputs for Task 2 yields an InputSpec
   * built with 3 for that Task.
   */
  private def inputSpecsFromRootInputDescriptors(taskIndex: Int): List[InputSpec] = {
    rootInputDescriptors.values.map { rootInput =>
      val numPhysicalInputs = inputSpecUpdates(rootInput.name).getNumPhysicalInputsForTask(taskIndex)
      rootInput.getInputSpec(numPhysicalInputs)
    }.toList
  }

  private def launchTasks(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    assert(List(VertexState.Ready, VertexState.Running).contains(getState), super.vertexId + " " + getState)

    // Hints are recorded before the specs are built, so every tryLaunchTask() call below reads the
    // current hint.
    updateTaskLocationHints(taskWithLocationHints)
    val taskSpecMap: List[(Int, (TaskSpec, RuntimeEnv.TaskSpec))] = createTaskSpecMap(taskWithLocationHints)

    val taskAttemptLaunchRequests: List[TaskAttemptLaunchRequest[TaskLocationHint]] = tasksLock.read {
      // tryLaunchTask may yield no request, for instance for a Task already launched. Only the
      // requests returned are counted as newly scheduled.
      taskSpecMap.flatMap { case (taskIndex, taskSpecWithProto) =>
        assert(0 <= taskIndex && taskIndex < numTasks)
        val task = tasks(taskIndex)
        task.tryLaunchTask(taskSpecWithProto, taskLocationHints(taskIndex))
      }
    }

    val numNewTasksToSchedule = taskAttemptLaunchRequests.size
    Vertex.LOG.info(s"WorkerVertex.launchTasks(): ${super.vertexId}, numNewTasksToSchedule = $numNewTasksToSchedule")

    if (numNewTasksToSchedule > 0) {
      // numScheduledTasks reaches numTasks only on the batch that schedules the last Task, so the
      // notice below is sent once.
      val scheduledAllTasks = handleLock.write {
        numScheduledTasks += numNewTasksToSchedule
        assert(numScheduledTasks <= numTasks, super.vertexId + " " + numScheduledTasks + " " + numTasks)

        // to ensure that notifyFinishedScheduling() is called only once
        numScheduledTasks == numTasks
      }
      // The scheduler gets the requests after the counter update, and only then is told scheduling
      // is over.
      super.containerGroup.taskScheduler.handle(
        TaskSchedulerEventTaskAttemptLaunchRequest(taskAttemptLaunchRequests))
      if (scheduledAllTasks) {
        assert(!notifiedFinishedScheduling, super.vertexId)
        notifyFinishedScheduling()
      }
    }
  }

  private def updateTaskLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    tasksLock.write {
      // initialize to TaskLocationHint.unknown if no task location hints are set yet
      if (taskLocationHints.isEmpty) {
        // An empty hint array is filled with TaskLocationHint.unknown for every Task, so that
        // single entries can be set by index.
        taskLocationHints = Array.fill[TaskLocationHint](numTasks)(TaskLocationHint.unknown)
      }
      taskWithLocationHints.foreach { taskInfo =>
        // A Task without a hint keeps its current entry.
        taskInfo.taskLocationHint.foreach { hint =>
          taskLocationHints(taskInfo.taskIndex) = hint
        }
      }
    }
  }

  private def createTaskSpecMap(taskWithLocationHints: List[TaskWithLocationHint]): List[(Int, (TaskSpec, RuntimeEnv.TaskSpec))] = {
    val taskIndexes: List[Int] = taskWithLocationHints.map(_.taskIndex)
    val inputSpecsMap: Map[Int, List[InputSpec]] = getInputSpecsMap(taskIndexes)
    val outputSpecsMap: Map[Int, List[OutputSpec]] = getOutputSpecsMap(taskIndexes)

    // The common spec and its encoding are built once per batch and shared by every Task in it.
    val vertexCommonTaskSpec = VertexCommonTaskSpec(super.dag.name, seedName, numTasks, processorDescriptor, groupInputSpecs)
    val vertexCommonTaskSpecProto: VertexCommonTaskSpecProto = if (localWorkerMode) null else VertexCommonTaskSpec.encode(vertexCommonTaskSpec)

    taskWithLocationHints.map { taskWithLocationHint =>
      val taskIndex = taskWithLocationHint.taskIndex
      val inputSpecs = inputSpecsMap(taskIndex)
      val outputSpecs = outputSpecsMap(taskIndex)
      val taskSpec = TaskSpec(vertexCommonTaskSpec, inputSpecs, outputSpecs, taskWithLocationHint.payload)
      if (localWorkerMode) {
        (taskIndex, (taskSpec, null))
      } else {
        val taskSpecProto = TaskSpec.encode(vertexCommonTaskSpecProto, inputSpecs, outputSpecs, taskWithLocationHint.payload)
        (taskIndex, (taskSpec, taskSpecProto))
      }
    }
  }

  /**
   * Each input Vertex's Edge maps this batch's Task indexes to one InputSpec. The specs are then
   * grouped per Task.
   */
  private def getInputSpecsMap(taskIndexes: List[Int]): Map[Int, List[InputSpec]] = {
    val inputSpecMaps: List[Map[Int, InputSpec]] =
      inputVertices.keys.toList.map(getInputSpecMap(_, taskIndexes))

    val inputSpecsMap: Map[Int, List[InputSpec]] =
      // withDefaultValue(Nil) covers Task indexes that an Edge's map left out.
      inputSpecMaps.flatten.groupBy(_._1).mapValues(_.map(_._2)).withDefaultValue(Nil)

    assert(!inputVertices.isEmpty || inputSpecsMap.isEmpty)

    // Root input specs come first, followed by the edge specs, in the order of the inputVertices
    // keys.
    handleLock.read {
      taskIndexes.map { taskIndex =>
        (taskIndex, inputSpecsFromRootInputDescriptors(taskIndex) ::: inputSpecsMap(taskIndex))
      }.toMap
    }
  }

  private def getOutputSpecsMap(taskIndexes: List[Int]): Map[Int, List[OutputSpec]] = {
    val outputSpecMaps: List[Map[Int, OutputSpec]] =
      outputVertices.keys.toList.map(getOutputSpecMap(_, taskIndexes))

    val outputSpecsMap: Map[Int, List[OutputSpec]] =
      outputSpecMaps.flatten.groupBy(_._1).mapValues(_.map(_._2)).withDefaultValue(Nil)

    assert(!outputVertices.isEmpty || outputSpecsMap.isEmpty)

    // Leaf outputs come first for every Task, followed by the edge OutputSpecs.
    taskIndexes.map { taskIndex =>
      (taskIndex, leafOutputSpecs ::: outputSpecsMap(taskIndex))
    }.toMap
  }

  private def getInputSpecMap(inputVertex: WorkerVertex, destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    // The Edge decides each destination Task's InputSpec; a Vertex that is not an input throws
    // from the map lookup.
    val edge = inputVertices(inputVertex)
    edge.getInputSpecsForDestVertex(destTaskIndexes)
  }

  private def getOutputSpecMap(outputVertex: WorkerVertex, srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    // The Edge decides each source Task's OutputSpec for this Vertex's outputs.
    val edge = outputVertices(outputVertex)
    edge.getOutputSpecsForSrcVertex(srcTaskIndexes)
  }
}
