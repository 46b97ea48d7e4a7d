/*
 * Defines what a DAG vertex exposes, and a base class holding the state that vertex kinds share.
 * That state is a lifecycle state guarded by a private lock, task tallies read under handleLock,
 * and counters and statistics frozen once the vertex finishes. Events entering through handle are
 * either forwarded to other vertices, found by name in the DAG, or broadcast to this vertex's own
 * tasks. Progress, status, counter and statistics queries build their answers from the current
 * state and the tasks. Once updateFinished has stored final values, the counter and statistics
 * queries return those values instead of recomputing. Subclasses supply the task collection, task
 * lookup and the move to Terminating.
 */
package mr3.dag

import mr3.api.client.{Progress, VertexState, VertexStatus}
import mr3.api.client.VertexState.VertexState
import mr3.api.common.{EventHandler, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData, ToProcessorMetaData}
import mr3.api.dag.VertexManagerPluginDescriptor
import mr3.api.worker.ProcessorDescriptor
import mr3.api.{EventToInputInitializer, EventToProcessor, EventToVertexManager, RuntimeEnv, TaskAttemptID, UserCodeEvent, VertexID}
import mr3.common.{Message, StateTransition, Utils}
import mr3.history.VertexStateEvent
import org.apache.hadoop.security.UserGroupInformation
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContextExecutorService

private[dag] trait Vertex extends EventHandler[VertexEvent] {
  def vertexId: VertexID
  def dag: DAG
  def taskResource: Utils.MR3Resource
  def containerGroup: ContainerGroup
  def getState: VertexState.Value
  def getNumTasks: Int
  def startHandlers(): Unit
  def terminate(): Unit
  def getCounters: TezCounters
  def getProgress: Progress
  def getProgressPercentage: Float
  def getVertexStatus(includeCounters: Boolean): VertexStatus
  def getVertexStatistics: VertexStatistics
}

object Vertex {
  val LOG = mr3.api.common.Logger(LoggerFactory.getLogger(classOf[Vertex].getSimpleName))

  val stateTransition = new StateTransition[VertexState]("Vertex")

  /**
   * Marks a vertex whose task count is not fixed yet; the constructor accepts this value or any
   * non-negative count.
   */
  val unknownNumTasks = -1
}

private[dag] trait VertexSeed {
  def vertexName: String
  def processorDescriptor: ProcessorDescriptor
  def vertexManagerPluginDescriptor: VertexManagerPluginDescriptor
  def taskResource: Utils.MR3Resource
  def numTasks: Int
}

/**
 * T is the event type of the VertexManager that this vertex holds.
 */
private[dag] abstract class BaseVertex[T <: mr3.api.dag.VertexManagerEvent](
  baseVertexId: VertexID, vertexSeed: VertexSeed, appContext: mr3.AppContext, baseDag: DAG, 
  baseContainerGroup: ContainerGroup, commitVertexOutputs: Boolean, groupInputSpecs: List[mr3.api.worker.GroupInputSpec]
) extends Vertex {

  // defs rather than vals, so that a subclass can reach them through super
  def vertexId: VertexID = baseVertexId
  def dag: DAG = baseDag
  def containerGroup: ContainerGroup = baseContainerGroup

  import Vertex._

  protected val tasksLock = Utils.createReadWriteLock()
  protected val handleLock = Utils.createReadWriteLock()

  /**
   * Guards state, finalCounters and finalStatistics; progress tallies are read under handleLock
   * instead.
   */
  private[this] val stateLock = new Object()

  /**
   * Qualified by DAG id, e.g. DAG id 3 and vertex "Map 1" give "DAG3-Map 1", whereas seedName
   * keeps the bare vertex name.
   */
  val name = s"DAG${dag.dagId.id}-${vertexSeed.vertexName}"
  val seedName = Utils.intern(vertexSeed.vertexName)

  protected val logIdentifier = s"[${seedName}]${vertexId}"

  protected val processorDescriptor = vertexSeed.processorDescriptor

  val taskResource = vertexSeed.taskResource
  // A failing require throws IllegalArgumentException, so a negative resource stops construction.
  require(taskResource >= Utils.emptyMr3Resource,
    s"Vertex resource cannot be negative: ${taskResource}")

  protected var startTime = 0L
  protected var numInitEvents = 0
  protected var distanceFromRoot = 0

  protected var numStartEvents = 0

  protected var diagnostic: Option[String] = None

  /**
   * Volatile because getNumTasks and getProgressPercentage read it without a lock; it may still
   * hold unknownNumTasks.
   */
  @volatile protected var numTasks = vertexSeed.numTasks
  require(numTasks == Vertex.unknownNumTasks || numTasks >= 0, s"Wrong numTask in VertexSeed: ${numTasks}")

  /**
   * Stays null until assigned elsewhere, which is why tryStopVertexManager checks for null.
   */
  @volatile protected var vertexManager: mr3.api.dag.VertexManager[T] = _

  private[this] var state = VertexState.New
  protected val extraCounters = new TezCounters()
  /**
   * Both are None until updateFinished fills them; afterwards the counter and statistics queries
   * return these stored values.
   */
  private[this] var finalCounters: Option[TezCounters] = None
  private[this] var finalStatistics: Option[VertexStatistics] = None

  protected var numScheduledTasks = 0

  protected var numFinishedTasks = 0

  protected var numSucceededTasks = 0
  protected var numFailedTasks = 0
  protected var numKilledTasks = 0

  protected var numSucceededAttempts = 0
  protected var numFailedTaskAttempts = 0
  protected var numKilledTaskAttempts = 0

  private[this] val prime = 11239
  /**
   * Computed once and depends only on vertexId.
   */
  override val hashCode: Int = prime + prime * vertexId.hashCode

  protected def asyncExecutionContext: ExecutionContextExecutorService = dag.executionContext

  def dagUgi: UserGroupInformation = dag.dagUgi  // shortcut to dagUgi

  // shortcut to executionContext
  def dagExecutionContext: ExecutionContextExecutorService = dag.executionContext

  def getState: VertexState = {
    stateLock.synchronized {
      state
    }
  }

  /**
   * Asserts that the state really changes, so callers must not set the state they already have.
   */
  protected def setState(newState: VertexState): Unit = {
    assert { getState != newState }
    stateLock.synchronized {
      state = newState
    }
  }

  /**
   * The caller passes the state it observed; an unchanged target is a no-op, which
   * vertexManagerUserCodeError relies on when it leaves the state alone.
   */
  protected def setState(curState: VertexState, newState: VertexState): Unit = {
    assert { curState == getState }
    if (curState != newState) {
      stateLock.synchronized {
        state = newState
      }
    }
  }

  protected def getTasks: Iterable[Task]

  def getNumTasks: Int = {
    numTasks
  }

  def getTask(taskIndex: Int): Task

  def startHandlers(): Unit = {
    startHandler()
  }

  /**
   * Stops the tasks first, then the vertex manager if one exists, and finally this vertex's own
   * event handler.
   */
  def terminate(): Unit = {
    getTasks foreach { _.terminate() }
    tryStopVertexManager()
    stopHandler()
  }

  protected def tryStopVertexManager(): Unit = {
    if (vertexManager != null) {
      vertexManager.stopHandler()
    }
  }

  def getCounters: TezCounters = {
    getFinalCurrentCounters
  }

  def getProgress: Progress = {
    handleLock.read {
      getCurrentProgress
    }
  }

  /**
   * Only succeeded and failed tasks count as done, e.g. 10 tasks with 3 succeeded and 1 failed
   * give 0.4. Killed tasks are left out. A vertex with zero tasks (or an unknown count of -1)
   * reports 1.0, as does every state past Terminating.
   */
  def getProgressPercentage: Float = {
    getState match {
      case VertexState.New | VertexState.Inited | VertexState.Ready => 0.0f
      case VertexState.Running | VertexState.Terminating =>
        if (numTasks > 0) {
          handleLock.read {
            (numSucceededTasks + numFailedTasks).toFloat / numTasks
          }
        } else {
          // avoid division by zero
          1.0f
        }
      case _ => 1.0f
    }
  }

  def getVertexStatus(includeCounters: Boolean): VertexStatus = {
    val counters = if (includeCounters) Some(getFinalCurrentCounters) else None
    val curState = getState
    val reportState =
      // A Running vertex whose tasks have all succeeded is reported as Succeeded before its own
      // state moves on.
      if (curState == VertexState.Running && handleLock.read { numSucceededTasks == numTasks }) {
        VertexState.Succeeded
      } else {
        curState
      }
    VertexStatus(reportState, getProgress, counters)
  }

  /**
   * Returns the cached object once the vertex has finished. Otherwise it starts a fresh copy of
   * extraCounters under stateLock and adds the task counters outside that lock.
   */
  private def getFinalCurrentCounters: TezCounters = {
    val (counters, isComputed) = stateLock.synchronized {
      if (finalCounters.isDefined) {
        (finalCounters.get, true)
      } else {
        val curCounters = new TezCounters()
        curCounters.incrAllCounters(extraCounters)
        (curCounters, false)
      }
    }
    if (!isComputed) {
      getTasks flatMap { _.getCounters } foreach { counters.incrAllCounters(_) }
    }
    counters
  }

  private def getCurrentProgress: Progress = {
    Progress(numTasks, numScheduledTasks, numSucceededTasks, numFailedTasks, numKilledTasks, 
      numFailedTaskAttempts, numKilledTaskAttempts)
  }

  /**
   * Reads the frozen snapshot under stateLock, falling back to a fresh sum over the tasks while
   * none exists.
   */
  def getVertexStatistics: VertexStatistics = {
    val curFinalStatistics = stateLock.synchronized {
      finalStatistics
    }
    if (curFinalStatistics.isDefined) {
      curFinalStatistics.get
    } else {
      getCurrentStatistics
    }
  }

  private def getCurrentStatistics: VertexStatistics = {
    val ioStatisticsMap = (getTasks flatMap { _.getStatistics } map { _.ioStatisticsMap }).flatten

    // sum up the IOStatistics of all tasks for each key
    val ioStatisticsSumByTaskType = ioStatisticsMap groupBy { _._1 } map { case (s, v) => 
      (s, v.map{_._2}.foldLeft(new IOStatisticsRead(0L, 0L)){_ + _}) }

    VertexStatistics(ioStatisticsSumByTaskType)
  }

  /**
   * Covers only the four event types below; any other VertexEvent reaching this method throws
   * MatchError. Events must not arrive after the vertex is Killed.
   */
  def handle(event: VertexEvent): Unit = {
    assert(getState != VertexState.Killed, s"${vertexId}")

    event match {
      case veDispatchUserCodeEvent: VertexEventDispatchUserCodeEvent => 
        this.dispatchUserCodeEventFromRuntimeTask(veDispatchUserCodeEvent.srcTaskAttemptId, veDispatchUserCodeEvent.srcMessages, veDispatchUserCodeEvent.routeMessageGroups)

      case veEventFromVM2VM: VertexEventRegisterEventFromVertexManagerToVertexManager =>
        this.registerEventFromVertexManagerToVertexManager(veEventFromVM2VM.events)

      case veEventFromVM2P: VertexEventRegisterEventFromVertexManagerToProcessor =>
        this.registerEventFromVertexManagerToProcessor(veEventFromVM2P.events)

      case veVMUserCodeError: VertexEventVertexManagerUserCodeError =>
        this.vertexManagerUserCodeError(veVMUserCodeError.cause)
    }
  }

  // only the first diagnostic is kept
  protected def setDiagnostic(message: => String, th: Option[Throwable]): Unit = {
    if (diagnostic.isEmpty) {
      if (th.isDefined)
        diagnostic = Some(s"${message}, ${Utils.expandToStackTrace(th.get)}")
      else
        diagnostic = Some(message)
    }
  }

  private def dispatchUserCodeEventFromRuntimeTask(srcTaskAttemptId: TaskAttemptID, 
    srcMessages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
    routeMessageGroups: Iterable[(String, Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)])]
  ): Unit = {
    // Source events are accepted only while tasks may still be producing them.
    assert(List(VertexState.Running, VertexState.Terminating, VertexState.Stopping).contains(getState),
      s"${vertexId} ${getState}")

    // group messages by destination vertex
    val messagesMap = srcMessages groupBy { message => 
      val to = message.event match {
        case e: EventToInputInitializer => e.destVertexName
        case e: EventToVertexManager => e.destVertexName
      }
      to
    }
    messagesMap foreach { case (destVertexName, msgs) => 
      val destVertex = dag.getVertex(destVertexName)
      val destVertexEvent = VertexEventHandleSourceUserCodeEvent(seedName, srcTaskAttemptId, msgs)
      destVertex.handle(destVertexEvent)
    }

    // These groups arrive already keyed by destination, so each is forwarded as it stands, tagged
    // with the source attempt.
    routeMessageGroups foreach { case (destVertexName, msgs) => 
      val destVertex = dag.getVertex(destVertexName)
      val destVertexEvent = VertexEventHandleRouteUserCodeEvent(srcTaskAttemptId, msgs)
      destVertex.handle(destVertexEvent)
    }
  }

  private def registerEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit = {
    // Batches the events per destination so that each vertex receives a single event.
    val eventsMap = events groupBy { _.destVertexName }
    
    eventsMap foreach { case (destVertexName, evts) => 
      val destVertex = dag.getVertex(destVertexName)
      val destVertexEvent = VertexEventHandleEventToVertexManager(evts)
      destVertex.handle(destVertexEvent)
    }
  }

  private def registerEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit = {
    // Every task receives the same wrapped messages, each tagged with ToProcessorMetaData.
    val messages = events map { new Message(_, ToProcessorMetaData) }
    getTasks foreach { _.registerEventToProcessor(messages) }
  }

  private def vertexManagerUserCodeError(cause: Exception): Unit = {
    assert(getState != VertexState.New, s"${vertexId}")

    val message = s"Error from user code in VertexManager ${seedName}"
    LOG.error(message, cause)

    val curState = getState
    // Before Running the vertex fails at once, and from Running the subclass decides the next
    // state. Any later state is left unchanged, since the vertex is already ending or stopping.
    val newState = curState match {
      case VertexState.Initializing | VertexState.Inited | VertexState.Ready => VertexState.Failed
      case VertexState.Running => transitionToTerminating()
      case _ => curState
    }

    setState(curState, newState)

    // Sits inside assert, so the allowed-transition check runs only when assertions are enabled.
    assert { 
      stateTransition.transition(
        curState, getState, 
        stateTransition.stateRuleToSeq(VertexState.Initializing -> List(VertexState.Failed)), 
        stateTransition.stateRuleToSeq(VertexState.Inited -> List(VertexState.Failed)), 
        stateTransition.stateRuleToSeq(VertexState.Ready -> List(VertexState.Failed)), 
        stateTransition.stateRuleToSeq(VertexState.Running -> List(VertexState.Terminating, VertexState.Failed)), 
        stateTransition.noStateChange(VertexState.Terminating, VertexState.Committing, VertexState.Succeeded, VertexState.Failed, VertexState.Stopping))
    }
  }

  /**
   * These public entry points wrap their arguments in events and go through handle, so the same
   * dispatch and Killed check apply.
   */
  def sendEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit = {
    handle(new VertexEventRegisterEventFromVertexManagerToVertexManager(events))
  }

  def sendEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit = {
    handle(new VertexEventRegisterEventFromVertexManagerToProcessor(events))
  }

  def notifyVertexManagerUserCodeError(cause: Exception): Unit = {
    handle(new VertexEventVertexManagerUserCodeError(cause))
  }

  protected def transitionToTerminating(): VertexState

  /**
   * The history record carries current progress and full counters, which come from the frozen
   * values if the vertex has finished.
   */
  protected def sendDagHistoryEvent(newState: VertexState, timestamp: Long, startTime: Option[Long]): Unit = {
    appContext.sendDagHistoryEvent{
      VertexStateEvent(
        vertexId, 
        newState,
        timestamp,
        startTime,
        seedName, 
        processorDescriptor.className,
        getProgress,
        getVertexStatus(true).counters,
        containerGroup.name
      )
    }
  }

  /**
   * Freezes counters and statistics, computing both from the tasks while stateLock is held. Later
   * queries then stop touching the tasks.
   */
  protected def updateFinished(finalState: VertexState): Unit = {
    assert(List(VertexState.Succeeded, VertexState.Failed, VertexState.Killed).contains(finalState),
      s"${vertexId} ${finalState}")

    stateLock.synchronized {
      finalCounters = Some(getFinishedCounters)
      finalStatistics = Some(getCurrentStatistics)
    }
  }

  /**
   * Ignores any cached value and always sums extraCounters with every task's counters into a new
   * object.
   */
  private def getFinishedCounters: TezCounters = {
    val counters = new TezCounters()

    counters.incrAllCounters(this.extraCounters)

    getTasks flatMap { _.getCounters } foreach { counters.incrAllCounters(_) }

    counters
  }

  override def toString(): String = seedName
}
