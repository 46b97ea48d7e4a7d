package mr3.master

import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import io.fabric8.kubernetes.client.KubernetesClient
import io.prometheus.client.{Gauge, Counter}
import mr3.api.client.DAGStatus
import mr3.api.common._
import mr3.api.dag.TaskLocationHint
import mr3.api.security.ACLManager
import mr3.api.{DAGID, TaskAttemptID}
import mr3.common.{EnvironmentUtils, Utils}
import mr3.common.security.{JobTokenSecretManager, JobTokenIdentifier}
import mr3.communicator.{TaskCommunicatorType, TaskCommunicatorServerClientDirect, TaskCommunicatorServer}
import mr3.container._
import mr3.dag._
import mr3.history.HistoryLogger
import mr3.scheduler.ContainerScheduler
import mr3.{RunningAppContext, AppContext}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationAttemptId, LocalResource}
import org.apache.hadoop.yarn.util.Clock
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.ExecutionContextExecutorService

abstract class DAGAppMaster(
    val nodeHost: String,
    dagClientServerPort: Int,
    val appAttemptId: ApplicationAttemptId,
    val clock: Clock,
    appSubmitTime: Long,
    val sessionMode: Boolean,
    val workingDir: String,
    val localDirs: Array[String],
    val logDirs: Array[String],
    clientVersion: String,
    val jobUserName: String,
    amCredentialsWithAmRmToken: Credentials,
    clientToAmTokenKey: Option[String],
    val isInKubernetes: Boolean,
    mr3Conf: MR3Conf)
extends EventHandler[DAGAppMasterEvent] with DAGAppMasterInterface {

  import DAGAppMaster._
  import DAGAppMasterState._

  private val appIdStr = appAttemptId.getApplicationId.toString

  private val conf: Configuration = mr3Conf.toHadoopConf

  // EventHandler

  override def name: String = classOf[DAGAppMaster].getName

  val executionContext: ExecutionContextExecutorService =
    // The threads are non-daemon, so the JVM stays alive until this pool is shut down.
    Utils.newCachedThreadPool("DAGAppMaster", rethrow = false, ugi = None, isDaemon = false)

  private val appMasterUgi: UserGroupInformation = UserGroupInformation.createRemoteUser(jobUserName)
  appMasterUgi.addCredentials(amCredentialsWithAmRmToken)

  // A timeline delegation token is added only when history logging is enabled and the secret-key
  // environment variable is set.
  if (mr3Conf.getHistoryLoggingEnabled) {
    val atsSecretKey = EnvironmentUtils.getEnvString(MR3Constants.ATS_SECRET_KEY_ENV_NAME)
    atsSecretKey.foreach { key =>
      val timelineDelegationToken = createTimelineDelegationToken(key)
      appMasterUgi.addToken(timelineDelegationToken)
    }
  }

  override def getAppAcls: Map[ApplicationAccessType, String] = appAcls

  private val amAccessLock = new Object

  private val appContext: AppContext = new RunningAppContext(this, mr3Conf)

  private val masterMode: String = mr3Conf.getMasterMode
  private val workerMode: String = mr3Conf.getAmWorkerMode
  // This assigns a shared member of TaskLocationHint, so every user in the process sees this
  // instance's worker mode.
  TaskLocationHint.workerMode = workerMode

  private val shutdownSleepMax = mr3Conf.getAmShutdownSleepMax.millis
  /**
   * These are defs, so the configuration is read again on every call.
   */
  private def shutdownRightaway: Boolean = mr3Conf.getAmShutdownRightaway
  private def taskCommunicatorType: TaskCommunicatorType = TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType)

  private val blacklistingEnabled: Boolean = mr3Conf.getNodeBlacklistingEnabled
  private def localWorkerMode: Boolean = workerMode == MR3Constants.MR3_WORKER_MODE_LOCAL
  /**
   * A zero or negative setting still allows one concurrent DAG.
   */
  private val maxNumConcurrentDags = mr3Conf.getAmMaxNumConcurrentDags max 1

  private val dagPriorityScheme: String = mr3Conf.getDagPriorityScheme
  // Construction fails with IllegalArgumentException for an unknown scheme.
  require(MR3Constants.MR3_DAG_PRIORITY_SCHEMES.contains(dagPriorityScheme),
    s"Unknown DAG priority scheme: $dagPriorityScheme by ${MR3Conf.MR3_DAG_PRIORITY_SCHEME}")

  val vertexPriorityScheme: String = mr3Conf.getVertexPriorityScheme
  require(MR3Constants.VERTEX_PRIORITY_SCHEMES.contains(vertexPriorityScheme),
    s"Unknown Vertex priority scheme: $vertexPriorityScheme by ${MR3Conf.MR3_VERTEX_PRIORITY_SCHEME}")

  val prometheusEnabled: Boolean = mr3Conf.getPrometheusEnableMetrics

  /**
   * The latch exists only in local-thread master mode and is None otherwise.
   */
  private val counterDownLatch: Option[CountDownLatch] = {
    if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD)
      Some(new CountDownLatch(1))
    else
      None
  }

  // Unless the master runs as a local thread, workingDir must equal the container's PWD
  // environment variable.
  assert(masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
    workingDir == System.getenv(Environment.PWD.name()),
    s"$masterMode $workingDir ${System.getenv(Environment.PWD.name())}")

  private val dagDeleteLocalDir: Boolean = mr3Conf.getDagDeleteLocalDir

  private val dagRecoveryEnabled = mr3Conf.getDagRecoveryEnabled

  private val maxFinishedReportedDags = mr3Conf.getMaxFinishedReportedDags

  private val generateDagGraphViz = mr3Conf.getGenerateDagGraphViz

  private val amMaxAppAttempts = mr3Conf.getAmMaxAppAttempts

  // Construction fails if the Spark runtime is combined with deleting DAG local dirs.
  require(mr3Conf.getRuntime != MR3Constants.MR3_RUNTIME_SPARK || !dagDeleteLocalDir,
    s"Spark runtime requires ${MR3Conf.MR3_DAG_DELETE_LOCAL_DIR} to be set to false")

  //
  // DAG handling
  //

  private val stateLock = Utils.createReadWriteLock()
  /**
   * state is read and written only under stateLock.
   */
  private var state: DAGAppMasterState.Value = New

  // include only submitted DAGs (either running or finished); do not include pending DAGs in runningDags
  // !runningDags.isDefinedAt(x) || !finishedDags.isDefinedAt(x) - must hold for any x
  private val runningDags = mutable.HashMap.empty[DAGID, DAG]
  private val finishedDags = mutable.HashMap.empty[DAGID, DAGSummary]

  // DAGIDs of finished DAGs that have been acknowledged;
  // when its size exceeds maxFinishedReportedDags, the oldest DAGID is dequeued and retired
  private val finishedReportedDags = mutable.Queue.empty[DAGID]

  // At construction these collections are empty; the asserts record invariants that later updates
  // must keep.
  assert((finishedDags.keySet -- finishedReportedDags).isEmpty &&
    (finishedReportedDags diff finishedDags.keys.toSeq).isEmpty)

  private val runningDagClassLoaders = mutable.HashMap.empty[DAGID, DAGClassLoader]
  assert(runningDags.keySet == runningDagClassLoaders.keySet)

  // for recovered DAGs: DAGID known to the client -> real DAGID used in the AM
  private val recoveredDagIds = mutable.HashMap.empty[DAGID, DAGID]
  // A client-side id never equals the real id it maps to.
  assert(recoveredDagIds.forall { case (clientDagId, realDagId) => clientDagId != realDagId })
  assert(recoveredDagIds.values.forall(dagId => runningDags.isDefinedAt(dagId) || finishedDags.isDefinedAt(dagId)))

  // real DAGID -> DAGID of a previous attempt; retired together with the previous DAGID
  private val prevRetriedDags = mutable.HashMap.empty[DAGID, DAGID]
  // A previous attempt's id is always numerically smaller than the id that replaced it.
  assert(prevRetriedDags.forall { case (realDagId, prevDagId) => prevDagId.id < realDagId.id })

  private var pendingDags = List.empty[(DAGID, List[URL])]

  private val openContainerGroups = mutable.Map.empty[String, ContainerGroup]

  private val dagsForClearDagIdCache = mutable.Set.empty[DAGID]
  private val dagsForClearTaskAttemptIdCache = mutable.Set.empty[DAGID]
  private val dagAmLocalResources = mutable.Map.empty[DAGID, (Map[String, LocalResource], Map[String, URL])]

  private val dagCounter = new AtomicInteger(0)

  private val shutdownCalled: AtomicBoolean = new AtomicBoolean(false)

  private val resourceSchedulerError: AtomicBoolean = new AtomicBoolean(false)

  @volatile private var isAppMasterServiceTerminated: Boolean = false

  private val gracefulShutdownCalled: AtomicBoolean = new AtomicBoolean(false)

  private val shutdownHandled: AtomicBoolean = new AtomicBoolean(false)

  private val jobTokenSecretManager = new JobTokenSecretManager()

  private var services = List.empty[Service]
  var dispatcher: Dispatcher = _

  private var yarnResourceScheduler: Option[YarnResourceScheduler] = None
  private var k8sResourceScheduler: Option[K8sResourceScheduler] = None

  val amCredentials = new Credentials
  amCredentials.mergeAll(amCredentialsWithAmRmToken)
  // amCredentials is stripped of the AM-RM token, while appMasterUgi was already given
  // amCredentialsWithAmRmToken above.
  removeAmRmTokenFromAmCredentials()

  private def removeAmRmTokenFromAmCredentials(): Unit = {
    val iter = amCredentials.getAllTokens.iterator()
    while (iter.hasNext) {
      val token = iter.next()
      if (token.getKind == AMRMTokenIdentifier.KIND_NAME) {
        iter.remove()
      }
    }
  }

  @volatile private var registeredToResourceScheduler = false

  private var resourceSchedulerForRegistering: ResourceScheduler = _

  //
  // Others
  //

  val startTime = clock.getTime()

  @volatile var lastRunningDag: Option[(String, String)] = None

  LOG.info("BuildInfo: " + Utils.getBuildInfo())
  Utils.checkBuildInfo()

  LOG.info(s"CreatedDAGAppMaster $appAttemptId at $workingDir")
  LOG.info(s"DAG priority scheme: $dagPriorityScheme, Vertex priority scheme: $vertexPriorityScheme")
  LOG.info(s"Credentials for $appAttemptId: "
    + s"SecretKeys = ${amCredentials.numberOfSecretKeys}, Tokens = ${amCredentials.numberOfTokens}: "
    + s"${amCredentials.getAllTokens.asScala.map(_.getKind)}, "
    + s"availableProcessors = ${Runtime.getRuntime.availableProcessors}")
  LOG.debug(s"MR3Conf = ${mr3Conf.keyValues}, classpath = ${System.getProperty("java.class.path")}")

  /**
   * distinct is needed because a group can be both open and referenced by a running DAG.
   */
  def getAllContainerGroups: Seq[ContainerGroup] = stateLock.read[Seq[ContainerGroup]] {
    val allContainerGroups = openContainerGroups.values ++ runningDags.values.flatMap(_.containerGroups.values)
    allContainerGroups.toSeq.distinct
  }

  //
  // DAG status for DAGClient
  //

  override def getRunningDag(dagId: DAGID): Option[DAG] = stateLock.read {
    val realDagId = getDagIdInAm(dagId)
    runningDags.get(realDagId)
  }

  override def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader = stateLock.read {
    // The id is used as given, without mapping a client-side id to the AM-side one, so the caller
    // must pass a key that is already in runningDags.
    assert(runningDagClassLoaders.isDefinedAt(dagId), s"$runningDagClassLoaders $dagId")
    runningDagClassLoaders(dagId)
  }

  override def getDefaultDag: Option[DAG] = stateLock.read {
    // runningDags is a HashMap, so with several running DAGs the one picked as default does not
    // follow submission order.
    runningDags.headOption.map(_._2)
  }

  override def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus] = stateLock.read {
    val realDagId = getDagIdInAm(dagId)
    // finishedDags.get(dagId) returns a DAGStatus stored in DAGSummary
    finishedDags.get(realDagId).map(_.dagStatus) orElse {
      // generate a DAGStatus using the current DAG
      runningDags.get(realDagId).map(_.getDagStatus(true, includeCounters))
    }
  }

  /**
   * The read lock is released before waiting so that the thread finishing the DAG can take the
   * write lock. The status is then looked up again: by then the DAG may be in finishedDags, or
   * already acknowledged and removed, which gives None.
   */
  override def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus] = {
    val dagOpt = stateLock.read {
      val realDagId = getDagIdInAm(dagId)
      runningDags.get(realDagId)
    }
    // don't wait within read lock
    dagOpt.foreach(_.waitUntilFinished(timeoutMillis))
    getDagStatus(dagId, includeCounters)
  }

  override def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus] = stateLock.read {
    // finishedDags is consulted before runningDags, which is consistent because a DAG is never in
    // both.
    finishedDags.headOption.map(_._2.dagStatus) orElse {
      // generate a new DAGStatus using the current DAG
      runningDags.headOption.map(_._2.getDagStatus(true, includeCounters))
    }
  }

  override def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary] = stateLock.read {
    val realDagId = getDagIdInAm(dagId)
    finishedDags.get(realDagId)
  }

  override def getDefaultFinishedDagSummary: Option[DAGSummary] = stateLock.read {
    finishedDags.headOption.map(_._2)
  }

  /**
   * Returns true only if the DAG had finished. Checkpointing and recovery-dir deletion run after
   * the write lock is released, with the finished DAG handled before any retirement.
   */
  def acknowledgeDagFinished(dagId: DAGID): Boolean = {
    var dagIdStrToRetire: Option[String] = None
    var finishedDagIdStr: Option[String] = None

    // clientDagId: the DAGID known to the client
    // realDagId: the DAGID used in the AM
    // These two may be different for recovered DAGs.
    // See the comment on recoveredDagIds and prevRetriedDags.
    var recoveredDagIdStr: Option[String] = None
    var prevRetriedDagIdStrs: Seq[String] = Nil
    stateLock.write {
      val realDagId = getDagIdInAm(dagId)
      if (finishedDags.contains(realDagId)) {
        finishedDagIdStr = Some(realDagId.toString)
        dagIdStrToRetire = addToFinishedReportedDags(realDagId)

        finishedDags -= realDagId

        // Everything known to the client also needs to be dequeued.
        if (recoveredDagIds.isDefinedAt(dagId)) {
          // If the client knows a recovered DAG...
          recoveredDagIds -= dagId
          recoveredDagIdStr = Some(dagId.toString)
          // Earlier attempts whose previous id is the client-side id are retired together with it.
          prevRetriedDagIdStrs = prevRetriedDags.filter(_._2 == dagId).map(_._1.toString).toSeq
        }
        assert(recoveredDagIds.values.forall(dagId => runningDags.isDefinedAt(dagId) || finishedDags.isDefinedAt(dagId)),
          s"$recoveredDagIds $runningDags $finishedDags")
      }
    }
    finishedDagIdStr.foreach(handleFinishedDag)
    dagIdStrToRetire.foreach(handleRetireDag)
    recoveredDagIdStr.foreach(handleRetireDag)
    prevRetriedDagIdStrs.foreach(handleRetireDag)
    finishedDagIdStr.isDefined
  }

  def acknowledgeDefaultDagFinished(): Unit = {
    var dagIdStrToRetire: Option[String] = None
    var finishedDagIdStr: Option[String] = None

    var recoveredDagIdStr: Option[String] = None
    var prevRetriedDagIdStrs: Seq[String] = Nil
    stateLock.write {
      finishedDags.headOption.foreach { case (realDagId, _) =>
        finishedDagIdStr = Some(realDagId.toString)
        dagIdStrToRetire = addToFinishedReportedDags(realDagId)

        finishedDags -= realDagId

        // Only the real id is known here, so the client-side entry is found by scanning the
        // values.
        val recoveredDagId = recoveredDagIds.find(_._2 == realDagId)
        recoveredDagId.foreach { case (clientDagId, _) =>
          recoveredDagIds -= clientDagId
          recoveredDagIdStr = Some(clientDagId.toString)
          prevRetriedDagIdStrs = prevRetriedDags.filter(_._2 == clientDagId).map(_._1.toString).toSeq
        }
        assert(recoveredDagIds.values.forall(dagId => runningDags.isDefinedAt(dagId) || finishedDags.isDefinedAt(dagId)),
          s"$recoveredDagIds $runningDags $finishedDags")
      }
    }
    finishedDagIdStr.foreach(handleFinishedDag)
    dagIdStrToRetire.foreach(handleRetireDag)
    recoveredDagIdStr.foreach(handleRetireDag)
    prevRetriedDagIdStrs.foreach(handleRetireDag)
  }

  // return a DAGID to retire
  private def addToFinishedReportedDags(finishedDagId: DAGID): Option[String] = {
    // finishedReportedDags.size <= maxFinishedReportedDags
    assert(finishedReportedDags.size <= maxFinishedReportedDags, s"$finishedReportedDags $maxFinishedReportedDags")

    // This keeps the queue bounded. With maxFinishedReportedDags = 3, adding a fourth id dequeues
    // the oldest and returns it for retirement. With 0, every id added is returned at once.
    finishedReportedDags += finishedDagId
    val ret = if (finishedReportedDags.size > maxFinishedReportedDags) {
      val dagToRetire = finishedReportedDags.dequeue()
      Some(dagToRetire.toString)
    } else
      None

    // Threads blocked on shutdownWaitLock are woken on every acknowledgement. This runs inside
    // stateLock.write, so the lock order is stateLock first, then shutdownWaitLock.
    shutdownWaitLock.synchronized {
      shutdownWaitLock.notifyAll()
    }

    ret
  }

  private def handleFinishedDag(dagIdStr: String): Unit = {
    LOG.info(s"Added to finishedReportedDags[]: $dagIdStr")
    checkpointDagReported(dagIdStr)
  }

  private def handleRetireDag(dagIdStr: String): Unit = {
    LOG.info(s"Retiring DAG: $dagIdStr")
    deleteDagRecoveryDir(dagIdStr)
  }

  override def getAllDagIdStrs: List[String] = stateLock.read {
    runningDags.map { case (dagId, dag) => s"$dagId ${dag.name}" }.toList ++ finishedDags.keys.toList.map(_.toString)
  }

  //
  // AM state
  //

  private def getState: DAGAppMasterState.Value = stateLock.read { state }

  override def getAmState: (DAGAppMasterState.Value, Boolean) = stateLock.read {
    (state, isAppMasterServiceTerminated)
  }

  private def checkRunningPendingDags(): Boolean = {
    val everyPendingDagIsRunning = pendingDags.forall(pendingDag => runningDags.isDefinedAt(pendingDag._1))
    // Example: with maxNumConcurrentDags = 2, 3 running DAGs and 1 pending gives 3 - 1 = 2, which
    // is within the limit.
    val noMoreThanMaxNumConcurrentDags = runningDags.size - pendingDags.size <= maxNumConcurrentDags
    everyPendingDagIsRunning && noMoreThanMaxNumConcurrentDags
  }

  private val shutdownWaitLock = new Object
  private val shutdownSleepWakeupInterval = 100.millis

  var usingSingleArchiveInLibUris: Boolean = _

  private var systemStagingDir: Path = _

  private var sessionToken: Token[JobTokenIdentifier] = _
  /**
   * Option fields initialised with _ are null, not None, until they are assigned.
   */
  private var amTokenRenewer: Option[AMTokenRenewer] = _

  private var sessionBinaryConfMetaLocalResource: Option[(String, LocalResource)] = _
  private var sessionBinaryConfLocalResources: Map[String, LocalResource] = _
  private var baseAmLocalResources: Map[String, LocalResource] = _

  var aclManager: ACLManager = _

  private var dagClientHandler: DAGClientHandler = _

  var amContainerMap: AMContainerMap = _
  var amNodeTracker: AMNodeTracker = _
  var amHostTracker: AMHostTracker = _
  var k8sClient: KubernetesClient = _
  var localContainerLauncher: LocalContainerLauncher = _
  var containerLauncher: ContainerLauncher = _

  var containerScheduler: ContainerScheduler = _

  var localTaskCommunicatorServerClient: TaskCommunicatorServerClientDirect = _
  var taskCommunicatorServer: TaskCommunicatorServer = _

  var taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID] = _
  var containerHeartbeatHandler: HeartbeatHandler[ContainerID] = _

  var historyLogger: Option[HistoryLogger] = _

  var localResourceScheduler: LocalResourceScheduler = _
  var resourceScheduler: ResourceScheduler = _
  var dagClientServer: DAGClientServer = _

  private var prometheusGaugeDags: Gauge = _
  private var prometheusCounterDagsTotal: Counter = _
  private var prometheusCounterDagsTotalSucceeded: Counter = _
  private var prometheusCounterDagsTotalFailed: Counter = _
  private var prometheusCounterDagsTotalKilled: Counter = _

  private var appAcls: Map[ApplicationAccessType, String] = _
  private var clientToAmTokenMasterKey: ByteBuffer = _
}
