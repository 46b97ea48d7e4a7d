/*
 * Builds one job graph of worker vertices, edges and daemon vertices from a DAGProto, then runs it
 * through the states New, Inited, Running and one of the finishing states. DAG.apply creates a
 * DAGImpl with AsyncHandling mixed in and starts its event handler. initialize then decodes the
 * proto, binds each vertex to a ContainerGroup, assigns priorities and joins the container groups.
 * From then on, handle processes DAGEvents for start, vertex completion, commit results, kill,
 * counters and daemon vertices, and checks each state change against the transition rules inside
 * assert. Clients read status through getDagStatus and block in waitUntilFinished, which handle
 * and notifyAllFinished wake through notifyFinishedLock.
 */
package mr3.dag

import java.net.URL

import mr3.api.common._
import mr3.api.dag._
import mr3.api.worker.{GroupInputSpec, MergedInputDescriptor}
import mr3.api.client.{DAGState, DAGStatus, Progress, VertexStatus}
import mr3.api.{DAGID, VertexID}
import mr3.scheduler.{TaskSchedulerEventWorkerVertexFinishedScheduling, TaskSchedulerEventWorkerVertexJoining}
import mr3.communicator.LocalResourceMetaData
import mr3.{AppContext, DAGAPI}
import mr3.common.{AsyncHandling, CommonUtils, StateTransition, Utils}
import mr3.history.DAGStateEvent
import mr3.master.DAGAppMasterEventDAGFinished
import mr3.api.security.ACLManager
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{LocalResource, Resource}
import org.apache.tez.common.counters.{DAGCounter, TezCounters}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.concurrent.duration.{Duration, _}
import collection.JavaConverters._
import coop.plausible.nx.UncheckedExceptions

/**
 * Decoded form of one VertexGroupProto: the group name, the member vertex names and the output
 * names, all interned, plus a merged input descriptor for each destination vertex.
 * createVertexEdge builds these keyed by group name. createWorkerVertex turns the entries keyed by
 * a vertex's name into its GroupInputSpecs, and getFinalOutputCommitters reads outputs and the
 * first member.
 */
private[mr3] class VertexGroup(proto: DAGAPI.VertexGroupProto) {
  val groupName = Utils.intern(proto.getGroupName)
  val groupMembers = proto.getGroupMembersList.asScala.toList map Utils.intern
  val outputs = proto.getOutputsList.asScala.toList map Utils.intern
  /**
   * Keyed by destination vertex name; if two merged-input edges name the same destination, toMap
   * keeps the later one's descriptor.
   */
  val mergedInputDescriptors: Map[String, MergedInputDescriptor] = {
    proto.getMergedInputEdgesList.asScala.map { edgeProto =>
      (Utils.intern(edgeProto.getDestVertexName), MergedInputDescriptor.decode(edgeProto.getMergedInput))
    }.toMap
  }
}

private[mr3] trait DAG extends EventHandler[DAGEvent] {
  def dagId: DAGID
  def vertexPriorityScheme: String
  def dagConf: MR3Conf
  def dagUgi: UserGroupInformation
  def executionContext: ExecutionContextExecutorService
  def inputExecutionContext: ExecutionContextExecutorService
  def userName: String
  def localResources: Map[String, LocalResource]
  def localResourceMetaDatas: Map[String, LocalResourceMetaData]
  def dagClassLoader: DAGClassLoader
  def aclManager: ACLManager
  def stateUpdateNotifier: StateUpdateNotifier
  def maxFailedTaskAttempts: Int

  def dagAppContext: DAGAppContext

  def priority: Int
  def noRetryErrors: Array[String]
  def taskConcurrentRunThresholdPercent: Int
  def taskConcurrentRunMinThreshold: Duration
  def taskConcurrentRunMultiplier: Double
  def taskConcurrentRunEnableRootVertex: Boolean

  def containerGroups: Map[String, ContainerGroup]

  def getVertex(vertexName: String): WorkerVertex
  def getVertexWithId(vertexId: VertexID): WorkerVertex
  def getDaemonVertex(vertexName: String): DaemonVertex
  def getDaemonVertices(containerGroupId: ContainerGroup.ID): Seq[DaemonVertex]

  def getDagStatus(beforeFinished: Boolean, includeCounters: Boolean): DAGStatus
  @throws[InterruptedException]
  def waitUntilFinished(timeoutMillis: Long)
  def notifyAllFinished(): Unit
  @throws[MR3Exception]
  def getVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus
  def getSummary: DAGSummary

  def failWithoutStart(isFatal: Boolean, message: String, openContainerGroups: Seq[ContainerGroup]): Unit
  def terminate(isFatal: Boolean): Unit

  def getProgressPercentage: Float

  /**
   * Must be called exactly once, in state New, before any DAGEventStartDAG; openContainerGroups is
   * changed in place to record which container groups stay open for reuse by later DAGs.
   */
  def initialize(dagProto: DAGAPI.DAGProto, openContainerGroups: mutable.Map[String, ContainerGroup], sessionMode: Boolean)
  def updateWorkerVertexPriorityIfNecessary()
}

object DAG {
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger(classOf[DAG].getSimpleName))

  /**
   * Shared by all DAGs; every call site lists the transitions it allows, and the checks run only
   * inside assert, so they do not run when assertions are disabled.
   */
  val stateTransition = new StateTransition[DAGState.Value]("DAG")

  def apply(dagId: DAGID, sparkJobPriority: Int, dagName: String, dagConf: MR3Conf, userName: String, dagUgi: UserGroupInformation, localResources: Map[String, LocalResource], localResourceMetaDatas: Map[String, LocalResourceMetaData], dagClassLoader: DAGClassLoader, vertexPriorityScheme: String, appContext: AppContext): DAG = {
    // AsyncHandling[DAGEvent] is mixed in here, and the event handler is started before the DAG is
    // returned; initialize must still run before the DAG can start.
    val dag = new DAGImpl(dagId, sparkJobPriority, dagName, dagConf, userName, dagUgi, localResources, localResourceMetaDatas, dagClassLoader, vertexPriorityScheme, appContext)
                              with AsyncHandling[DAGEvent]
    dag.startHandler()
    dag
  }
}

/**
 * Declared abstract because terminate calls stopHandler, which comes from the AsyncHandling mixin
 * added in DAG.apply; asyncExecutionContext below supplies the pool that the mixin runs on.
 */
private[mr3] abstract class DAGImpl(val dagId: DAGID, sparkJobPriority: Int, val name: String, val dagConf: MR3Conf,
                                    val userName: String, val dagUgi: UserGroupInformation,
                                    val localResources: Map[String, LocalResource],
                                    val localResourceMetaDatas: Map[String, LocalResourceMetaData],
                                    val dagClassLoader: DAGClassLoader,
                                    val vertexPriorityScheme: String,
                                    appContext: AppContext) extends DAG {

  import DAG.{LOG, stateTransition}

  // lock: allow synchronized access to DAG:

  private val handleLock = new Object()           // guards counters and diagnostics

  /**
   * Held only for single reads and writes of state, so getState and getStateBeforeFinished return
   * a whole value when called from status threads while handle changes the state.
   */
  private val stateLock = new Object()            // guards state

  /**
   * Serves both as the monitor for wait and notifyAll in waitUntilFinished and as the guard for
   * the two flags below.
   */
  private val notifyFinishedLock = new Object()
  /**
   * Set when handle moves the DAG to Running, and cleared by the single waitUntilFinished call
   * that consumes it.
   */
  private var shouldNotifyRunningToClient = false    // synchronized using notifyFinishedLock
  /**
   * Set once by notifyAllFinished and never cleared, so every later waitUntilFinished returns
   * without waiting.
   */
  private var notifyFinished = false                 // synchronized using notifyFinishedLock

  /**
   * Custom user classes are loaded through the DAG class loader only when the configuration
   * permits them; otherwise the system class loader is used. The choice applies to both thread
   * pools this DAG creates.
   */
  private val internalClassLoader = if (dagConf.getAmPermitCustomUserClass) {
    dagClassLoader
  } else {
    ClassLoader.getSystemClassLoader
  }

  /**
   * Runs as dagUgi with internalClassLoader. It serves as asyncExecutionContext for event handling
   * and runs the output committers, and terminate shuts it down.
   */
  val executionContext = Utils.newCachedThreadPool(s"DAG-${dagId.id}", rethrow = false, ugi = Some(dagUgi), classLoader = Some(internalClassLoader))
  val aclManager = new ACLManager(appContext.aclManager, userName, dagConf)
  /**
   * Its handler is started only in transitionToInited and stopped in finishedWorkerVertices.
   */
  val stateUpdateNotifier: StateUpdateNotifier = new StateUpdateNotifier(this) with AsyncHandling[StateUpdateEvent]

  /**
   * When true, getFinalOutputCommitters adds every vertex's unshared committers, and each
   * WorkerVertex is created with the negated value as its flag.
   */
  private val commitAllOutputsOnSuccess = dagConf.getCommitAllOutputsOnDagSuccess()

  def priority: Int = sparkJobPriority

  /**
   * Built from the configured memory in MB and CPU cores, and handed only to the DAGAppContext
   * below.
   */
  val minClusterResource: Resource = Resource.newInstance(dagConf.getAmMinClusterResourceMemoryMb(), dagConf.getAmMinClusterResourceCpuCores())
  val dagAppContext = new DAGAppContext(minClusterResource, appContext, this)

  // DAG has only an immutable reference to these vals in MR3Conf

  val noRetryErrors = CommonUtils.getTrimmedStrings(dagConf.getTaskNoRetryErrors())

  val taskConcurrentRunThresholdPercent = dagConf.getTaskConcurrentRunThresholdPercent()
  // A value outside 1 to 100 throws IllegalArgumentException while the object is built, so
  // DAG.apply fails before the handler starts.
  require(1 <= taskConcurrentRunThresholdPercent && taskConcurrentRunThresholdPercent <= 100, s"Concurrent run threshold percent out of range: ${taskConcurrentRunThresholdPercent} by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT}")

  val taskConcurrentRunMinThreshold: Duration = dagConf.getTaskConcurrentRunMinThreshold().millis
  // The setting is read as milliseconds; 0 or a negative value is rejected.
  require(taskConcurrentRunMinThreshold > 0.millis, s"Concurrent run min threshold should be positive: ${taskConcurrentRunMinThreshold} by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS}")

  val taskConcurrentRunMultiplier = dagConf.getTaskConcurrentRunMultiplier()
  require(taskConcurrentRunMultiplier > 0.0d, s"Concurrent run multiplier should be positive: ${taskConcurrentRunMultiplier} by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER}")

  val taskConcurrentRunEnableRootVertex = dagConf.getTaskConcurrentRunEnableRootVertex()

  /**
   * Set by initDag; dagProto is later attached to every history event.
   */
  private var dagProto: DAGAPI.DAGProto = _
  private var numVertices: Int = _
  /**
   * Stays null until createVertexEdge fills it; createWorkerVertexEdge and createWorkerVertex
   * assert that it has been filled.
   */
  private var vertexGroups: Map[String, VertexGroup] = null

  /**
   * Keyed by container group name. It stays empty until initDag, so closeWithoutStart and
   * terminateContainerGroupsNotAddedToOpen touch nothing if the DAG fails before then.
   */
  var containerGroups: Map[String, ContainerGroup] = Map.empty
  /**
   * initDag sets this to the smaller of the DAG limit and the lowest container group limit.
   */
  var maxFailedTaskAttempts: Int = _

  /**
   * Worker vertices keyed by VertexID, whose index is the vertex's position in the proto list;
   * vertexMap holds the same vertices keyed by seedName.
   */
  private var vertices: Map[VertexID, WorkerVertex] = Map.empty
  private var vertexMap: Map[String, WorkerVertex] = Map.empty
  private var edges: Map[String, Edge] = Map.empty
  /**
   * Daemon vertices keyed by id and by seedName, and grouped per ContainerGroup.ID for
   * getDaemonVertices.
   */
  private var daemonVertices: Map[VertexID, DaemonVertex] = Map.empty
  private var daemonVertexMap: Map[String, DaemonVertex] = Map.empty
  private var daemonVertexGroups: Map[ContainerGroup.ID, Seq[DaemonVertex]] = Map.empty

  protected def asyncExecutionContext: ExecutionContextExecutorService = executionContext
  /**
   * Stays null until transitionToInited, which is why finishedWorkerVertices wraps it in Option.
   */
  var inputExecutionContext: ExecutionContextExecutorService = null

  /**
   * Tells finishedWorkerVertices and terminate whether the notifier, the input pool and the vertex
   * handlers were ever started.
   */
  private var transitionedToInited: Boolean = false
  /**
   * Remains 0 until the DAG enters Running, and is passed as the start time of the finishing
   * history event.
   */
  private var startTime: Long = 0L

  /**
   * numCompletedVertices is the sum of the succeeded, failed and killed counts, and compared with
   * numVertices it decides when the DAG may finish.
   */
  private var numCompletedVertices: Int = 0
  private var numSucceededVertices: Int = 0
  private var numFailedVertices: Int = 0
  private var numKilledVertices: Int = 0

  /**
   * Set in startDag to the number of daemon vertices. The DAG-finished event waits until
   * numKilledDaemonVertices reaches this count.
   */
  private var numStartedDaemonVertices: Int = 0
  private var numFailedDaemonVertices: Int = 0
  private var numKilledDaemonVertices: Int = 0

  /**
   * Guards checkFinishedDaemonVertices, so the DAG-finished dispatch and the final history event
   * happen at most once.
   */
  private var sentDagFinished: Boolean = false

  /**
   * For each container group name, holds the worker vertex ids not yet finished and the daemon
   * vertex ids still alive. When the worker set empties, the daemons are sent kill requests. When
   * the daemon set empties, the group is told the DAG is leaving.
   */
  private val containerGroupProgressMap = mutable.Map[String, (Set[VertexID], Set[VertexID])]()

  private var state: DAGState.Value = DAGState.New
  private def getState: DAGState.Value = stateLock.synchronized { state }

  /**
   * Reports a finished state as the matching in-progress state, for example Succeeded as
   * Committing and Killed as Stopping. getDagStatus uses this when beforeFinished is true.
   */
  private def getStateBeforeFinished: DAGState.Value = stateLock.synchronized {
    state match {
      case DAGState.Succeeded => DAGState.Committing
      case DAGState.Failed => DAGState.Terminating
      case DAGState.Killed => DAGState.Stopping
      case _ => state
    }
  }

  /**
   * Asserts that the state really changes. It is used where the caller did not capture the
   * previous state, as with the commit events and failWithoutStart.
   */
  private def setState(newState: DAGState.Value) {
    assert(getState != newState, s"$dagId ${newState}")
    stateLock.synchronized {
      state = newState
    }
  }

  /**
   * Asserts that the caller's curState is still current, and writes nothing when the state is
   * unchanged, so handlers may return curState.
   */
  private def setState(curState: DAGState.Value, newState: DAGState.Value) {
    assert(curState == getState, s"$dagId ${curState}")
    if (curState != newState) {
      stateLock.synchronized {
        state = newState
      }
    }
  }

  /**
   * Filled once, when all started daemon vertices are killed; from then on getFinalCurrentCounters
   * returns this snapshot instead of summing the vertex counters again.
   */
  private var finalCounters: Option[TezCounters] = None
  /**
   * Holds the DAG-level counters; counterUpdate adds to them under handleLock.
   */
  private val dagCounters: TezCounters = new TezCounters()

  /**
   * Newest message first, since addToDiagnostics prepends.
   */
  private var diagnostics: List[String] = List.empty

  override def waitUntilFinished(timeoutMillis: Long) {
    // A pending Running notification is consumed by exactly one waiter, which returns immediately.
    // Otherwise the call waits once, with no loop, and returns on any notifyAll, on timeout or on
    // a spurious wakeup. notifyFinished stays true once set, so later calls return at once. A
    // timeoutMillis of -1 waits with no time limit, 0 does not wait (as DAGClient.getDagStatusWait).
    val lastNotifyFinished = notifyFinishedLock.synchronized {
      if (shouldNotifyRunningToClient) {
        shouldNotifyRunningToClient = false
      } else {
        if (!notifyFinished && timeoutMillis != 0) {
          // timeoutMillis max 0 turns -1 into 0, which Object.wait treats as no time limit; the
          // earlier check on timeoutMillis != 0 keeps a real 0 from reaching wait.
          notifyFinishedLock.wait(timeoutMillis max 0)
          if (shouldNotifyRunningToClient) {
            shouldNotifyRunningToClient = false
          }
        }
      }
      notifyFinished
    }
    // The flag is only logged. The method returns Unit, so callers learn the outcome from
    // getDagStatus.
    LOG.info(s"$name waitUntilFinished() returns with $lastNotifyFinished")
  }

  /**
   * Requires a finished state. Setting notifyFinished under the same lock that waiters hold means
   * a waiter either sees the flag or is woken by notifyAll.
   */
  override def notifyAllFinished() {
    notifyFinishedLock.synchronized {
      assert(DAGState.isFinished(state), s"$dagId ${state}")
      notifyFinished = true
      notifyFinishedLock.notifyAll()
    }
  }

  /**
   * Called by handle on entering Running; notifyAll wakes every waiter, and only the first to take
   * the lock clears the flag.
   */
  private def setNotifyRunningToClient() {
    notifyFinishedLock.synchronized {
      shouldNotifyRunningToClient = true
      notifyFinishedLock.notifyAll()
    }
  }

  /**
   * Finishing needs every vertex completed: with 3 vertices, only the third completion event makes
   * numCompletedVertices == numVertices.
   */
  private def canFinishRunningTerminating(curState: DAGState.Value): Boolean = {
    (curState == DAGState.Running || curState == DAGState.Terminating) && (numCompletedVertices == numVertices)
  }

  private def canFinishStopping(curState: DAGState.Value): Boolean = {
    (curState == DAGState.Stopping) && (numCompletedVertices == numVertices)
  }

  /**
   * Sends a kill request to every worker vertex, including any that have already finished.
   */
  private def sendKillRequestToWorkerVertices() {
    vertices.values.foreach (_.handle(VertexEventKillRequest) )
  }

  /**
   * Running or Terminating with all vertices completed goes through
   * transitionToCommittingSucceededFailed, and Stopping with all completed becomes Killed; for
   * example Stopping with 4 of 4 completed gives Killed. Any other case keeps curState.
   */
  private def checkFromCanFinishRunningTerminatingStopping(curState: DAGState.Value): DAGState.Value = {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping :: Nil contains getState, s"$dagId ${getState}")
    assert(curState == getState, s"$dagId ${curState}")

    val newState =
      if (canFinishRunningTerminating(curState)) {
        transitionToCommittingSucceededFailed()
      } else if (canFinishStopping(curState)) {
        DAGState.Killed
      } else {
        curState
      }

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Running, DAGState.Committing, DAGState.Succeeded)),
      stateTransition.stateRuleToSeq(DAGState.Terminating -> List(DAGState.Terminating, DAGState.Failed)),
      stateTransition.stateRuleToSeq(DAGState.Stopping -> List(DAGState.Stopping, DAGState.Killed))))
    newState
  }

  private def transitionToCommittingSucceededFailed(): DAGState.Value = {
    assert(DAGState.Running :: DAGState.Terminating :: Nil contains getState, s"$dagId ${getState}")
    assert(canFinishRunningTerminating(getState), s"$dagId ${getState}")

    // A failed or killed vertex moves a Running DAG to Terminating before this check, so fewer
    // successes than vertices implies Terminating. For example, 2 succeeded and 1 failed out of 3
    // gives Failed, while 3 of 3 succeeded goes to commitOutput.
    val newState = if (numSucceededVertices == numVertices) {
      assert(getState == DAGState.Running)
      commitOutput()
    } else {
      assert(getState == DAGState.Terminating)
      DAGState.Failed
    }

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Committing, DAGState.Succeeded)),
      stateTransition.stateRuleToSeq(DAGState.Terminating -> List(DAGState.Failed))))
    newState
  }

  private def transitionToTerminating(event: DAGEvent): DAGState.Value = {
    assert(DAGState.Running :: Nil contains getState, s"$dagId ${getState}")

    LOG.info(s"Terminating: sending VertexEventKillRequest to Vertexes in $name")
    // Kill requests go to every worker vertex so that the remaining ones complete. Each completion
    // then passes through checkFromCanFinishRunningTerminatingStopping until Terminating turns
    // into Failed.
    sendKillRequestToWorkerVertices()

    val newState = DAGState.Terminating

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Terminating))))
    newState
  }

  override def initialize(dagProto: DAGAPI.DAGProto, openContainerGroups: mutable.Map[String, ContainerGroup], sessionMode: Boolean) {
    assert(DAGState.New :: Nil contains getState, s"$dagId ${getState}")
    // Under debug logging, checks that the caller is running as dagUgi.
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser == dagUgi)

    val curState = getState
    val newState = initDag(dagProto: DAGAPI.DAGProto, openContainerGroups, sessionMode)
    setState(newState)

    assert(stateTransition.transition(curState, getState,
      stateTransition.stateRuleToSeq(DAGState.New -> List(DAGState.Inited, DAGState.Succeeded))))

    val initTime = System.currentTimeMillis()
    // Only Inited or Succeeded can come out of initDag. An empty DAG records its init time as both
    // start and finish in one history event.
    newState match {
      case DAGState.Inited => sendDagHistoryEvent(DAGState.Inited, initTime, None)
      case DAGState.Succeeded => sendDagHistoryEvent(DAGState.Succeeded, initTime, Some(initTime))
    }
    assert(!sentDagFinished)

    LOG.info(s"DAG $name/$dagId initializes from " + curState + " to " + newState)
  }

  /**
   * The steps run in order because each relies on the one before. Vertices and edges must exist
   * before priorities are assigned, and priorities must be final before the edge check.
   * containerGroups must be set before the attempt limit is computed and before the progress map
   * is built. The progress map must be filled before the scheduler receives its joining events.
   */
  private def initDag(dagProto: DAGAPI.DAGProto, openContainerGroups: mutable.Map[String, ContainerGroup], sessionMode: Boolean): DAGState.Value = {
    this.dagProto = dagProto
    numVertices = dagProto.getVerticesCount

    val localContainerGroups = createVertexEdge(dagProto, openContainerGroups, sessionMode)
    updateWorkerVertexPriorityIfNecessary()

    // Vertex priority must be strictly greater than all producer vertex priorities
    require(edges.values.forall(edge => edge.srcVertex.priority < edge.destVertex.priority), "Vertex priority should be strictly greater than all producer vertex priorities: " + edges.filter(p => p._2.srcVertex.priority >= p._2.destVertex.priority).map(_._1).mkString(","))

    containerGroups = localContainerGroups map { p => (p._1, p._2._1) }
    // Every group is given this DAG's id, its sparkJobPriority and the daemon vertices by name.
    containerGroups.values.foreach (_.notifyDagJoining(dagId, sparkJobPriority, daemonVertexMap))

    val dagMaxFailedTaskAttempts = dagConf.getTaskMaxFailedAttempts()
    require(dagMaxFailedTaskAttempts > 0, "Max attempts for each Task should be greater than zero: " + dagMaxFailedTaskAttempts)

    // Takes the lowest limit among the container groups, at least 1, or 1 when there are none. For
    // example, a DAG limit of 4 with group limits 3 and 5 gives 3, and a warning is logged.
    val containerGroupsMaxFailedTaskAttempts = if (containerGroups.isEmpty) 1 else containerGroups.values.map(_.containerGroupConf.getTaskMaxFailedAttempts()).min.max(1)
    maxFailedTaskAttempts =
      if (dagMaxFailedTaskAttempts <= containerGroupsMaxFailedTaskAttempts) {
        LOG.info("Max attempts for each Task set to " + dagMaxFailedTaskAttempts)
        dagMaxFailedTaskAttempts
      } else {
        LOG.warn(s"Max attempts for each Task $dagMaxFailedTaskAttempts exceeds the limit $containerGroupsMaxFailedTaskAttempts")
        containerGroupsMaxFailedTaskAttempts
      }
    assert (maxFailedTaskAttempts >= 1)

    updateContainerGroupProgressMap()

    // Handlers are started before the scheduler receives the TaskSchedulerEventWorkerVertexJoining
    // events below.
    containerGroups.values.foreach (_.tryStartHandler())

    updateOpenContainerGroups(openContainerGroups, localContainerGroups)

    containerGroups foreach { case (name, containerGroup) => {
      val workerVertexIds = containerGroupProgressMap(name)._1
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexJoining(workerVertexIds))
    }}

    // An empty DAG leaves its container groups at once and never calls transitionToInited, so
    // transitionedToInited stays false.
    if (numVertices == 0) {
      LOG.info(s"DAG succeeds with no vertexes: $dagId")
      containerGroups.values.foreach (_.notifyDagLeaving(dagId, sparkJobPriority))
      DAGState.Succeeded
    } else {
      logDagResourceSummary()
      transitionToInited()
      DAGState.Inited
    }
  }

  private def logDagResourceSummary() {
    val workerVertexSummary = vertexMap map { case (name, v) => s"${name} ${v.taskResource}/${v.priority}" } mkString ", "
    val daemonVertexSummary = daemonVertexMap map { case (name, v) => s"${name} ${v.taskResource}" } mkString ", "
    LOG.info(s"DAG resource: ${name}, WorkerVertex => ${workerVertexSummary}, " +
      s"DaemonVertex => ${daemonVertexSummary}")
  }

  /**
   * Starts the notifier, the input pool and the handlers of all worker and daemon vertices, then
   * records that they were started so that cleanup stops them later.
   */
  private def transitionToInited() {
    stateUpdateNotifier.startHandler()
    inputExecutionContext = Utils.newCachedThreadPool(s"DAG${dagId.id}-Input", rethrow = false, ugi = Some(dagUgi), classLoader = Some(internalClassLoader))
    vertices.values.foreach(_.startHandlers())
    daemonVertexMap.values.foreach(_.startHandlers())
    transitionedToInited = true
  }

  /**
   * Each case computes the next state, writes it with setState and checks it. The common block
   * after the match then runs the side effects of entering Running or a finished state.
   */
  override def handle(event: DAGEvent): Unit = {
    val curState = getState

    // once the DAG is finished, only a few kinds of events are still processed
    if (DAGState.Killed == curState || DAGState.Succeeded == curState || DAGState.Failed == curState) {
      event match {
        case _: DAGEventStartDAG | _: DAGEventCounterUpdate => ()  // go through
        case _: DAGEventDaemonVertexFailed | _: DAGEventDaemonVertexKilled => ()  // go through
        case _ => return
      }
    }

    val newState = event match {
      case e: DAGEventStartDAG =>
        val newState = startDag(curState, e.urlsToClassLoader)
        setState(curState, newState)
        newState

      case e: DAGEventVertexSucceeded =>
        vertexSucceeded(e.vertexId, e.numTasks, e.duration)
        val newState = checkFromCanFinishRunningTerminatingStopping(curState)
        setState(curState, newState)
        newState

      // From Running, a failure first moves the DAG to Terminating and kills all vertices. The
      // finishing check then runs on that new state, so the last completion can go straight to
      // Failed.
      case e: DAGEventVertexFailed =>
        vertexFailed(e.vertexId, e.diagnostic, e.numTasks, e.duration)
        val newState = if (curState == DAGState.Running) transitionToTerminating(event) else curState
        setState(curState, newState)
        val finalState = checkFromCanFinishRunningTerminatingStopping(newState)
        setState(newState, finalState)
        assert(stateTransition.transition(curState, getState,
          stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Terminating, DAGState.Failed)),
          stateTransition.stateRuleToSeq(DAGState.Terminating -> List(DAGState.Terminating, DAGState.Failed)),
          stateTransition.stateRuleToSeq(DAGState.Stopping -> List(DAGState.Stopping, DAGState.Killed))))
        finalState

      case e: DAGEventVertexKilled =>
        vertexKilled(e.vertexId)
        val newState = if (curState == DAGState.Running) transitionToTerminating(event) else curState
        setState(curState, newState)
        val finalState = checkFromCanFinishRunningTerminatingStopping(newState)
        setState(newState, finalState)
        assert(stateTransition.transition(curState, getState,
          stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Terminating, DAGState.Failed)),
          stateTransition.stateRuleToSeq(DAGState.Terminating -> List(DAGState.Terminating, DAGState.Failed)),
          stateTransition.stateRuleToSeq(DAGState.Stopping -> List(DAGState.Stopping, DAGState.Killed))))
        finalState

      // Commit results carry no curState check, since they come from futures; the single-argument
      // setState still asserts that the state changes.
      case DAGEventCommitSucceeded =>
        val newState = commitSucceeded()
        setState(newState)
        newState

      case e: DAGEventCommitFailed =>
        val newState = commitFailed(e.th)
        setState(newState)
        newState

      case DAGEventKillDAG =>
        val newState = killDag(curState)
        setState(curState, newState)
        newState

      case e: DAGEventCounterUpdate =>
        counterUpdate(e.updates)
        curState

      // From Running, a daemon failure moves the DAG to Terminating and kills the worker vertices,
      // but it does not change the progress map or the completion counts.
      case e: DAGEventDaemonVertexFailed =>
        daemonVertexFailed(e.vertexId)
        val newState = if (curState == DAGState.Running) transitionToTerminating(event) else curState
        setState(curState, newState)
        assert(stateTransition.transition(curState, getState,
          stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Terminating)),
          stateTransition.noStateChange(DAGState.Terminating, DAGState.Stopping, DAGState.Killed,
            DAGState.Committing, DAGState.Succeeded, DAGState.Failed)))
        newState

      // This is the only event that removes a daemon from the progress map and raises
      // numKilledDaemonVertices, which gates the DAG-finished dispatch.
      case e: DAGEventDaemonVertexKilled =>
        daemonVertexKilled(e.vertexId)
        curState
    }
    assert(getState == newState)

    // Entering Running records startTime, sends the history event and wakes one client. Inited to
    // Killed releases the unstarted DAG. Any other entry into a finished state stops the notifier
    // and the input pool.
    if (curState != newState) {
      if (newState == DAGState.Running) {
        startTime = System.currentTimeMillis()
        sendDagHistoryEvent(DAGState.Running, startTime, None)
        setNotifyRunningToClient()
      } else if (curState == DAGState.Inited && newState == DAGState.Killed) {
        closeWithoutStart(isFatal = false)    // not fatal because DAG is not started yet
      } else if (DAGState.isFinished(newState)) {
        finishedWorkerVertices(isFatal = false)
      }
      LOG.info(s"DAG $name transitions from " + curState + " to " + newState + ": " + event.getClass.getSimpleName)
    } else {
      LOG.debug(s"DAG $name stays in " + newState + ": " + event)
    }

    // Runs on every event handled in a finished state until the dispatch succeeds. With 2 started
    // daemons, the first kill gives 1 of 2 and nothing happens; the second gives 2 of 2, which
    // dispatches and sends the history event.
    if (DAGState.isFinished(newState) && !sentDagFinished) {
      checkFinishedDaemonVertices(newState)
      if (sentDagFinished) {
        sendDagHistoryEvent(newState, System.currentTimeMillis(), Some(startTime))
      }
    }

    assert(numCompletedVertices <= vertices.size)
    assert(numKilledDaemonVertices <= numStartedDaemonVertices)
  }

  private def createVertexEdge(dagProto: DAGAPI.DAGProto, openContainerGroups: mutable.Map[String, ContainerGroup], sessionMode: Boolean): Map[String, (ContainerGroup, Boolean)] = {
    val vertexGroupProtos = dagProto.getVertexGroupsList.asScala
    // Duplicate group names are rejected here, since toMap below would otherwise silently keep
    // only one of them.
    require(vertexGroupProtos.map(_.getGroupName).distinct.size == vertexGroupProtos.size, "All VertexGroup names must be distinct: " + vertexGroupProtos.map(_.getGroupName))
    vertexGroups = vertexGroupProtos.map { proto =>
      val vertexGroup = new VertexGroup(proto)
      vertexGroup.groupName -> vertexGroup
    }.toMap

    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse), s"$dagId $openContainerGroups")

    // Must come before the worker vertices are created, since each vertex proto refers to its
    // container group by name.
    val localContainerGroups = getLocalContainerGroups(dagProto, openContainerGroups, sessionMode)

    createWorkerVertexEdge(dagProto, localContainerGroups)

    // register shared outputs with every member of each VertexGroup that has outputs
    for (vertexGroup <- vertexGroups.values; if vertexGroup.outputs.nonEmpty) {
      // Each member of a group with outputs receives all of the group's outputs; a member name
      // missing from vertexMap throws NoSuchElementException.
      vertexGroup.groupMembers.foreach (name => vertexMap(name).addSharedOutputs(vertexGroup.outputs))
    }
    assert(numVertices == vertices.size)

    // Daemon vertex indexes start at numVertices, right after the worker vertex indexes 0 to
    // numVertices-1.
    createDaemonVertex(numVertices, localContainerGroups)

    // Worker and daemon vertex names share one namespace, because history and lookups use them as
    // keys.
    require(vertexMap.keySet.intersect(daemonVertexMap.keySet).isEmpty, "All Vertex names must be distinct: " + vertexMap.keySet + " " + daemonVertexMap.keySet)

    localContainerGroups
  }

  private def updateContainerGroupProgressMap() {
    for (name <- containerGroups.keys) {
      // Collects, for each group, the worker vertex ids and daemon vertex ids that belong to it.
      val workerVertexIds = vertices.filter(_._2.containerGroup.name == name).keys.toSet
      val daemonVertexIds = daemonVertexMap.filter(_._2.containerGroup.name == name).values.map(_.vertexId).toSet
      containerGroupProgressMap += name -> (workerVertexIds, daemonVertexIds)
    }
  }

  private def createWorkerVertexEdge(dagProto: DAGAPI.DAGProto, localContainerGroups: Map[String, (ContainerGroup, Boolean)]) {
    assert(vertexGroups != null)

    val vertexProtos = dagProto.getVerticesList.asScala
    // Duplicate names would collapse entries in vertexMap and break the lookups by name.
    require(vertexProtos.map(_.getName).distinct.size == vertexProtos.size, "All WorkerVertex names must be distinct: " + vertexProtos.map(_.getName))

    // WorkerVertex.vertexId = (dagId, vertexProtoIndex)
    vertexProtos.foreach { vertexProto => checkWorkerVertexProto(localContainerGroups, vertexProto) }
    // The index in the proto list becomes the vertex index within this DAG.
    vertices = vertexProtos.zipWithIndex.map { vertexProtoIndex: (DAGAPI.VertexProto, Int) => createWorkerVertex(localContainerGroups, vertexProtoIndex) }.toMap
    assert(vertices.values.toSeq.map(_.seedName).distinct.size == vertices.size)

    vertexMap = vertices map { case (_, vertex) => (vertex.seedName, vertex) }

    // Edges are keyed by interned edge id, the same ids that vertex protos list as in-edge and
    // out-edge ids.
    edges = dagProto.getEdgesList.asScala map createEdge toMap

    val edgeProtos: Map[String, DAGAPI.EdgeProto] = dagProto.getEdgesList.asScala.map { e => (e.getId, e) }.toMap

    // link input and output Vertexes and Edges to each WorkerVertex
    for (vertexProto <- vertexProtos) {
      val vertex = vertexMap(vertexProto.getName)

      val inPairs = inputVertexEdgePairs(edgeProtos, vertexProto)
      for ((inVertex, inEdge) <- inPairs) {
        inEdge.setSrcDestVertex(inVertex, vertex)
      }
      vertex.setInputVertices(inPairs.toMap)

      val outPairs = outputVertexEdgePairs(edgeProtos, vertexProto)
      for ((outVertex, outEdge) <- outPairs) {
        outEdge.setSrcDestVertex(vertex, outVertex)
      }
      vertex.setOutputVertices(outPairs.toMap)
    }
  }

  /**
   * The Boolean beside each group says whether reuse across DAGs stops. A group that stops is
   * removed from the open map if present and then stopped. A group that continues is added only if
   * it is absent.
   */
  private def updateOpenContainerGroups(openContainerGroups: mutable.Map[String, ContainerGroup], localContainerGroups: Map[String, (ContainerGroup, Boolean)]) {
    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse), s"$dagId $openContainerGroups")

    for ((containerGroup, stopCrossDagReuse) <- localContainerGroups.values) {
      if (stopCrossDagReuse) {
        if (openContainerGroups.isDefinedAt(containerGroup.name)) {
          assert(containerGroup == openContainerGroups(containerGroup.name))
          LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} no longer reuse across DAGs")
          openContainerGroups -= containerGroup.name
        } else {
          LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} not for reuse across DAGs")
        }
        containerGroup.stopCrossDagReuse()
      } else {
        if (!openContainerGroups.isDefinedAt(containerGroup.name)) {
          LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} added for reuse across DAGs")
          assert(containerGroup.isOpenForCrossDagReuse)
          openContainerGroups += (containerGroup.name -> containerGroup)
        }
      }
    }

    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse))
  }

  private def getLocalContainerGroups(dagProto: DAGAPI.DAGProto, openContainerGroups: mutable.Map[String, ContainerGroup], sessionMode: Boolean): Map[String, (ContainerGroup, Boolean)] = {
    val containerGroupProtos = dagProto.getContainerGroupsList.asScala
    require(containerGroupProtos.map(_.getName).distinct.size == containerGroupProtos.size, "All ContainerGroup names must be distinct: " + containerGroupProtos.map(_.getName))

    val numDaemonVertices: Int = containerGroupProtos.map(_.getDaemonVerticesCount).sum
    // Seed indexes start after all worker and daemon vertex indexes. For example, 3 vertices and
    // groups with 1 and 2 daemon vertices start at 6. If the first group was created by this DAG
    // with 1 seed, the next starts at 7.
    var daemonVertexSeedStartIndex = numVertices + numDaemonVertices

    containerGroupProtos.map { containerGroupProto =>
      val localContainerGroup = ContainerGroup.getOrCreateContainerGroup(this, daemonVertexSeedStartIndex, openContainerGroups, containerGroupProto, sessionMode, appContext)
      // update daemonVertexSeedStartIndex
      val dagid = localContainerGroup._1.creatorDagId
      // Only a group created by this DAG uses up seed indexes; a reused open group keeps the seeds
      // it already has.
      if (dagid == dagId) {  // if ContainerGroup is created by this DAG
        daemonVertexSeedStartIndex += localContainerGroup._1.daemonVertexSeeds.size
      }
      localContainerGroup._1.name -> localContainerGroup
    }.toMap
  }

  private def createDaemonVertex(startIndex: Int, localContainerGroups: Map[String, (ContainerGroup, Boolean)]): Unit = {
    // The fold passes each group a start index that grows by the number of daemon vertices the
    // previous group returned. For example, starting at 3, a group with 2 daemons moves the next
    // start to 5.
    val daemons = localContainerGroups.values.map(_._1).foldLeft((startIndex, Nil: Seq[DaemonVertex])) {
      case ((startIdx, accum), containerGroup) =>
        val newDaemonVertices = containerGroup.createDaemonVertices(appContext, this, startIdx)
        daemonVertexGroups += (containerGroup.id -> newDaemonVertices)
        (startIdx + newDaemonVertices.size, accum ++ newDaemonVertices)
    }._2
    require(daemons.map(_.seedName).distinct.size == daemons.size, "All DaemonVertex names must be distinct: " + daemons.map(_.seedName))

    daemonVertices = daemons.map { p => (p.vertexId, p) }.toMap
    daemonVertexMap = daemons.map { p => (p.seedName, p) }.toMap

    // Checks that each group produced exactly one daemon vertex per daemon vertex seed.
    assert(daemonVertexMap.size == localContainerGroups.values.map(_._1.daemonVertexSeeds.size).sum)
  }

  private def inputVertexEdgePairs(edgeProtos: Map[String, DAGAPI.EdgeProto], vertexProto: DAGAPI.VertexProto): Seq[(WorkerVertex, Edge)] = {
    val inEdgeIds = vertexProto.getInEdgeIdsList.asScala
    // Turns each in-edge id into a pair of source vertex and edge; an unknown id throws
    // NoSuchElementException.
    val inPairs: Seq[(WorkerVertex, Edge)] = inEdgeIds map { inEdgeId =>
      val inEdgeProto = edgeProtos(inEdgeId)
      val inEdge = edges(inEdgeId)
      val inVertex = vertexMap(inEdgeProto.getInputVertexName)
      (inVertex, inEdge)
    }
    inPairs
  }

  private def outputVertexEdgePairs(edgeProtos: Map[String, DAGAPI.EdgeProto], vertexProto: DAGAPI.VertexProto): Seq[(WorkerVertex, Edge)] = {
    val outEdgeIds = vertexProto.getOutEdgeIdsList.asScala
    // Turns each out-edge id into a pair of destination vertex and edge, the mirror of
    // inputVertexEdgePairs.
    val outPairs: Seq[(WorkerVertex, Edge)] = outEdgeIds map { outEdgeId =>
      val outEdgeProto = edgeProtos(outEdgeId)
      val outEdge = edges(outEdgeId)
      val outVertex = vertexMap(outEdgeProto.getOutputVertexName)
      (outVertex, outEdge)
    }
    outPairs
  }

  private def checkWorkerVertexProto(localContainerGroups: Map[String, (ContainerGroup, Boolean)], vertexProto: DAGAPI.VertexProto) {
    val containerGroupName = Utils.intern(vertexProto.getContainerGroupName)
    require(localContainerGroups.isDefinedAt(containerGroupName), "ContainerGroup must be defined: "+ containerGroupName)

    val containerGroup = localContainerGroups(containerGroupName)._1

    def taskResource(vertexProto: DAGAPI.VertexProto) = Utils.toMr3Resource(vertexProto.getResource)
    // A container must fit the group's daemon resource plus one task of this vertex. For example,
    // a daemon of 1 GB plus a task of 4 GB fails against a 4 GB container.
    require(containerGroup.daemonVertexResource + taskResource(vertexProto) <= containerGroup.containerResource,
      "DaemonVertex resource + WorkerVertex (" + vertexProto.getName + ") resource exceeds ContainerGroup resource (" + containerGroupName + "): " +
        "DaemonVertex resource = " + containerGroup.daemonVertexResource + ", " +
        "WorkerVertex resource = " + taskResource(vertexProto) + ", " +
        "ContainerGroup resource = " + containerGroup.containerResource)
  }

  private def createWorkerVertex(localContainerGroups: Map[String, (ContainerGroup, Boolean)], vertexProtoIndex: (DAGAPI.VertexProto, Int)): (VertexID, WorkerVertex) = {
    assert(vertexGroups != null)

    val vertexId = mr3.common.VertexID.newInstance(dagId, vertexProtoIndex._2)
    val vertexProto = vertexProtoIndex._1
    val name = vertexProto.getName

    // Gathers a GroupInputSpec from every VertexGroup whose merged inputs name this vertex as
    // destination.
    val groupInputSpecs: List[GroupInputSpec] = vertexGroups.values.toList flatMap { groupInfo: VertexGroup =>
      groupInfo.mergedInputDescriptors.get(name).map { mergedInput =>
        new GroupInputSpec(groupInfo.groupName, groupInfo.groupMembers, mergedInput)
      }
    }

    val containerGroupName = Utils.intern(vertexProto.getContainerGroupName)
    val containerGroup = localContainerGroups(containerGroupName)._1
    val vertex = WorkerVertex(vertexId, vertexProto, appContext, this, containerGroup, !commitAllOutputsOnSuccess, groupInputSpecs)

    (vertexId, vertex)
  }

  private def createEdge(edgeProto: DAGAPI.EdgeProto): (String, Edge) = {
    val edgeProperty = EdgeProperty.decode(edgeProto)
    val edgeName = Utils.intern(edgeProto.getId)   // edgeId = edgeProto.getId
    // Every edge is created with PullEdge.
    val edge = Edge(this, PullEdge, edgeProperty, edgeName)
    (edgeName, edge)
  }

  private def startDag(curState: DAGState.Value, urlsToClassLoader: List[URL]): DAGState.Value = {
    assert(DAGState.Inited :: DAGState.Succeeded :: Nil contains getState, s"$dagId ${getState}")
    assert(curState == getState, s"$dagId ${curState}")

    val newState = if (curState == DAGState.Inited) {
      // The URLs are added before any daemon vertex starts or any root vertex initializes.
      if (urlsToClassLoader.nonEmpty) {
        dagClassLoader.addUrls(urlsToClassLoader)
      }
      daemonVertexMap.values.foreach (_.initializeThenStart())
      daemonVertexMap.values.foreach (_.startVertexManager())
      // Every daemon vertex is counted as started, so each one must later report a kill before the
      // DAG-finished dispatch.
      numStartedDaemonVertices = daemonVertexMap.size

      // Only root vertices, those with no input vertices, are initialized here.
      for (vertex <- vertices.values; if vertex.inputVerticesCount == 0) {
        vertex.handle(VertexEventInitialize(0))
      }

      LOG.info(s"DAG $name started running")
      DAGState.Running
    } else {
      curState
    }

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Inited -> List(DAGState.Running)),
      stateTransition.noStateChange(DAGState.Succeeded)))
    newState
  }

  private def commitOutput(): DAGState.Value = {
    val finalOutputCommitters = getFinalOutputCommitters
    // With no committers the DAG succeeds at once. Otherwise it returns Committing, and the commit
    // outcome comes back later through handle as DAGEventCommitSucceeded or DAGEventCommitFailed.
    val newState = if (finalOutputCommitters.isEmpty) {
      DAGState.Succeeded
    } else {
      implicit val executionContext: ExecutionContextExecutorService = appContext.executionContext

      try {
        // The committers run on this DAG's executionContext, while the callbacks run on the
        // application's pool; Future.sequence fails if any committer fails.
        val committers: Future[List[Unit]] = Future.sequence(finalOutputCommitters.map((startOutputCommitter _).tupled))
        committers.foreach { _ => handle(DAGEventCommitSucceeded) }
        committers.failed.foreach { th => handle(DAGEventCommitFailed(th)) }
      } catch {
        // If building the futures throws OutOfMemoryError, the error is passed to handle as a
        // commit failure instead of being thrown further.
        case err: OutOfMemoryError =>
          // startOutputCommitter() --> Future()
          LOG.error(s"DAG.commitOutput() failed: $name", err)
          handle(DAGEventCommitFailed(err))
      }

      DAGState.Committing
    }

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Committing, DAGState.Succeeded))))
    newState
  }

  private def getFinalOutputCommitters: List[(String, OutputCommitter)] = {
    val sharedOutputCommitters: List[(String, OutputCommitter)] =
      vertexGroups.values.withFilter(_.outputs.nonEmpty).flatMap { groupInfo =>
        // Shared outputs are committed once per group through its first member; a group with no
        // members would throw here.
        val headVertex = vertexMap(groupInfo.groupMembers.head)
        headVertex.getSharedOutputCommitters(groupInfo.groupName, groupInfo.outputs)
      }.toList

    if (commitAllOutputsOnSuccess)
      sharedOutputCommitters ++ vertices.values.flatMap(_.getUnsharedOutputCommitters).toList
    else
      sharedOutputCommitters
  }

  // run the OutputCommitter asynchronously in executionContext
  @UncheckedExceptions
  private def startOutputCommitter(logName: String, outputCommitter: OutputCommitter): Future[Unit] = Future {
    LOG.info(s"Invoking OutputCommitter for Output $logName")
    try {
      outputCommitter.commitOutput()
    } catch {
      case th: Throwable =>
        LOG.error(s"OutputCommitter failed to finish for Output $logName")
        throw new MR3Exception("DAG.startOutputCommitter()", th)
    }
    LOG.info(s"OutputCommitter finished for Output $logName")
  } (executionContext)

  /**
   * Updates the counts that the finishing checks compare with numVertices, then updates the
   * container group's progress.
   */
  private def vertexSucceeded(vertexId: VertexID, numTasks: Int, duration: Duration) {
    assert(List(DAGState.Running, DAGState.Terminating, DAGState.Stopping) contains getState, s"$dagId ${getState}")

    numCompletedVertices += 1
    numSucceededVertices += 1

    val vertexName = vertices(vertexId).seedName
    LOG.info(s"WorkerVertex $vertexName succeeded in DAG $name with $numTasks tasks in $duration, numVertices = $numVertices, numSucceededVertices = $numSucceededVertices")
    workerVertexFinished(vertexId)
  }

  private def vertexFailed(vertexId: VertexID, diagnosticVertex: Option[String], numTasks: Int, duration: Duration) {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping :: Nil contains getState, s"$dagId ${getState}")

    numCompletedVertices += 1
    numFailedVertices += 1

    val vertexName = vertices(vertexId).seedName
    LOG.info(s"WorkerVertex $vertexName failed in DAG $name with $numTasks tasks in $duration")

    // Only failures that carry a diagnostic add to the diagnostics list.
    diagnosticVertex.foreach(message => addToDiagnostics(message))
    workerVertexFinished(vertexId)
  }

  private def vertexKilled(vertexId: VertexID) {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping :: Nil contains getState, s"$dagId ${getState}")

    numCompletedVertices += 1
    numKilledVertices += 1

    LOG.info(s"WorkerVertex $vertexId killed in DAG $name")
    workerVertexFinished(vertexId)
  }

  private def commitSucceeded(): DAGState.Value = {
    assert(DAGState.Committing :: Nil contains getState, s"$dagId ${getState}")

    LOG.info(s"DAG $dagId successfully committed")

    val newState = DAGState.Succeeded
    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Committing -> List(DAGState.Succeeded))))
    newState
  }

  /**
   * Aborts every final committer, even those that succeeded. An abort error is logged and skipped
   * so the rest still run, and the DAG always ends Failed.
   */
  private def commitFailed(cause: Throwable): DAGState.Value = {
    assert(DAGState.Committing :: Nil contains getState, s"$dagId ${getState}")

    LOG.error(s"Commit failed on DAG $name")

    val finalOutputCommitters = getFinalOutputCommitters
    assert(finalOutputCommitters.nonEmpty)

    assert(!LOG.isDebugEnabled || Utils.getCurrentUser == dagUgi)

    for ((logName, outputCommitter) <- finalOutputCommitters) {
      try {
        outputCommitter.abortOutput()
      } catch {
        case th: Throwable =>
          LOG.error(s"OutputCommittter.abortOutput() failed for output $logName", th)
      }
    }

    val newState = DAGState.Failed
    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.Committing -> List(DAGState.Failed))))
    newState
  }

  private def killDag(curState: DAGState.Value): DAGState.Value = {
    assert(DAGState.New :: DAGState.Inited :: DAGState.Running :: DAGState.Terminating :: DAGState.Committing :: DAGState.Stopping :: Nil contains getState, s"$dagId ${getState}")

    // New and Inited are killed at once; Running sends kill requests and waits in Stopping.
    // Terminating moves to Stopping because its kills were already sent. Committing and Stopping
    // stay as they are.
    val newState = if (DAGState.New == curState) {
      DAGState.Killed
    } else if (DAGState.Inited == curState) {
      DAGState.Killed
    } else if (DAGState.Running == curState) {
      LOG.info(s"KillDAG: sending VertexEventKillRequest to Vertexes in $name")
      sendKillRequestToWorkerVertices()
      DAGState.Stopping
    } else if (DAGState.Terminating == curState) {
      DAGState.Stopping
    } else {
      curState
    }

    assert(stateTransition.transition(getState, newState,
      stateTransition.stateRuleToSeq(DAGState.New -> List(DAGState.Killed)),
      stateTransition.stateRuleToSeq(DAGState.Inited -> List(DAGState.Killed)),
      stateTransition.stateRuleToSeq(DAGState.Running -> List(DAGState.Stopping)),
      stateTransition.stateRuleToSeq(DAGState.Terminating -> List(DAGState.Stopping)),
      stateTransition.noStateChange(DAGState.Committing, DAGState.Succeeded, DAGState.Failed, DAGState.Stopping)))
    newState
  }

  private def counterUpdate(updates: Map[DAGCounter, Long]) {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping
      :: DAGState.Committing :: DAGState.Succeeded :: DAGState.Failed :: DAGState.Killed :: Nil contains getState, s"$dagId ${getState}")

    // Counters only grow: each update adds its increment to the named DAG counter.
    handleLock.synchronized {
      for ((key, incr) <- updates) {
        dagCounters.findCounter(key).increment(incr)
      }
    }
  }

  private def daemonVertexFailed(vertexId: VertexID) {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping :: DAGState.Killed
      :: DAGState.Committing :: DAGState.Succeeded :: DAGState.Failed :: Nil contains getState, s"$dagId ${getState}")

    // Only counted. The daemon stays in the progress map until a kill event for it arrives.
    numFailedDaemonVertices += 1
    LOG.info(s"DaemonVertex $vertexId failed in DAG $name")
  }

  private def daemonVertexKilled(vertexId: VertexID) {
    assert(DAGState.Running :: DAGState.Terminating :: DAGState.Stopping :: DAGState.Killed
      :: DAGState.Committing :: DAGState.Succeeded :: DAGState.Failed :: Nil contains getState, s"$dagId ${getState}")

    numKilledDaemonVertices += 1
    LOG.info(s"DaemonVertex $vertexId killed in DAG $name")
    // Daemon vertices are removed from the progress map only through this kill path.
    daemonVertexFinished(vertexId)
  }

  /**
   * Removes the vertex from its group's worker set. For example, with workers {v1, v2}, finishing
   * v2 leaves {v1}; finishing v1 then empties the set, kills the group's daemons, and if the group
   * has no daemons tells it the DAG is leaving.
   */
  private def workerVertexFinished(vertexId: VertexID) {
    val vertex = vertices(vertexId)
    val containerGroupName = vertex.containerGroup.name
    val (workers, daemons) = containerGroupProgressMap(containerGroupName)
    assert(workers contains vertexId, s"$dagId $vertexId")

    val newWorkers = workers - vertexId
    containerGroupProgressMap += containerGroupName -> (newWorkers, daemons)

    if (newWorkers.isEmpty) {
      LOG.info(s"WorkerVertexes in ContainerGroup finished: " + containerGroupName)
      daemons.foreach(daemonVertices(_).handle(VertexEventKillRequest))
      checkNotifyDagLeaving(containerGroupName, daemons)
    }
  }

  /**
   * A daemon can finish only after all workers in its group are done. The group is told the DAG is
   * leaving once the last live daemon is removed.
   */
  private def daemonVertexFinished(vertexId: VertexID) {
    val vertex = daemonVertices(vertexId)
    val containerGroupName = vertex.containerGroup.name
    val (workers, daemons) = containerGroupProgressMap(containerGroupName)
    assert(workers.isEmpty, s"$dagId $workers")
    assert(daemons contains vertexId, s"$dagId $vertexId")

    val newDaemons = daemons - vertexId
    containerGroupProgressMap += containerGroupName -> (workers, newDaemons)

    checkNotifyDagLeaving(containerGroupName, newDaemons)
  }

  private def checkNotifyDagLeaving(containerGroupName: String, liveDaemonVertices: Set[VertexID]) {
    if (liveDaemonVertices.isEmpty) {
      containerGroups(containerGroupName).notifyDagLeaving(dagId, sparkJobPriority)
    }
  }

  /**
   * When no daemon vertices started, 0 equals 0, so this runs at the first finishing event. The
   * counters are frozen first, then each container group is waited on before the master is told
   * the DAG finished.
   */
  private def checkFinishedDaemonVertices(finalState: DAGState.Value) {
    if (numKilledDaemonVertices == numStartedDaemonVertices) {
      val counters: TezCounters = handleLock.synchronized {
        val counters = getCurrentCounters
        finalCounters = Some(counters)
        counters
      }

      LOG.debug(s"DAG $name sending DAGAppMasterEventDAGFinished: " + counters)

      containerGroups.values.foreach { containerGroup =>
        LOG.info("Waiting for ContainerGroup to finish: " + containerGroup.name)
        try {
          containerGroup.waitUntilCompleteForDag(dagId)
        } catch {
          case ex: InterruptedException =>
            LOG.warn(s"ContainerGroup interrupted: " + containerGroup.name + "}", ex)
        }
      }

      // A DAG counts as trivial when no vertex has any task, which also holds when there are no
      // vertices.
      val isTrivialDag = vertices.values.forall(_.getNumTasks == 0)
      val creatorDagIds: Seq[DAGID] = containerGroups.values.map(_.creatorDagId).toSeq
      appContext.dispatchToDagAppMaster(
        DAGAppMasterEventDAGFinished(dagId, userName, dagUgi.getCredentials, isTrivialDag, creatorDagIds))
      sentDagFinished = true
    }
  }

  override def getVertex(vertexName: String) = vertexMap(vertexName)
  override def getVertexWithId(vertexId: VertexID) = vertices(vertexId)

  override def getDaemonVertex(vertexName: String) = daemonVertexMap(vertexName)

  /**
   * Asserts that the id was registered by createDaemonVertex.
   */
  override def getDaemonVertices(containerGroupId: ContainerGroup.ID) = {
    assert(daemonVertexGroups.isDefinedAt(containerGroupId), s"$dagId $daemonVertexGroups $containerGroupId")
    daemonVertexGroups(containerGroupId)
  }

  private def addToDiagnostics(message: String) {
    handleLock.synchronized {
      diagnostics = message :: diagnostics
    }
  }

  override def getDagStatus(beforeFinished: Boolean, includeCounters: Boolean): DAGStatus = {
    // At least one of the two flags must be set.
    assert(beforeFinished || includeCounters, s"$dagId $beforeFinished $includeCounters")

    val vertexStatusMap: Map[String, VertexStatus] =
      vertexMap map { p => (p._1, p._2.getVertexStatus(includeCounters)) }

    // Adds up the progress of every vertex, starting from Progress.default.
    val progress = vertexStatusMap.values.foldLeft(Progress.default)(_ + _.progress)

    val curState = if (beforeFinished) getStateBeforeFinished else getState

    def findDagCounter(counterName: Enum[_]): Long = {
      dagCounters.findCounter(counterName).getValue
    }

    // Counters and diagnostics are read together under handleLock, so the status is not mixed with
    // a counter update or a new diagnostic.
    handleLock.synchronized {
      val counters: Option[TezCounters] = if (includeCounters) Some(getFinalCurrentCounters) else None
      val numSucceedTaskAttempts = findDagCounter(DAGCounter.NUM_SUCCEEDED_TASK_ATTEMPTS)
      val numFailedTaskAttempts = findDagCounter(DAGCounter.NUM_FAILED_TASK_ATTEMPTS)
      val numKilledTaskAttempts = findDagCounter(DAGCounter.NUM_KILLED_TASK_ATTEMPTS)
      val numLaunchedTaskAttempts = findDagCounter(DAGCounter.NUM_LAUNCHED_TASK_ATTEMPTS)
      val numHostLocalTaskAttempts = findDagCounter(DAGCounter.NUM_HOST_LOCAL_TASK_ATTEMPTS)
      // Attempts not run on the local host: 10 launched with 7 host-local gives 3.
      val numHostAnyTaskAttempts = numLaunchedTaskAttempts - numHostLocalTaskAttempts
      new DAGStatus(curState, progress, counters, vertexStatusMap,
        numSucceedTaskAttempts,
        numFailedTaskAttempts,
        numKilledTaskAttempts,
        numLaunchedTaskAttempts,
        numHostLocalTaskAttempts,
        numHostAnyTaskAttempts, diagnostics)
    }
  }

  /**
   * Uses the frozen snapshot once it exists and otherwise sums the current counters.
   */
  private def getFinalCurrentCounters: TezCounters = finalCounters.getOrElse(getCurrentCounters)

  /**
   * Builds a new TezCounters from the DAG counters plus every worker vertex's counters, leaving
   * dagCounters unchanged.
   */
  private def getCurrentCounters: TezCounters = {
    val counters = new TezCounters
    counters.incrAllCounters(dagCounters)
    for (v <- vertices.values) {
      counters.incrAllCounters(v.getCounters)
    }
    counters
  }

  override def getVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus = {
    try {
      vertexMap(vertexName).getVertexStatus(includeCounters)
    } catch {
      // An unknown name becomes MR3Exception instead of NoSuchElementException.
      case ex: NoSuchElementException => throw new MR3Exception(s"Invalid vertex name $vertexName")
    }
  }

  override def getSummary: DAGSummary = {
    // Takes the final state and counters, without mapping finished states back to in-progress
    // ones.
    val finalDagStatus = getDagStatus(false, true)
    new DAGSummary(aclManager, finalDagStatus)
  }

  override def getProgressPercentage: Float = {
    getState match {
      case DAGState.New | DAGState.Inited => 0.0f

      case DAGState.Running | DAGState.Terminating =>
        assert(numVertices > 0, s"$dagId ${numVertices}")
        // Averages the vertex values: two vertices at 1.0 and 0.5 give 0.75. Any state other than
        // New, Inited, Running or Terminating reports 1.0.
        vertices.values.map(_.getProgressPercentage).reduce(_ + _) / numVertices.toFloat

      case _ => 1.0f
    }
  }

  private def sendDagHistoryEvent(newState: DAGState.Value, timestamp: Long, startTime: Option[Long]) {
    val vertexNameIdMap: Map[String, String] =
      // Only the Inited event carries the map from vertex name to id; events for finished states
      // carry the counters.
      if (newState == DAGState.Inited) {
        vertices.map { case (vertexId, vertex) => (vertex.seedName, vertexId.toString) }
      } else {
        null
      }
    val counters: Option[TezCounters] = if (DAGState.isFinished(newState)) handleLock.synchronized(Some(getFinalCurrentCounters)) else None
    appContext.sendDagHistoryEvent(
      new DAGStateEvent(dagId, newState, timestamp, startTime, appContext.appAttemptId, userName, name, dagProto, vertexNameIdMap, counters))
  }

  /**
   * Used when the DAG never started. It records Failed, releases the container groups, on a fatal
   * error force-terminates the groups not kept open, and then shuts the DAG down.
   */
  override def failWithoutStart(isFatal: Boolean, message: String, openContainerGroups: Seq[ContainerGroup]) {
    LOG.error(s"DAG failed without start: $name, $dagId, $isFatal, ${openContainerGroups.map(_.name)}")

    val curState = getState
    val newState = DAGState.Failed
    setState(newState)

    assert(stateTransition.transition(curState, newState,
      stateTransition.stateRuleToSeq(DAGState.New -> List(DAGState.Failed)),
      stateTransition.stateRuleToSeq(DAGState.Inited -> List(DAGState.Failed))))

    closeWithoutStart(isFatal)

    if (isFatal) {
      terminateContainerGroupsNotAddedToOpen(openContainerGroups)
    }
    terminate(isFatal)
  }

  /**
   * Stops the notifier and input pool, tells each group's scheduler that every vertex has finished
   * scheduling, and tells every container group the DAG is leaving.
   */
  private def closeWithoutStart(isFatal: Boolean) {
    finishedWorkerVertices(isFatal)

    vertices.values foreach { vertex =>
      vertex.containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinishedScheduling(vertex.vertexId))
    }
    containerGroups.values.foreach (_.notifyDagLeaving(dagId, sparkJobPriority))
  }

  private def terminateContainerGroupsNotAddedToOpen(openContainerGroups: Seq[ContainerGroup]) {
    containerGroups.values foreach { containerGroup =>
      // Groups kept open for reuse by later DAGs are left running.
      if (!(openContainerGroups contains containerGroup)) {
        containerGroup.forceTerminate()
      }
    }
  }

  private def finishedWorkerVertices(isFatal: Boolean) {
    // stateUpdateNotifier and inputExecutionContext are started only in transitionToInited()
    if (isFatal || transitionedToInited) {
      stateUpdateNotifier.stopHandler()
      // When isFatal is true before Inited, the pool may still be null, which Option turns into no
      // call.
      Option(inputExecutionContext).foreach(_.shutdownNow())
    }
  }

  override def terminate(isFatal: Boolean) {
    // Vertex handlers are terminated only if transitionToInited started them, or on a fatal error.
    if (isFatal || transitionedToInited) {
      vertices.values.foreach (_.terminate())
      daemonVertexMap.values.foreach (_.terminate())
    }

    stopHandler()
    executionContext.shutdownNow()
  }

  /**
   * Rewrites the priorities of the worker vertices according to vertexPriorityScheme. initDag
   * calls it before the check that every source priority is below its destination's. A scheme
   * other than those listed throws MatchError.
   */
  override def updateWorkerVertexPriorityIfNecessary() {
    vertexPriorityScheme match {
      case MR3Constants.VERTEX_PRIORITY_SCHEME_INTACT => ()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS => assignLongestDistanceFromRoots()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES => if (vertices.nonEmpty) assignInverseLongestDistanceFromLeaves()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_POSTORDER => assignPostorderTraversal()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_NORMALIZE => if (vertices.nonEmpty) normalizeVertexPriorities()
    }

    for (vertex <- vertices.values.toSeq.sortBy(_.priority)) {
      LOG.info(s"Vertex priority: ${vertex.seedName} -> ${vertex.priority}")
    }
  }

  private def assignLongestDistanceFromRoots() {
    // For each vertex, the priority is the longest path from any root. Inputs come first in
    // topological order, so their distances are known. For a chain A to B to C, this gives 0, 1,
    // 2.
    val verticesSorted: List[WorkerVertex] = topologicalOrder(None)
    val longestDistanceFromRoots = mutable.Map[WorkerVertex, Int]().withDefaultValue(0)

    verticesSorted.filter(_.inputVertices.nonEmpty).foreach { vertex =>
      longestDistanceFromRoots(vertex) = vertex.inputVertices.keys.map(longestDistanceFromRoots(_)).max + 1
    }

    vertices.values.foreach (vertex => vertex.updatePriority(longestDistanceFromRoots(vertex)) )
  }

  private def assignInverseLongestDistanceFromLeaves() {
    // The reversed order puts outputs before their sources. For the chain A to B to C, the
    // distances from the leaves are 2, 1, 0; subtracting each from the maximum of 2 gives
    // priorities 0, 1, 2.
    val verticesSorted: List[WorkerVertex] = topologicalOrder(None).reverse
    val longestDistanceFromLeaves = mutable.Map[WorkerVertex, Int]().withDefaultValue(0)

    verticesSorted.filter(_.outputVertices.nonEmpty).foreach { vertex =>
      longestDistanceFromLeaves(vertex) = vertex.outputVertices.keys.map(longestDistanceFromLeaves(_)).max + 1
    }

    val maxDistance = vertices.values.map(longestDistanceFromLeaves(_)).max
    vertices.values.foreach (vertex => vertex.updatePriority(maxDistance - longestDistanceFromLeaves(vertex)) )
  }

  private def assignPostorderTraversal() {
    // visit input vertices with more ancestors first, then number all vertices in postorder
    val orderingOfInputVertices = Ordering.by((_: WorkerVertex).allAncestorVertexIds.size).reverse
    // The index from zipWithIndex becomes the priority, starting at 0, so every source gets a
    // lower number than its destinations.
    val verticesWithPostorder = topologicalOrder(Some(orderingOfInputVertices)).zipWithIndex

    verticesWithPostorder.foreach { case (vertex, index) => vertex.updatePriority(index) }
  }

  private def normalizeVertexPriorities() {
    val highestPriority = vertices.values.map(_.priority).max
    val lowestPriority = vertices.values.map(_.priority).min

    // reduce the distribution of priorities to maxPriority
    val diff = highestPriority - lowestPriority
    val maxPriority = 12252240L   // lcm(1..18) = 12252240
    require(maxPriority > diff, s"distribution $diff of Vertex priorities should be smaller than ${maxPriority}")

    // When every priority is equal, all become 0.
    if (diff == 0) {
      val newPriority = 0
      vertices.values.foreach(_.updatePriority(newPriority))
    } else {
      vertices.values.foreach { vertex =>
        val newPriority = (maxPriority * (vertex.priority - lowestPriority) / diff).toInt
        vertex.updatePriority(newPriority)
      }
    }
  }

  /**
   * A depth-first search from the leaves, sorted by seedName, visits all input vertices before
   * adding a vertex. Every source therefore comes before its destinations, and equal inputs always
   * yield the same order. The asserts check that every vertex was reached and every edge is
   * ordered.
   */
  private def topologicalOrder(orderingOfInputVertices: Option[Ordering[WorkerVertex]]): List[WorkerVertex] = {

    val visited = mutable.Set[WorkerVertex]()
    val sortedVertices = ListBuffer[WorkerVertex]()

    def inputVerticesSorted(vertex: WorkerVertex): Iterable[WorkerVertex] = {
      orderingOfInputVertices match {
        case Some(ordering) => vertex.inputVertices.keys.toSeq.sorted(ordering)
        case None => vertex.inputVertices.keys
      }
    }

    def traverseReversePostorder(vertex: WorkerVertex) {
      if (!visited(vertex)) {
        visited += vertex
        for (x <- inputVerticesSorted(vertex)) traverseReversePostorder(x)
        sortedVertices += vertex
      }
    }

    val leaves: Seq[WorkerVertex] = vertices.values.filter(_.outputVertices.isEmpty).toSeq.sortBy(_.seedName)
    leaves.foreach { vertex => traverseReversePostorder(vertex) }

    assert(sortedVertices.size == vertices.size)
    assert(edges.values.forall(edge => sortedVertices.indexOf(edge.srcVertex) < sortedVertices.indexOf(edge.destVertex)))

    sortedVertices.toList
  }
}
