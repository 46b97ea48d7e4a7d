/*
 * Runs a DAG application master: it takes DAGs from clients, runs at most a configured number of
 * them at once, and keeps them in three stages: running (some of them waiting as pending),
 * finished but not yet acknowledged, and acknowledged. main builds the configuration from the
 * environment and constructs DAGAppMasterImpl, and initialize() must run before start(). submitDag
 * goes through startDag, createDag and initializeDag, and a DAGAppMasterEventDAGFinished event
 * goes to dagFinished, which moves the DAG to finishedDags and starts the oldest pending DAG.
 * stateLock guards the DAG maps and the state, and amAccessLock serializes submission and
 * shutdown. Shutdown runs transitionToFinished or transitionToKilledError, then executeShutdown on
 * a pool thread, and in session mode DAG progress is checkpointed to files so that a later attempt
 * can recover it in recoverDag.
 */
package mr3.master

import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.Options
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.YarnUncaughtExceptionHandler
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.ContainerId
import org.slf4j.LoggerFactory

import mr3.MR3Runtime
import mr3.api.common.Logger
import mr3.api.common.MR3Conf
import mr3.api.common.MR3ConfBuilder
import mr3.api.common.MR3Constants
import mr3.api.common.MR3Exception
import mr3.common.CommonUtils
import mr3.common.Utils
import mr3.common.fs.FSUtils
import java.io.IOException
import java.util.UUID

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

import java.io.{File, IOException}

import io.prometheus.client.{Counter, Gauge}
import io.prometheus.client.exporter.HTTPServer
import io.prometheus.client.hotspot.DefaultExports
import mr3.api
import mr3.api.DAGID
import mr3.api.common.{EventHandler, MR3Constants, MR3Exception}
import mr3.common.{AsyncHandling, SyncHandling, Utils => MR3Utils}
import mr3.common.fs.{FSUtils, LocalResourceUtils, StagingDirUtils}
import mr3.common.k8s.KubernetesClientFactory
import mr3.common.security.TokenCache
import mr3.communicator.TaskCommunicatorServerClientDirect
import mr3.container.{AMContainerMap, LocalContainerLauncher}
import mr3.history.{AppAttemptStateEvent, AppState, AppStateEvent, HistoryLogger}
import mr3.master.fs.FileAccess
import mr3.scheduler.TaskScheduler
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility}
import org.apache.hadoop.yarn.util.RackResolver
import org.apache.tez.common.counters.Limits

import mr3.DAGAPI.DAGProto
import mr3.api.client.{DAGState, SessionStatus}
import mr3.api.common.{MR3Constants, MR3Exception}
import mr3.common.{AsyncHandling, OptionUtils, TaskAttemptID, TaskID, VertexID}
import mr3.common.fs.Localize
import mr3.container.ResourceSchedulerEvent
import mr3.dag.{DAG, DAGClassLoader, DAGEventKillDAG, DAGEventStartDAG, DAGSummary}
import mr3.scheduler.{TaskSchedulerEvent, TaskSchedulerEventUpdateAutoScaling}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.yarn.api.records.LocalResource

import java.nio.charset.StandardCharsets
import java.security.PrivilegedAction
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import mr3.DAGRecovery.DAGSummaryProto
import mr3.client.DAGClientHandlerProtocolRPC.{LocalResourcesProto, SubmitDagRequestProto}
import mr3.common.DAGClientHandlerProtoConverters
import mr3.common.fs.HostPortUtils
import mr3.communicator.{LocalResourceMetaData, TaskCommunicatorServerProtoWritable, TaskCommunicatorServerProtobuf, TaskCommunicatorServerWritable, TaskCommunicatorTypeProtoWritable, TaskCommunicatorTypeWritable}
import mr3.scheduler.ContainerSchedulerEvent
import org.apache.hadoop.io.Text
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.security.client.TimelineDelegationTokenIdentifier
import org.apache.hadoop.yarn.util.timeline.TimelineUtils

/**
 * The state moves from New to Inited in initialize(), from Inited to Running in start(), and from
 * Running to one of Succeeded, Failed, Killed or Error in transitionToFinished or
 * transitionToKilledError. Most mutable fields below are null until initialize() assigns them, so
 * only stop() and handle() may assume they are set, and only after initialize().
 */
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

  /**
   * Used as the job name of the session token in jobTokenSecretManager and to locate the system
   * staging directory.
   */
  private val appIdStr = appAttemptId.getApplicationId.toString

  /**
   * This Hadoop view of mr3Conf backs every file system call in the class: staging and recovery
   * files, localization and Limits.
   */
  private val conf: Configuration = mr3Conf.toHadoopConf

  // EventHandler

  override def name: String = classOf[DAGAppMaster].getName

  /**
   * The pool is non-daemon, so its threads keep the JVM alive until executeShutdown or
   * triggerShutdownHook calls shutdown() on it. It runs executeShutdown and is handed to
   * AMTokenRenewer.
   */
  val executionContext: ExecutionContextExecutorService =
    Utils.newCachedThreadPool("DAGAppMaster", rethrow = false, ugi = None, isDaemon = false)

  /**
   * This UGI carries all credentials including the AM-RM token, unlike amCredentials below.
   * Recovery-file access, HistoryLogger initialization and DAGAppMasterRunner all run as this
   * user.
   */
  private val appMasterUgi: UserGroupInformation = UserGroupInformation.createRemoteUser(jobUserName)
  appMasterUgi.addCredentials(amCredentialsWithAmRmToken)

  // A timeline delegation token is made only when history logging is on and the secret-key
  // environment variable is set. It is added to appMasterUgi alone, so the DAG UGIs built from
  // amCredentials do not get it.
  if (mr3Conf.getHistoryLoggingEnabled) {
    val atsSecretKey = EnvironmentUtils.getEnvString(MR3Constants.ATS_SECRET_KEY_ENV_NAME)
    atsSecretKey.foreach { key =>
      val timelineDelegationToken = createTimelineDelegationToken(key)
      appMasterUgi.addToken(timelineDelegationToken)
    }
  }

  /**
   * Null until registerToResourceScheduler() copies the ACLs from the registration reply during
   * start().
   */
  override def getAppAcls: Map[ApplicationAccessType, String] = appAcls

  /**
   * Serializes submitDag, shutdown and shutdownHook against each other. It is always taken before
   * stateLock, never while stateLock is held.
   */
  private val amAccessLock = new Object

  private val appContext: AppContext = new RunningAppContext(this, mr3Conf)

  private val masterMode: String = mr3Conf.getMasterMode
  private val workerMode: String = mr3Conf.getAmWorkerMode
  // This assigns a global on TaskLocationHint, so every DAG created in this JVM sees the worker
  // mode of this master.
  TaskLocationHint.workerMode = workerMode

  /**
   * Upper bound for waitUntilAllFinishedDagsReported, which is skipped when shutdown is right
   * away.
   */
  private val shutdownSleepMax = mr3Conf.getAmShutdownSleepMax.millis
  /**
   * Declared as a def, so the value is read from mr3Conf every time transitionToFinished needs it.
   */
  private def shutdownRightaway: Boolean = mr3Conf.getAmShutdownRightaway
  private def taskCommunicatorType: TaskCommunicatorType = TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType)

  private val blacklistingEnabled: Boolean = mr3Conf.getNodeBlacklistingEnabled
  private def localWorkerMode: Boolean = workerMode == MR3Constants.MR3_WORKER_MODE_LOCAL
  /**
   * Clamped so that at least one DAG can run: a configured 0 or -3 becomes 1.
   */
  private val maxNumConcurrentDags = mr3Conf.getAmMaxNumConcurrentDags max 1

  private val dagPriorityScheme: String = mr3Conf.getDagPriorityScheme
  // Fails construction with IllegalArgumentException for a scheme outside the accepted set, so
  // createDag's match on the scheme covers every value that gets past this point.
  require(MR3Constants.MR3_DAG_PRIORITY_SCHEMES.contains(dagPriorityScheme),
    s"Unknown DAG priority scheme: $dagPriorityScheme by ${MR3Conf.MR3_DAG_PRIORITY_SCHEME}")

  val vertexPriorityScheme: String = mr3Conf.getVertexPriorityScheme
  require(MR3Constants.VERTEX_PRIORITY_SCHEMES.contains(vertexPriorityScheme),
    s"Unknown Vertex priority scheme: $vertexPriorityScheme by ${MR3Conf.MR3_VERTEX_PRIORITY_SCHEME}")

  val prometheusEnabled: Boolean = mr3Conf.getPrometheusEnableMetrics

  /**
   * Only in local-thread mode, where the master shares the JVM with its caller, is a latch
   * created. stop() counts it down as its last step, and getCountDownLatch exposes it so that the
   * caller can wait for the stop.
   */
  private val counterDownLatch: Option[CountDownLatch] = {
    if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD)
      Some(new CountDownLatch(1))
    else
      None
  }

  // Outside local-thread mode, workingDir must be the container's PWD, because local resource
  // files and the host-port file are read from and written to it.
  assert(masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
    workingDir == System.getenv(Environment.PWD.name()),
    s"$masterMode $workingDir ${System.getenv(Environment.PWD.name())}")

  private val dagDeleteLocalDir: Boolean = mr3Conf.getDagDeleteLocalDir

  private val dagRecoveryEnabled = mr3Conf.getDagRecoveryEnabled

  private val maxFinishedReportedDags = mr3Conf.getMaxFinishedReportedDags

  private val generateDagGraphViz = mr3Conf.getGenerateDagGraphViz

  private val amMaxAppAttempts = mr3Conf.getAmMaxAppAttempts

  // For the Spark runtime, the local directories of DAGs must be kept, so construction fails if
  // deleting them is configured.
  require(mr3Conf.getRuntime != MR3Constants.MR3_RUNTIME_SPARK || !dagDeleteLocalDir,
    s"Spark runtime requires ${MR3Conf.MR3_DAG_DELETE_LOCAL_DIR} to be set to false")

  //
  // DAG handling
  //

  private val stateLock = Utils.createReadWriteLock()
  /**
   * Read and written only under stateLock. handle() and getAmState read it to decide what to do
   * and to report.
   */
  private var state: DAGAppMasterState.Value = New

  // include only submitted DAGs (either running or finished); do not include pending DAGs in runningDags
  // !runningDags.isDefinedAt(x) || !finishedDags.isDefinedAt(x) - must hold for any x
  private val runningDags = mutable.HashMap.empty[DAGID, DAG]
  /**
   * Holds DAGs that have finished but that the client has not acknowledged yet;
   * acknowledgeDagFinished and acknowledgeDefaultDagFinished remove them. The default-DAG
   * accessors take headOption of this HashMap, which follows hash order, not finish order.
   */
  private val finishedDags = mutable.HashMap.empty[DAGID, DAGSummary]

  // DAGIDs of finished DAGs that have been acknowledged;
  // when its size exceeds maxFinishedReportedDags, the oldest DAGID is dequeued and retired
  private val finishedReportedDags = mutable.Queue.empty[DAGID]

  assert((finishedDags.keySet -- finishedReportedDags).isEmpty &&
    (finishedReportedDags diff finishedDags.keys.toSeq).isEmpty)

  /**
   * Kept with exactly the same keys as runningDags: initializeDag adds to both and
   * updateRunningPendingFinishedDags removes from both.
   */
  private val runningDagClassLoaders = mutable.HashMap.empty[DAGID, DAGClassLoader]
  assert(runningDags.keySet == runningDagClassLoaders.keySet)

  // for recovered DAGs: DAGID known to the client -> real DAGID used in the AM
  private val recoveredDagIds = mutable.HashMap.empty[DAGID, DAGID]
  // A client DAGID never maps to itself, and every real DAGID it maps to is either running or
  // finished.
  assert(recoveredDagIds.forall { case (clientDagId, realDagId) => clientDagId != realDagId })
  assert(recoveredDagIds.values.forall(dagId => runningDags.isDefinedAt(dagId) || finishedDags.isDefinedAt(dagId)))

  // real DAGID -> DAGID of a previous attempt; retired together with the previous DAGID
  private val prevRetriedDags = mutable.HashMap.empty[DAGID, DAGID]
  // The key is a DAGID from an earlier attempt and the value is the client DAGID; recovery assigns
  // retried DAGs larger numbers, so the key's number is below the value's.
  assert(prevRetriedDags.forall { case (realDagId, prevDagId) => prevDagId.id < realDagId.id })

  /**
   * Holds DAGs that are already in runningDags but not started, oldest first, each with the URLs
   * its DAGClassLoader will get. getOldestPendingDag takes from the head and initializeDag appends
   * to the tail.
   */
  private var pendingDags = List.empty[(DAGID, List[URL])]

  /**
   * Keyed by ContainerGroup name. dag.initialize receives this map and can add to it, so a group
   * created by one DAG can outlive that DAG and be reused by later ones.
   */
  private val openContainerGroups = mutable.Map.empty[String, ContainerGroup]

  /**
   * DAGIDs whose entries in the global ID caches may need clearing; clearDagIds drops them once no
   * reported, finished or running DAG or open group refers to them.
   */
  private val dagsForClearDagIdCache = mutable.Set.empty[DAGID]
  /**
   * Like the set above, but for the TaskAttemptID, TaskID and VertexID caches, which
   * clearTaskAttemptIds clears as soon as a DAG is no longer running or referenced as a group
   * creator.
   */
  private val dagsForClearTaskAttemptIdCache = mutable.Set.empty[DAGID]
  /**
   * For each running DAG, the AM LocalResources it localized and their local URLs, which
   * updateRunningPendingFinishedDags deletes when the DAG finishes.
   */
  private val dagAmLocalResources = mutable.Map.empty[DAGID, (Map[String, LocalResource], Map[String, URL])]

  /**
   * incrementAndGet gives the first DAG number 1. recoverDag raises the counter past every number
   * seen in the recovery directory so that new DAGIDs do not collide with old ones.
   */
  private val dagCounter = new AtomicInteger(0)

  /**
   * Set once by triggerShutdown. Once set, submitDag rejects new DAGs and getPendingDagToStart
   * stops starting pending ones.
   */
  private val shutdownCalled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Set when the resource scheduler reports an error, so that a killed ending is recorded as Error
   * instead of Killed.
   */
  private val resourceSchedulerError: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Set by stop() before the services are stopped; getAmState reports it next to the state.
   */
  @volatile private var isAppMasterServiceTerminated: Boolean = false

  /**
   * Set once by gracefulShutdown. Running and pending DAGs still complete, but submitDag rejects
   * new ones and the last one to finish ends the AM.
   */
  private val gracefulShutdownCalled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Shared by shutdownInShutdownHandler and shutdownHook, so only the first of them performs a
   * shutdown.
   */
  private val shutdownHandled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Holds the session token added in readSessionToken and is handed to the remote
   * TaskCommunicatorServer variants.
   */
  private val jobTokenSecretManager = new JobTokenSecretManager()

  /**
   * The order of this list is the start order, and stopServices walks it in reverse.
   */
  private var services = List.empty[Service]
  /**
   * Created in createDispatcherResourceSchedulerDagClientServer; initialized before the services
   * and started before them in start().
   */
  var dispatcher: Dispatcher = _

  /**
   * Some only when the worker mode or the master mode is YARN.
   */
  private var yarnResourceScheduler: Option[YarnResourceScheduler] = None
  /**
   * Some only in Kubernetes worker mode; it is also the only receiver of updateResourceLimit.
   */
  private var k8sResourceScheduler: Option[K8sResourceScheduler] = None

  /**
   * A copy of the AM credentials without the AM-RM token; DAG UGIs, the localization UGI and
   * AMTokenRenewer all start from this copy.
   */
  val amCredentials = new Credentials
  amCredentials.mergeAll(amCredentialsWithAmRmToken)
  removeAmRmTokenFromAmCredentials()

  /**
   * Walks the token collection of amCredentials and removes through the iterator each token whose
   * kind is the AM-RM token kind.
   */
  private def removeAmRmTokenFromAmCredentials(): Unit = {
    val iter = amCredentials.getAllTokens.iterator()
    while (iter.hasNext) {
      val token = iter.next()
      if (token.getKind == AMRMTokenIdentifier.KIND_NAME) {
        iter.remove()
      }
    }
  }

  /**
   * Set by registerToResourceScheduler and cleared after a successful unregister, so unregistering
   * happens at most once per registration.
   */
  @volatile private var registeredToResourceScheduler = false

  /**
   * The YARN scheduler when there is one, otherwise the local scheduler, as chosen in
   * createDispatcherResourceSchedulerDagClientServer.
   */
  private var resourceSchedulerForRegistering: ResourceScheduler = _

  //
  // Others
  //

  val startTime = clock.getTime()

  /**
   * The user and name of the DAG most recently handed to startDag that got past initialization.
   */
  @volatile var lastRunningDag: Option[(String, String)] = None

  LOG.info("BuildInfo: " + Utils.getBuildInfo())
  // Runs after the build information is logged, so the logged values are available if the check
  // fails.
  Utils.checkBuildInfo()

  LOG.info(s"CreatedDAGAppMaster $appAttemptId at $workingDir")
  LOG.info(s"DAG priority scheme: $dagPriorityScheme, Vertex priority scheme: $vertexPriorityScheme")
  LOG.info(s"Credentials for $appAttemptId: "
    + s"SecretKeys = ${amCredentials.numberOfSecretKeys}, Tokens = ${amCredentials.numberOfTokens}: "
    + s"${amCredentials.getAllTokens.asScala.map(_.getKind)}, "
    + s"availableProcessors = ${Runtime.getRuntime.availableProcessors}")
  LOG.debug(s"MR3Conf = ${mr3Conf.keyValues}, classpath = ${System.getProperty("java.class.path")}")

  /**
   * A group can be both open and owned by a running DAG, so distinct removes the duplicates from
   * the concatenation.
   */
  def getAllContainerGroups: Seq[ContainerGroup] = stateLock.read[Seq[ContainerGroup]] {
    val allContainerGroups = openContainerGroups.values ++ runningDags.values.flatMap(_.containerGroups.values)
    allContainerGroups.toSeq.distinct
  }

  //
  // DAG status for DAGClient
  //

  override def getRunningDag(dagId: DAGID): Option[DAG] = stateLock.read {
    // A client may ask with the DAGID it was given before recovery; it is translated to the DAGID
    // used here before the lookup.
    val realDagId = getDagIdInAm(dagId)
    runningDags.get(realDagId)
  }

  /**
   * Unlike the other accessors, no client-to-real DAGID translation happens here, and the
   * assertion fails unless the DAG is still running.
   */
  override def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader = stateLock.read {
    assert(runningDagClassLoaders.isDefinedAt(dagId), s"$runningDagClassLoaders $dagId")
    runningDagClassLoaders(dagId)
  }

  /**
   * With several running DAGs, the one returned depends on hash order.
   */
  override def getDefaultDag: Option[DAG] = stateLock.read {
    runningDags.headOption.map(_._2)
  }

  /**
   * A finished summary takes precedence, so a status already fixed at finish does not change; only
   * a running DAG gets a freshly computed status.
   */
  override def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus] = stateLock.read {
    val realDagId = getDagIdInAm(dagId)
    // finishedDags.get(dagId) returns a DAGStatus stored in DAGSummary
    finishedDags.get(realDagId).map(_.dagStatus) orElse {
      // generate a DAGStatus using the current DAG
      runningDags.get(realDagId).map(_.getDagStatus(true, includeCounters))
    }
  }

  /**
   * The DAG is looked up under the read lock but waited on without it, because dagFinished needs
   * the write lock to move the DAG to finishedDags. Afterwards getDagStatus looks again and finds
   * the summary if the DAG finished within the timeout. An unknown DAGID returns None at once.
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

  /**
   * Like getDagStatus, but over whichever entry headOption yields, preferring finished DAGs over
   * running ones.
   */
  override def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus] = stateLock.read {
    finishedDags.headOption.map(_._2.dagStatus) orElse {
      // generate a new DAGStatus using the current DAG
      runningDags.headOption.map(_._2.getDagStatus(true, includeCounters))
    }
  }

  /**
   * Returns None both for a running DAG and for one already acknowledged.
   */
  override def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary] = stateLock.read {
    val realDagId = getDagIdInAm(dagId)
    finishedDags.get(realDagId)
  }

  /**
   * Returns whichever unacknowledged finished DAG comes first in hash order.
   */
  override def getDefaultFinishedDagSummary: Option[DAGSummary] = stateLock.read {
    finishedDags.headOption.map(_._2)
  }

  /**
   * Moves a finished DAG to finishedReportedDags and returns true; returns false if the DAG is
   * running or unknown. The maps change under the write lock, while the recovery-file writes and
   * deletes wait until it is released. For example, a client that knows dag_1, which recovery
   * resubmitted as dag_3: dag_3 is removed from finishedDags and reported, the dag_1 mapping is
   * dropped, and the recovery directories of dag_1 and of the earlier DAGs that retried it are
   * deleted.
   */
  def acknowledgeDagFinished(dagId: DAGID): Boolean = {
    var dagIdStrToRetire: Option[String] = None
    var finishedDagIdStr: Option[String] = None

    // clientDagId: the DAGID known to the client
    // realDagId: the DAGID used in the AM
    // These two may be different for recovered DAGs.
    // See the comment on recoveredDagIds and prevRetriedDags.
    var recoveredDagIdStr: Option[String] = None
    // Earlier-attempt DAGIDs that retried the same client DAGID; their recovery directories go
    // together with the client's.
    var prevRetriedDagIdStrs: Seq[String] = Nil
    // Only string forms leave this block, so the file work after it needs no access to the maps.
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
          prevRetriedDagIdStrs = prevRetriedDags.filter(_._2 == dagId).map(_._1.toString).toSeq
        }
        assert(recoveredDagIds.values.forall(dagId => runningDags.isDefinedAt(dagId) || finishedDags.isDefinedAt(dagId)),
          s"$recoveredDagIds $runningDags $finishedDags")
      }
    }
    // dag.reported is written before any directory is retired; the retired DAGID is usually a
    // different, older one dequeued from finishedReportedDags.
    finishedDagIdStr.foreach(handleFinishedDag)
    dagIdStrToRetire.foreach(handleRetireDag)
    recoveredDagIdStr.foreach(handleRetireDag)
    prevRetriedDagIdStrs.foreach(handleRetireDag)
    finishedDagIdStr.isDefined
  }

  /**
   * Same steps as acknowledgeDagFinished, but for whichever finished DAG headOption yields. The
   * client DAGID, if there is one, is found by searching recoveredDagIds for an entry whose value
   * is the real DAGID.
   */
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

    // Example with maxFinishedReportedDags = 2: [a, b] plus c has size 3 > 2, so a is dequeued and
    // returned for retiring, leaving [b, c]. With a limit of 0, the DAGID just added is dequeued
    // at once.
    finishedReportedDags += finishedDagId
    val ret = if (finishedReportedDags.size > maxFinishedReportedDags) {
      val dagToRetire = finishedReportedDags.dequeue()
      Some(dagToRetire.toString)
    } else
      None

    // Wakes waitUntilAllFinishedDagsReported, which waits on this lock between its checks.
    shutdownWaitLock.synchronized {
      shutdownWaitLock.notifyAll()
    }

    ret
  }

  /**
   * Marks the DAG as reported on disk, so that a next attempt treats it as already reported.
   */
  private def handleFinishedDag(dagIdStr: String): Unit = {
    LOG.info(s"Added to finishedReportedDags[]: $dagIdStr")
    checkpointDagReported(dagIdStr)
  }

  /**
   * Deleting the recovery directory makes the next attempt forget the DAG entirely.
   */
  private def handleRetireDag(dagIdStr: String): Unit = {
    LOG.info(s"Retiring DAG: $dagIdStr")
    deleteDagRecoveryDir(dagIdStr)
  }

  /**
   * Running DAGs are listed with their names, finished ones by DAGID alone; acknowledged DAGs do
   * not appear.
   */
  override def getAllDagIdStrs: List[String] = stateLock.read {
    runningDags.map { case (dagId, dag) => s"$dagId ${dag.name}" }.toList ++ finishedDags.keys.toList.map(_.toString)
  }

  //
  // AM state
  //

  private def getState: DAGAppMasterState.Value = stateLock.read { state }

  /**
   * Taken under a single read lock, so the state and the termination flag come from the same
   * moment.
   */
  override def getAmState: (DAGAppMasterState.Value, Boolean) = stateLock.read {
    (state, isAppMasterServiceTerminated)
  }

  /**
   * Holds when every pending DAG is also in runningDags and no more than maxNumConcurrentDags are
   * actually started. For example, with 3 running, 1 pending and a limit of 2, 3 - 1 = 2 ≤ 2
   * holds.
   */
  private def checkRunningPendingDags(): Boolean = {
    val everyPendingDagIsRunning = pendingDags.forall(pendingDag => runningDags.isDefinedAt(pendingDag._1))
    val noMoreThanMaxNumConcurrentDags = runningDags.size - pendingDags.size <= maxNumConcurrentDags
    everyPendingDagIsRunning && noMoreThanMaxNumConcurrentDags
  }

  /**
   * addToFinishedReportedDags notifies this lock and waitUntilAllFinishedDagsReported waits on it;
   * it carries no data.
   */
  private val shutdownWaitLock = new Object
  /**
   * Longest single wait in waitUntilAllFinishedDagsReported, so the loop rechecks its condition at
   * least this often even without a notify.
   */
  private val shutdownSleepWakeupInterval = 100.millis

  /**
   * Set in initialize() from whether the library URIs name a single archive.
   */
  var usingSingleArchiveInLibUris: Boolean = _

  /**
   * Set in initialize(); stop() sets it to null after deleting the directory when asked to.
   */
  private var systemStagingDir: Path = _

  private var sessionToken: Token[JobTokenIdentifier] = _
  /**
   * Null before initialize(), then Some only when token renewal is enabled.
   */
  private var amTokenRenewer: Option[AMTokenRenewer] = _

  /**
   * None in Kubernetes; otherwise the mapping for the session metadata file in the system staging
   * directory, given to AMContainerMap.
   */
  private var sessionBinaryConfMetaLocalResource: Option[(String, LocalResource)] = _
  private var sessionBinaryConfLocalResources: Map[String, LocalResource] = _
  /**
   * The AM LocalResources already present at launch. localizeAmLocalResources subtracts these keys
   * so that a DAG only localizes what is new.
   */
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

  /**
   * Null before createServices, then Some only when history logging is enabled.
   */
  var historyLogger: Option[HistoryLogger] = _

  var localResourceScheduler: LocalResourceScheduler = _
  var resourceScheduler: ResourceScheduler = _
  var dagClientServer: DAGClientServer = _

  /**
   * These metrics are assigned only when Prometheus is enabled, and handle() touches them only
   * under the same flag.
   */
  private var prometheusGaugeDags: Gauge = _
  private var prometheusCounterDagsTotal: Counter = _
  private var prometheusCounterDagsTotalSucceeded: Counter = _
  private var prometheusCounterDagsTotalFailed: Counter = _
  private var prometheusCounterDagsTotalKilled: Counter = _

  private var appAcls: Map[ApplicationAccessType, String] = _
  /**
   * Null until registration; start() passes it to dagClientServer after registering.
   */
  private var clientToAmTokenMasterKey: ByteBuffer = _


  /**
   * Unlike getAllDagIdStrs, finished DAGs are not included.
   */
  def getAllRunningDagIdStrs: List[String] = stateLock.read {
    runningDags.map { case (dagId, dag) => s"$dagId ${dag.name}" }.toList
  }

  /**
   * A DAGID repeats if it created several open groups.
   */
  def getOpenContainerGroupCreatorDagIds: Seq[DAGID] = stateLock.read {
    openContainerGroups.values.map { _.creatorDagId }.toSeq
  }

  /** calculates the average progress of the running DAGs, or 1.0f once DAGAppMaster has finished */
  override def getProgress: Float = stateLock.read {
    // Example: two running DAGs at 0.5 and 1.0 give 0.75. Running with no DAG reports 0, and every
    // final state reports 1.
    state match {
      case DAGAppMasterState.New | DAGAppMasterState.Inited =>
        0.0f
      case DAGAppMasterState.Running =>
        val numDags = runningDags.size
        if (numDags == 0) {
          0.0f
        } else {
          runningDags.values.map { _.getProgressPercentage }.fold(0.0f)(_ + _) / numDags
        }
      case DAGAppMasterState.Succeeded | DAGAppMasterState.Failed | DAGAppMasterState.Killed | DAGAppMasterState.Error =>
        1.0f
    }
  }

  /**
   * Creates everything and moves New to Inited without starting anything. The order matters: the
   * session token and resource maps must exist before AMContainerMap and LocalContainerLauncher
   * take them, and the Kubernetes client must exist before the launcher and resource scheduler
   * that use it.
   */
  def initialize(): Unit = {
    val libUris = mr3Conf.getLibUris()
    // Recorded for components that read this public field; initialize() itself only logs it.
    usingSingleArchiveInLibUris = FSUtils.isSingleArchive(libUris)
    DAGAppMaster.LOG.info(s"Using MR3_LIB_URIS ${libUris.mkString(",")} $usingSingleArchiveInLibUris")

    val baseStagingDir = StagingDirUtils.getBaseStagingDir(mr3Conf)
    systemStagingDir = StagingDirUtils.getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
    // The staging-dir helper can yield null; initialization stops here, since recovery and
    // shutdown build paths from this directory.
    require(systemStagingDir != null, "System staging directory must not be null")

    // Throws MR3Exception if the credentials carry no session token, which aborts initialize().
    readSessionToken()

    // With renewal on, the keytab file must already exist at the mode-specific path from
    // amKeytabPath, or initialization fails.
    amTokenRenewer = {
      if (mr3Conf.getTokenRenewalEnabled) {
        val keytabPath: String = amKeytabPath()
        val keytabFile = new File(keytabPath)
        require(keytabFile.exists(), s"Keytab file $keytabFile does not exist")
        DAGAppMaster.LOG.info(s"Creating AMTokenRenewer for $appIdStr using $keytabPath")
        // getAllDagUgis is passed as a function, so the renewer sees the DAGs running at each
        // renewal rather than a fixed list.
        Some(new AMTokenRenewer(appMasterUgi, appIdStr, appContext, mr3Conf, executionContext, getAllDagUgis _, List(amCredentials), keytabPath))
      } else {
        DAGAppMaster.LOG.info(s"AMTokenRenewer is not created")
        None
      }
    }
    // The renewer is initialized here but started only in start().
    amTokenRenewer.foreach { _.initialize() }

    // In Kubernetes no protobuf resource files are read, so both resource maps start empty.
    if (isInKubernetes) {
      sessionBinaryConfMetaLocalResource = None
      sessionBinaryConfLocalResources = Map.empty[String, LocalResource]

      val initAmLocalResources = Map.empty[String, LocalResource]
      baseAmLocalResources = sessionBinaryConfLocalResources ++ initAmLocalResources
    } else {
      // The ownership permission check on the staging file system is skipped when the file system
      // is obtained here.
      val fs = StagingDirUtils.getFileSystemFromBaseStagingDir(conf, baseStagingDir, checkOwnershipPermission = false)

      val sessionMetaPath = MR3Utils.getSessionMetaStagingPath(systemStagingDir)
      val sessionMeta = api.common.Utils.createLocalResource(
        fs, sessionMetaPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      sessionBinaryConfMetaLocalResource = Some(
        MR3Utils.getSessionMetaLocalResourceMapping(sessionMeta))

      sessionBinaryConfLocalResources =
        LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME).toMap

      val initAmLocalResources =
        LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME)

      // On a key present in both, ++ keeps the entry from the AM file over the session one.
      baseAmLocalResources = sessionBinaryConfLocalResources ++ initAmLocalResources
    }

    createAuxiliaryComponents()

    setKubernetesClient()

    createServices()

    createDispatcherResourceSchedulerDagClientServer()

    initializeDispatcherServices()

    // The HTTP server starts serving at once and is bound to the configured port; the DAG gauge
    // and counters are registered with the default registry and later updated in handle().
    if (prometheusEnabled) {
      val port = mr3Conf.getPrometheusHttpServerPort
      val server = new HTTPServer(port)
      DAGAppMaster.LOG.info(s"Created Prometheus HTTPServer at port ${server.getPort}")

      prometheusGaugeDags = Gauge.build().name("mr3_spark_dags").help("Number of running DAGs").register()
      prometheusCounterDagsTotal = Counter.build().name("mr3_spark_dags_total").help("Total number of DAGs").register()
      prometheusCounterDagsTotalSucceeded = Counter.build().name("mr3_spark_dags_total_succeeded").help("Total number of DAGs - Succeeded").register()
      prometheusCounterDagsTotalFailed = Counter.build().name("mr3_spark_dags_total_failed").help("Total number of DAGs - Failed").register()
      prometheusCounterDagsTotalKilled = Counter.build().name("mr3_spark_dags_total_killed").help("Total number of DAGs - Killed").register()

      TaskScheduler.prometheusMetrics.initialize()

      if (mr3Conf.getPrometheusEnableJvmMetrics) {
        DefaultExports.initialize()
      }
    }

    // The write lock makes the change to Inited visible to the readers of getState.
    stateLock.write {
      state = DAGAppMasterState.Inited
    }

    DAGAppMaster.LOG.info(s"DAGAppMaster for application $appAttemptId initialized")
  }

  /**
   * YARN mode reads the keytab from workingDir, Kubernetes mode from the mounted file, and the
   * local modes from the keytab path set in mr3Conf.
   */
  def amKeytabPath(): String = {
    if (masterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
      s"$workingDir/${MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME}"
    } else if (masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES) {
      s"${mr3Conf.getK8sKeytabMountDir}/${mr3Conf.getK8sKeytabMountFile}"
    } else {
      mr3Conf.getKeytab
    }
  }

  /**
   * Must follow initialize(). Trackers are started first, then, under the write lock, components
   * that depend on each other in this order, and finally the DAG source: RPC in session mode, a
   * file otherwise.
   */
  def start(): Unit = {
    require(!isInKubernetes || (masterMode != MR3Constants.MR3_MASTER_MODE_YARN && workerMode != MR3Constants.MR3_WORKER_MODE_YARN),
      "Yarn mode not allowed in Kubernetes")

    // Rack resolution is set up only outside Kubernetes.
    if (!isInKubernetes) {
      RackResolver.init(conf)
    }

    // Limits is configured once per JVM from conf before any DAG builds counters.
    Limits.setConfiguration(conf)

    amTokenRenewer.foreach { _.start() }

    // Trackers start outside the lock because they do not touch the DAG maps.
    amContainerMap.startHandler()
    amNodeTracker.startHandler()
    amHostTracker.startHandler()

    // Holding the write lock through recovery makes client calls that read DAG state wait until
    // recovered DAGs are registered.
    stateLock.write {
      // The DAG client server must be bound first, because registration sends its host and port.
      startDagClientServerResourceScheduler()

      // Fills appAcls and clientToAmTokenMasterKey, which setClientAmSecretKey needs at the end of
      // this block.
      registerToResourceScheduler()

      startDispatcher()
      startServices()
      startHandler()

      appContext.sendAppHistoryEvent(AppStateEvent(appAttemptId.getApplicationId, AppState.Launched, startTime, jobUserName))
      appContext.sendAppHistoryEvent(AppAttemptStateEvent(appAttemptId, DAGAppMasterState.New, startTime, jobUserName))

      // Inited becomes Running here, which is the state submitDag requires.
      transitionToIdle()

      appContext.sendAppHistoryEvent(AppAttemptStateEvent(appAttemptId, DAGAppMasterState.Running, clock.getTime, jobUserName))

      // Recovery needs both the enabled flag and session mode, plus a non-empty recovery
      // directory; otherwise it is skipped.
      if (isDagRecoveryReady()) {
        DAGAppMaster.LOG.info(s"In session mode, DAGAppMaster $appAttemptId recovering DAGs from previous attempts")
        recoverDag()
      }

      // The key comes from the registration reply.
      dagClientServer.setClientAmSecretKey(clientToAmTokenMasterKey)
    }

    if (sessionMode) {
      DAGAppMaster.LOG.info(s"In session mode, DAGAppMaster $appAttemptId waiting for DAGs over RPC")
    } else {
      DAGAppMaster.LOG.info(s"In non-session mode, reading and starting DAG")

      // A failure to read or submit the one DAG in non-session mode becomes a shutdown request
      // through the dispatcher, not an exception out of start().
      try {
        startDagNonSession()
      } catch {
        case t: Throwable =>
          DAGAppMaster.LOG.error("DAGAppMaster.startDagNonSession() fails", t)
          appContext.dispatchToDagAppMaster(DAGAppMasterEventShutdownRequest)
      }
    }
  }

  /** Stop all Services and the Dispatcher, if they are not already stopped.
   *
   *  @param deleteSystemStagingDir true if the system staging directory should be deleted
   */
  @throws[MR3Exception]
  private def stop(unregister: Boolean, deleteSystemStagingDir: Boolean): Unit = {
    // A New state means initialize() never completed, so nothing needs stopping.
    val curState = getState
    DAGAppMaster.LOG.warn(s"Stopping DAGAppMaster $appAttemptId in final DAGAppMasterState $curState")

    if (curState == DAGAppMasterState.New) {
      // there is nothing to stop
      return;
    }

    // Past New, initialize() created these four, so the steps below can use them without null
    // checks.
    assert(dispatcher != null && amContainerMap != null && amNodeTracker != null && amHostTracker != null,
      s"$dispatcher $amContainerMap $amNodeTracker $amHostTracker")

    DAGAppMaster.LOG.info("Stopping any remaining open ContainerGroup")
    // Open groups are force-terminated under the read lock, before their services disappear.
    stateLock.read {
      openContainerGroups.values.foreach { _.forceTerminate() }
    }

    DAGAppMaster.LOG.info("Stopping Services and Dispatcher")
    // Set before stopping, so getAmState already reports termination while services shut down.
    isAppMasterServiceTerminated = true
    // Components are stopped in the reverse of start(): handler, services, dispatcher, then the
    // resource schedulers and DAG client server, after unregistering.
    stopHandler()
    stopServices()
    stopDispatcher()

    // YARN unregistration only happens when the caller asks for it; triggerShutdownHook asks only
    // in the local and Kubernetes master modes.
    if (unregister) {
      unregisterFromResourceScheduler()
    }

    stopResourceSchedulerDagClientServer()

    closeKubernetesClient()

    amContainerMap.stopHandler()
    amNodeTracker.stopHandler()
    amHostTracker.stopHandler()

    amTokenRenewer.foreach { _.stop() }

    // Executed by executeShutdown but not by the shutdown hook. Afterwards the field is null.
    if (deleteSystemStagingDir) {
      assert(systemStagingDir != null)
      DAGAppMaster.LOG.info(s"deleting systemStagingDir $systemStagingDir")
      FileAccess.deleteSystemStagingDir(appMasterUgi, conf, systemStagingDir)
      systemStagingDir = null
    }

    // the local working directory is deleted only in local master modes
    if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD || masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS) {
      // Applies only in the two local master modes, and only if configured.
      if (mr3Conf.getAmDeleteLocalWorkingDir) {
        DAGAppMaster.LOG.info(s"deleting workingDir $workingDir")
        FileAccess.deleteWorkingDir(conf, workingDir)
      }
    }

    DAGAppMaster.LOG.info(s"StoppedDAGAppMaster $appAttemptId")

    // Cached FileSystem instances of the AM user are closed last, after every use of the staging
    // directory.
    closeFileSystemForUgi(appMasterUgi)

    // The last step, so a local-thread caller waiting on the latch resumes only after everything
    // above.
    counterDownLatch.foreach { _.countDown() }
  }

  /** Returns the UGIs of all running DAGs. */
  private def getAllDagUgis(): List[UserGroupInformation] = stateLock.read {
    // The list is a snapshot taken under the read lock; DAGs that start later are not in it.
    runningDags.values.map { dag => dag.dagUgi }.toList
  }

  /**
   * The session token is looked up in amCredentials and registered under appIdStr; a missing token
   * fails initialize().
   */
  @throws[MR3Exception]
  private def readSessionToken(): Unit = {
    sessionToken = TokenCache.getSessionToken(amCredentials)
    if (sessionToken == null)
      throw new MR3Exception(s"No session token in DAGAppMaster credentials")

    jobTokenSecretManager.addTokenForJob(appIdStr, sessionToken)
  }

  /**
   * AMContainerMap and AMHostTracker handle events synchronously on the caller's thread, while
   * AMNodeTracker queues them.
   */
  private def createAuxiliaryComponents(): Unit = {
    aclManager = new api.security.ACLManager(appMasterUgi.getShortUserName, mr3Conf)
    dagClientHandler = new DAGClientHandler(appContext)
    amContainerMap = new AMContainerMap(
      sessionBinaryConfMetaLocalResource, sessionBinaryConfLocalResources, appContext, mr3Conf) with SyncHandling[AMContainerEvent]
    amNodeTracker = new AMNodeTracker(
      appContext, blacklistingEnabled, isInKubernetes,
      mr3Conf.getMaxTaskFailurePercent,
      mr3Conf.getMaxSafeResourcePercentBlacklisted,
      mr3Conf.getMinSafeResourcePercentBlacklisted
    ) with AsyncHandling[AMNodeTrackerEvent]
    amHostTracker = new AMHostTracker() with SyncHandling[AMHostTrackerEvent]
  }

  /**
   * The Kubernetes client is created only in Kubernetes worker mode; otherwise k8sClient stays
   * null and closeKubernetesClient skips it.
   */
  @throws[IOException]
  private def setKubernetesClient(): Unit = {
      if (workerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
        k8sClient = KubernetesClientFactory.createKubernetesClient(mr3Conf)
        DAGAppMaster.LOG.info("Created Kubernetes Client")
      }
  }

  /**
   * Builds every Service but initializes none; initializeDispatcherServices does that.
   */
  @throws[IOException]
  private def createServices(): Unit = {
    localContainerLauncher = new LocalContainerLauncher(
      sessionBinaryConfLocalResources, appContext, mr3Conf) with StateSetup with AsyncHandling[ContainerLauncherEvent]

    containerLauncher = createContainerLauncher()

    containerScheduler = createContainerScheduler()

    localTaskCommunicatorServerClient = new TaskCommunicatorServerClientDirect(mr3Conf) with StateSetup

    taskCommunicatorServer = getTaskCommunicatorServer()

    taskHeartbeatHandler = new TaskHeartbeatHandler(appContext, mr3Conf) with StateSetup

    containerHeartbeatHandler = new ContainerHeartbeatHandler(appContext, mr3Conf) with StateSetup

    // HistoryLogger initialization runs as appMasterUgi, so it can use the timeline token added at
    // construction, and a failure is rethrown as MR3Exception.
    historyLogger = {
      if (mr3Conf.getHistoryLoggingEnabled) {
        Some(new HistoryLogger(appContext, mr3Conf) with StateSetup with AsyncHandling[mr3.history.HistoryEvent] {
          override def initialize(): Unit = {
            runInAppMasterUgiAndHandleException("Initializing HistoryLogger", swallowException = false) {
              super.initialize()
            }
          }
        })
      } else {
        None
      }
    }

    // In local worker mode, containerLauncher is the same object as localContainerLauncher and
    // taskCommunicatorServer is the same object as localTaskCommunicatorServerClient, so they are
    // left out to avoid starting and stopping one object twice.
    services =
      if (localWorkerMode) {
        List(localContainerLauncher, containerScheduler, localTaskCommunicatorServerClient, taskHeartbeatHandler, containerHeartbeatHandler) ++ historyLogger
      } else {
        List(localContainerLauncher, containerLauncher, containerScheduler, localTaskCommunicatorServerClient, taskCommunicatorServer, taskHeartbeatHandler, containerHeartbeatHandler) ++ historyLogger
      }
  }


  /**
   * Events are not expected before start() (the assertion checks this), and in Killed or Error
   * they are dropped without logging. In Succeeded or Failed they are still handled.
   */
  override def handle(event: DAGAppMasterEvent): Unit = {
    assert(getState != DAGAppMasterState.New && getState != DAGAppMasterState.Inited, s"${getState}")

    val curState = getState
    if (curState != DAGAppMasterState.Killed && curState != DAGAppMasterState.Error) {
      event match {
        // Only the metrics change here; the DAG itself is registered by startDag.
        case ev: DAGAppMasterEventNewDAGSubmitted =>
          if (prometheusEnabled) {
            prometheusGaugeDags.inc()   // metric
            prometheusCounterDagsTotal.inc()   // metric
          }

        // The returned final DAG state picks which Prometheus counter grows; anything other than
        // Failed or Killed counts as succeeded.
        case ev: DAGAppMasterEventDAGFinished =>
          val finishedDagId = ev.dagId
          val dagUserName = ev.userName
          val dagCredentials = ev.credentials
          val isTrivialDag = ev.isTrivialDag
          val creatorDagIds = ev.creatorDagIds
          assert(getState == DAGAppMasterState.Running, s"${getState}")
          val dagState = dagFinished(finishedDagId, dagUserName, dagCredentials, isTrivialDag, creatorDagIds)
          if (prometheusEnabled) {
            prometheusGaugeDags.dec()   // metric
            if (DAGState.Failed == dagState) prometheusCounterDagsTotalFailed.inc()   // metric
            else if (DAGState.Killed == dagState) prometheusCounterDagsTotalKilled.inc()   // metric
            else prometheusCounterDagsTotalSucceeded.inc()   // metric
          }

        // Containers are stopped first, then triggerShutdown kills running DAGs; the order is the
        // same for a shutdown requested by the client or by startDagNonSession failing.
        case DAGAppMasterEventShutdownRequest =>
          stopOpenContainerGroupAmContainer()
          triggerShutdown()

        // The flag must be set before triggerShutdown, since the final state it leads to reads the
        // flag.
        case DAGAppMasterEventResourceSchedulerError =>
          resourceSchedulerError.set(true)
          triggerShutdown()

        case DAGAppMasterEventGracefulShutdown =>
          gracefulShutdown()
      }

      // The state is read again after handling, so the log shows any transition the event caused.
      val newState = getState
      if (curState != newState) {   // State is changed after handling event
        DAGAppMaster.LOG.info("DAGAppMaster " + appAttemptId + " transitions from " +
          curState + " to " + newState + ": " + event.getClass.getSimpleName)
      } else {
        DAGAppMaster.LOG.info("DAGAppMaster " + appAttemptId + " stays in " +
          curState + ": " + event.getClass.getSimpleName)
      }
    }
  }

  /**
   * Works on a copy of openContainerGroups taken under the read lock, so stopping the groups does
   * not hold the lock. Container stops are requested but not awaited.
   */
  private def stopOpenContainerGroupAmContainer(): Unit = {
    val finalOpenContainerGroups = stateLock.read {
      openContainerGroups.toMap
    }

    finalOpenContainerGroups.values.foreach { containerGroup =>
      DAGAppMaster.LOG.warn("Stopping open ContainerGroup: " + containerGroup.name)
      containerGroup.stopTaskEventDispatcher()   // stop taskEventDispatcher, but do not wait for termination
    }

    // ask all containers to stop
    DAGAppMaster.LOG.warn("Stopping all AMContainers")
    if (amContainerMap != null) {
      amContainerMap.stopAll()
    }
    // no need to wait until AMContainers are stopped
  }

  /**
   * Runs after a DAG finishes: deletes creator-DAG directories for trivial DAGs, moves the DAG to
   * finishedDags, checkpoints its summary, closes its file systems, clears ID caches and starts
   * the oldest pending DAG. The DAG's final state is returned.
   */
  private def dagFinished(
      dagId: DAGID,
      userName: String,
      credentials: Credentials,
      isTrivialDag: Boolean,
      creatorDagIds: Seq[DAGID]): DAGState.Value = {
    DAGAppMaster.LOG.info(s"DAG ${dagId}/${userName} finished with DAGAppMasterEventDAGFinished")

    // if trivial DAG, delete the local directories of its creator DAGs on each Node
    if (isTrivialDag) {
      // Every node is asked to delete the local directories of each creator DAG, using the user
      // and credentials of the finished DAG.
      creatorDagIds.foreach { creatorDagId =>
        amNodeTracker.handle(
          new AMNodeTrackerEventDeleteDAGLocalDir(creatorDagId, userName, credentials))
      }
    }

    // After this call the DAG is no longer in runningDags, which the cache clearing below depends
    // on.
    val (finishedDag1, finishedDagSummary1) = updateRunningPendingFinishedDags(dagId)

    // checkpoint DAGSummary for the next AM
    if (shouldPrepareDagRecoveryForNextAm) {
      // Written after the DAG reaches finishedDags, so a next attempt that finds dag.summary
      // treats the DAG as finished rather than resubmitting it.
      checkpointDagSummary(dagId.toString, finishedDag1.userName, finishedDag1.dagConf, finishedDagSummary1)
    }

    // Closing the cached FileSystems of the DAG user here keeps them from being reused by a later
    // DAG.
    closeFileSystemForUgi(finishedDag1.dagUgi)

    // The cache clearing and the choice of the next DAG happen in one write-locked step, so the
    // state transition in getPendingDagToStart sees exactly the DAG set just cleared.
    val pendingDagToStart = stateLock.write {
      clearTaskAttemptIds()
      clearDagIds()
      getPendingDagToStart()
    }

    // The pending DAG starts outside the lock, as startDag does for a DAG that starts at once.
    pendingDagToStart.foreach { case (dag, urlsToClassLoader) =>
      DAGAppMaster.LOG.info("Running DAG: " + dag.name + " " + dag.dagId + " " + urlsToClassLoader)
      dag.handle(new DAGEventStartDAG(urlsToClassLoader))
    }

    finishedDagSummary1.dagStatus.state
  }

  // called only by `dagFinished()`
  private def updateRunningPendingFinishedDags(dagId: DAGID): (DAG, DAGSummary) = {
    // Moves the DAG from runningDags and pendingDags to finishedDags in one locked step, then
    // closes its class loader and deletes its localized files without the lock.
    val ((dag, dagSummary), dagClassLoader, pathsToDelete) = stateLock.write {
      assert (runningDags.isDefinedAt(dagId), s"${runningDags} ${dagId}")

      // remove finishedDag from runningDags
      val dag = runningDags(dagId)
      // The dispatcher of the DAG is stopped without waiting, so this step under the write lock
      // stays short.
      dag.terminate(false)   // stop AppMasterEventDispatcher, but do not wait for termination
      val dagClassLoader = runningDagClassLoaders(dagId)
      // URLs become Hadoop Paths here for Localize.removeDagLocalResources below.
      val pathsToDelete = dagAmLocalResources(dagId)._2.mapValues(url => new Path(url.toURI))
      dagAmLocalResources -= dagId
      runningDags -= dagId
      runningDagClassLoaders -= dagId
      // A DAG that finishes while still pending, such as one killed before it started, must leave
      // pendingDags too, or the pending list would refer to a DAG no longer running.
      pendingDags = pendingDags.filter(_._1 != dagId)

      assert(checkRunningPendingDags(), s"${pendingDags} ${runningDags}")

      val dagSummary = dag.getSummary
      // Taken after terminate, so the summary reflects the final state.
      finishedDags += (dagId -> dagSummary)

      ((dag, dagSummary), dagClassLoader, pathsToDelete)
    }

    // close DAGClassLoader outside stateLock
    DAGClassLoader.close(dagClassLoader)

    // remove DAG local resources
    val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
    // Only the files this DAG localized are deleted, inside its own local resource directory.
    Localize.removeDagLocalResources(conf, dagLocalResourceDir, pathsToDelete)

    // This runs after the DAG is already in finishedDags, so a waiter woken in getDagStatusWait
    // finds the final summary.
    dag.notifyAllFinished()

    (dag, dagSummary)
  }

  private def clearTaskAttemptIds(): Unit = {
    // clear cached IDs of DAGs no longer referenced by running DAGs or open ContainerGroups
    val dagIdsToRemoveTaskAttemptId = dagsForClearTaskAttemptIdCache -- runningDags.keys --
      openContainerGroups.values.map(_.creatorDagId) --
      runningDags.values.flatMap(_.containerGroups.values.map(_.creatorDagId))
    // Example: DAGs 1, 2 and 3 are candidates, DAG 2 is running and an open group was created by
    // DAG 1, so only DAG 3 has its TaskAttemptID, TaskID and VertexID cache entries cleared.
    dagIdsToRemoveTaskAttemptId.foreach { dagId =>
      DAGAppMaster.LOG.info("DAGAppMaster.clearTaskAttemptIds() removes: " + dagId)
      TaskAttemptID.clearCacheWithDagId(dagId)
      TaskID.clearCacheWithDagId(dagId)
      VertexID.clearCacheWithDagId(dagId)
    }
    dagsForClearTaskAttemptIdCache --= dagIdsToRemoveTaskAttemptId
  }

  private def clearDagIds(): Unit = {
    // keep DAGIDs of reported, finished and running DAGs and of open ContainerGroups
    val dagIdsToRemoveDagId = dagsForClearDagIdCache -- finishedReportedDags -- finishedDags.keys --
      runningDags.keys --
      openContainerGroups.values.map(_.creatorDagId) --
      runningDags.values.flatMap(_.containerGroups.values.map(_.creatorDagId))
    // DAGIDs stay cached while reported, finished or running, or while a group refers to them,
    // since clients may still ask about them.
    dagIdsToRemoveDagId.foreach { dagId =>
      DAGAppMaster.LOG.info("DAGAppMaster.clearDagIds() removes: " + dagId)
      mr3.common.DAGID.clearCacheWithDagId(dagId)
    }
    dagsForClearDagIdCache --= dagIdsToRemoveDagId
  }

  /**
   * Called under the write lock. With nothing running, the AM stays Running in an idle session,
   * and otherwise finishes. With DAGs still running, a pending one starts unless shutdown was
   * called.
   */
  private def getPendingDagToStart(): Option[(DAG, List[URL])] = {
    if (runningDags.isEmpty) {
      if (sessionMode && !shutdownCalled.get && !gracefulShutdownCalled.get) {
        transitionToIdle()
      }
      else {
        transitionToFinished()   // non-session mode or session mode after shutdown() is called
      }
      None   // no pending Dags to start
    } else {
      // After shutdown, pending DAGs are not started; they remain in runningDags until they finish
      // as killed.
      if (shutdownCalled.get) None else getOldestPendingDag()
    }
  }

  /**
   * Takes the head of pendingDags, the earliest queued, and returns it with its URLs; the DAG
   * stays in runningDags.
   */
  private def getOldestPendingDag(): Option[(DAG, List[URL])] = {
    val oldestPendingDag = pendingDags match {
      case hd :: tl =>
        pendingDags = tl
        Some(runningDags(hd._1), hd._2)   // returns a pair (DAG, urls) from runningDags
      case _ =>
        None   // no pending Dags to start
    }
    assert(checkRunningPendingDags(), s"${pendingDags} ${runningDags}")
    oldestPendingDag
  }

  private def closeFileSystemForUgi(ugi: UserGroupInformation): Unit = {
    // call FileSystem.closeAllForUGI() before starting a new DAG
    try {
      // IOException is logged and swallowed, so a close failure never stops the caller.
      FileSystem.closeAllForUGI(ugi)
    } catch {
      case ex: IOException =>
        DAGAppMaster.LOG.warn("Error in FileSystem.closeAllForUGI() for " + ugi, ex)
    }
  }

  // kill all running Dags on a shutdown request
  private def triggerShutdown(): Unit = {
    // Only the first caller kills DAGs; later calls just log.
    if (!shutdownCalled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Ignoring multiple attempts to shutdown DAGAppMaster: " + appAttemptId)
    } else {
      shutdownDags()
    }
  }

  /**
   * Sends a kill to every running DAG. When their finishes empty runningDags, getPendingDagToStart
   * sees shutdownCalled and calls transitionToFinished. With no DAG running, the transition
   * happens right here.
   */
  private def shutdownDags(): Unit = {
    stateLock.write {
      DAGAppMaster.LOG.info("shutdownDags() " + appAttemptId + " called")
      if (runningDags.nonEmpty) {
        runningDags.foreach(_._2.handle(DAGEventKillDAG))
      } else {   // runningDags is empty
        if (sessionMode) {
          transitionToFinished()
        } else {
          DAGAppMaster.LOG.warn(
            "triggerShutdown() called even before DAGAppMaster finishes reading DAG in non-session mode")
          transitionToKilledError()
        }
      }
    }
  }

  // close AM after executing running Dags (if in session mode)
  private def gracefulShutdown(): Unit = {
    // Unlike triggerShutdown, running and pending DAGs are left to complete, and the last to
    // finish ends the AM through getPendingDagToStart.
    if (!gracefulShutdownCalled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Ignoring multiple attempts to close DAGAppMaster: " + appAttemptId)
    } else {
      DAGAppMaster.LOG.info("gracefulShutdown() " + appAttemptId + " called")

      stateLock.write {
        if (runningDags.isEmpty) {
          if (sessionMode) {
            transitionToFinished()
          } else {
            DAGAppMaster.LOG.warn(
              "gracefulShutdown() called even before DAGAppMaster finishes reading DAG in non-session mode")
            transitionToKilledError()
          }
        }
      }
    }
  }

  /**
   * Called under the write lock. Inited becomes Running on start, and Running stays Running when a
   * session goes idle.
   */
  private def transitionToIdle(): Unit = {
    assert(state == DAGAppMasterState.Inited || state == DAGAppMasterState.Running, s"${state}")
    // both Inited and Running -> Running
    state = DAGAppMasterState.Running
  }

  /**
   * Example: with finishedDags empty or all Succeeded, the result is Succeeded; any Failed gives
   * Failed; otherwise at least one Killed gives Killed, or Error after a resource scheduler error.
   * Only unacknowledged DAGs are counted.
   */
  private def transitionToFinished(): Unit = {
    DAGAppMaster.LOG.debug("transitionToFinished(): finishedDags = " + finishedDags)

    assert(!sessionMode || shutdownCalled.get || gracefulShutdownCalled.get,
      s"${sessionMode} ${shutdownCalled.get} ${gracefulShutdownCalled.get}")

    val dagFinalStates = finishedDags.values
    val newState = {
      if (dagFinalStates.forall(_.finalState == DAGState.Succeeded)) {
        DAGAppMasterState.Succeeded
      }
      else if (dagFinalStates.exists(_.finalState == DAGState.Failed)) {
        DAGAppMasterState.Failed
      }
      else {
        assert(dagFinalStates.exists(_.finalState == DAGState.Killed), s"${dagFinalStates}")
        if (resourceSchedulerError.get) DAGAppMasterState.Error else DAGAppMasterState.Killed
      }
    }
    state = newState

    // Unless the configuration says to shut down right away, the shutdown waits for clients to
    // acknowledge finished DAGs.
    shutdownInShutdownHandler(shutdownRightaway)
  }

  /**
   * Used when there is no DAG to wait for, so the shutdown is always right away.
   */
  private def transitionToKilledError(): Unit = {
    state = if (resourceSchedulerError.get) DAGAppMasterState.Error else DAGAppMasterState.Killed
    shutdownInShutdownHandler(true)
  }

  private def waitUntilAllContainersStop(): Unit = {
    try {
      DAGAppMaster.LOG.info("Sending ContainerStopRequest to all AMContainers")
      // Sends a stop request to each container and then blocks until all of them complete; an
      // interrupt ends the wait early with a warning.
      amContainerMap.sendStopRequestToAll()   // not stopAll()
      DAGAppMaster.LOG.info("Waiting until all AMContainers transition to Completed")
      amContainerMap.waitUntilAllComplete()
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllContainersStop() interrupted", ex)
    }
  }

  /**
   * Callers may hold the stateLock write lock, while executeShutdown waits for acknowledgements
   * that need the write lock. Running it on a pool thread avoids blocking itself; the shared flag
   * ensures only one shutdown.
   */
  def shutdownInShutdownHandler(rightAway: Boolean): Unit = {
    import scala.concurrent._

    DAGAppMaster.LOG.info("DAGAppMaster.ShutdownHandler " + appAttemptId + " invoked in " + state + " with rightAway " + rightAway)

    if (!shutdownHandled.compareAndSet(false, true)) {
      DAGAppMaster.LOG.warn("Multiple calls to DAGAppMaster.ShutdownHandler.shutdown()/DAGAppMaster.shutdownHook()")
    } else {
      try {
        Future {
          executeShutdown(rightAway)
        } (executionContext)
      } catch {
        // If the JVM cannot create a thread, the shutdown runs inline on the caller's thread
        // instead.
        case err: OutOfMemoryError =>
          DAGAppMaster.LOG.error("Failed to create a thread for executing shutdown, trying again in the current thread", err)
          executeShutdown(rightAway)
      }
    }
  }

  /**
   * The steps are: let open groups complete, stop containers, optionally wait for clients to read
   * results, stop everything, and exit the process unless the master runs as a thread of the
   * caller.
   */
  private def executeShutdown(rightAway: Boolean): Unit = {
    waitUntilAllOpenContainerGroupsComplete()

    // amContainerMap is null if initialize() did not get that far.
    if (amContainerMap != null) {   // amContainerMap may be `null`
      waitUntilAllContainersStop()
    }

    if (!rightAway) {
      waitUntilAllFinishedDagsReported()
    }

    DAGAppMaster.LOG.info("ShutdownHandler.shutdown() now terminates all Services")
    try {
      stop(true, true)
      executionContext.shutdown()
    } catch {
      case ex: MR3Exception =>
        DAGAppMaster.LOG.error("Not a graceful shutdown in stop()", ex)
    } finally {
      // The exit code is 0 only for Succeeded and 1 for any other state, even after stop() failed;
      // in local-thread mode the JVM is left running for the caller.
      if (masterMode != MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD) {
        if (getState == DAGAppMasterState.Succeeded) {
          System.exit(0)
        } else {
          System.exit(1)
        }
      }
    }
  }

  /**
   * All groups are first told to stop cross-DAG reuse and to finish, and only then waited on one
   * by one, so they wind down in parallel. Each is removed from openContainerGroups as it
   * completes.
   */
  private def waitUntilAllOpenContainerGroupsComplete(): Unit = {
    try {
      val finalOpenContainerGroups = stateLock.read {
        openContainerGroups.toMap
      }

      finalOpenContainerGroups.values.foreach { containerGroup =>
        containerGroup.stopCrossDagReuse()
        containerGroup.notifyContainerGroupFinished()
      }

      finalOpenContainerGroups.values.foreach { containerGroup =>
        DAGAppMaster.LOG.info("Waiting until open ContainerGroup completes: " + containerGroup.name)
        containerGroup.waitUntilCompleteForDagAppMaster()
        stateLock.write {
          openContainerGroups -= containerGroup.name
        }
        DAGAppMaster.LOG.info("Open ContainerGroup completes: " + containerGroup.name)
      }
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllOpenContainerGroupsComplete() interrupted", ex)
    }
  }

  // wait, for at most shutdownSleepMax, while there are running or unreported finished DAGs or active RPCs
  private def waitUntilAllFinishedDagsReported(): Unit = {
    // Example: with shutdownSleepMax of 10 seconds, the loop wakes every 100 ms or when a DAG is
    // acknowledged, and gives up after 10 seconds while DAGs or RPCs remain, logging the
    // unreported ones.
    try {
      val startWaitTime = clock.getTime()
      stateLock.read {
        DAGAppMaster.LOG.info(s"waitUntilAllFinishedDagsReported() starts: " +
          s"${runningDags.keys} / ${finishedDags.keys}")
      }
      var currentWaitTime = startWaitTime

      // The elapsed time is computed from the injected clock, not the system clock.
      while ((currentWaitTime - startWaitTime).millis < shutdownSleepMax && shouldShutdownKeepWaiting) {
        shutdownWaitLock.synchronized {
          shutdownWaitLock.wait(shutdownSleepWakeupInterval.toMillis)
        }
        stateLock.read {
          DAGAppMaster.LOG.info(s"waitUntilAllFinishedDagsReported() in progress: " +
            s"${runningDags.keys} / ${finishedDags.keys}")
        }
        currentWaitTime = clock.getTime()
      }
      // Checked again after the loop to tell a timeout apart from a clean finish.
      if (shouldShutdownKeepWaiting) {
        stateLock.read {
          DAGAppMaster.LOG.warn("Shutdown without notifying: " + finishedDags.keys.toSet)
        }
      }
    } catch {
      case ex: InterruptedException =>
        DAGAppMaster.LOG.warn("waitUntilAllFinishedDagsReported() interrupted", ex)
    }
  }

  /**
   * The wait continues while any DAG is running or unacknowledged, or while the DAG client server
   * is still serving an RPC.
   */
  private def shouldShutdownKeepWaiting(): Boolean = {
    stateLock.read { !runningDags.isEmpty  || !finishedDags.isEmpty } || dagClientServer.getNumActiveRpcs > 0
  }

  /**
   * Assigns the next DAGID and starts or queues the DAG under amAccessLock, then checkpoints the
   * submission outside it. Rejects new DAGs after either shutdown flag is set, or outside Running.
   * An exception from startDag propagates and the DAGID number it used is not reused.
   */
  override def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): String = {
    require(additionalAmLocalResources != null, s"submitDag().additionalAmLocalResources must not be null")

    // Holding amAccessLock keeps shutdown() from interleaving between the checks below and the
    // registration in startDag.
    val dagId = amAccessLock.synchronized {
      if (shutdownCalled.get()) {
        throw new MR3Exception("DAGAppMaster.shutdown() already called and cannot take a new DAG")
      }
      if (gracefulShutdownCalled.get) {
        throw new MR3Exception("DAGAppMaster.gracefulShutdown() already called and cannot take a new DAG")
      }
      val curState = getState
      if (curState != DAGAppMasterState.Running) {
        throw new MR3Exception("Not in Idle/Running and cannot take a new DAG in " + curState)
      }

      // The number comes from the shared counter, which recovery may have raised past old DAGIDs.
      val dagId = mr3.common.DAGID.newInstance(appAttemptId.getApplicationId, dagCounter.incrementAndGet())
      DAGAppMaster.LOG.info("submitDag() called by " + dagUserName + ": " + dagProto.getName)
      if (dagProto.hasDagInfo) {
        DAGAppMaster.LOG.info("DAG info " + dagProto.getName + ": " + dagProto.getDagInfo)
      }

      // On failure, MR3Exception propagates and nothing is checkpointed.
      startDag(dagId, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
      dagId
    }

    val dagIdStr = dagId.toString
    // dag.submitted is written only after startDag succeeded, so a next attempt never resubmits a
    // DAG this attempt rejected.
    if (shouldPrepareDagRecoveryForNextAm) {
      // save DAGSubmitted for recovery
      checkpointDagSubmitted(dagIdStr, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
    }

    dagIdStr
  }

  /**
   * Outside Running, the call is logged and ignored.
   */
  override def shutdown(): Unit = {
    amAccessLock.synchronized {
      DAGAppMaster.LOG.info("shutdown() called: " + appAttemptId)
      val curState = getState
      if (DAGAppMasterState.Running == curState) {
        triggerShutdown()
      } else {
        DAGAppMaster.LOG.warn("DAGAppMaster.shutdown() " + appAttemptId + " ignored in " + curState)
      }
    }
  }

  /**
   * Runs in the JVM shutdown hook registered by main. If the shutdown handler already started,
   * this does nothing; otherwise it claims the flag so the handler cannot start later.
   */
  def shutdownHook(): Unit = {
    amAccessLock.synchronized {
      val curState = getState
      DAGAppMaster.LOG.warn(s"shutdownHook() called in ${curState}: ${appAttemptId}")
      // The flag is the same one shutdownInShutdownHandler sets, so the two shutdown paths exclude
      // each other.
      if (!shutdownHandled.compareAndSet(false, true)) {
        // for checking if ShutdownHandler has been invoked already
        DAGAppMaster.LOG.warn("Shutdown already started: " + appAttemptId)
      } else {
        triggerShutdownHook()
      }
    }
  }

  /**
   * Tears down quickly under the write lock: terminates running DAGs without waiting, stops and
   * deletes container workers, then stops the AM but keeps the system staging directory. Any
   * exception is logged, not rethrown.
   */
  private def triggerShutdownHook(): Unit = {
    stateLock.write {
      runningDags.foreach(_._2.terminate(false))
      try {
        containerLauncher.stopThenDeleteAllContainerWorkers()
        // Unregistering happens only in the local and Kubernetes master modes; in YARN master mode
        // stop() is told not to.
        val unregisterFromResourceScheduler = {
          masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
          masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS ||
          masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES
        }
        stop(unregisterFromResourceScheduler, false)
        executionContext.shutdown()
      } catch {
        case ex: Exception => DAGAppMaster.LOG.error("Not a graceful shutdownHook()", ex)
      }
    }
  }

  /**
   * Available only in session mode; Running maps to Ready when no DAG is running and to Running
   * otherwise.
   */
  override def getSessionStatus: SessionStatus.Value = {
    if (!sessionMode) {
      throw new MR3Exception(s"getSessionStatus() not supported in non-session mode")
    }

    val sessionStatus = stateLock.read {
      state match {
        case DAGAppMasterState.New | DAGAppMasterState.Inited =>
          SessionStatus.Initializing
        case DAGAppMasterState.Running =>
          if (runningDags.isEmpty) SessionStatus.Ready else SessionStatus.Running
        case DAGAppMasterState.Succeeded | DAGAppMasterState.Failed |
             DAGAppMasterState.Killed | DAGAppMasterState.Error =>
          SessionStatus.Shutdown
      }
    }

    DAGAppMaster.LOG.info("sessionStatus() called: " + sessionStatus)
    sessionStatus
  }

  /**
   * A task memory of zero or less returns the number of nodes. Otherwise, when there is exactly
   * one container group, the worker count is scaled by how many such tasks fit into one worker;
   * with several groups the plain worker count is returned.
   */
  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    if (taskMemoryInMb <= 0) {
      amNodeTracker.getNumNodes
    } else {
      val allContainerGroups = getAllContainerGroups
      if (allContainerGroups.size == 1) {
        // Example: 8192 MB workers and 2048 MB tasks give 4 tasks per worker; 1000 MB workers and
        // 3000 MB tasks give 0, raised to 1.
        val numTasksPerContainerWorker = ((allContainerGroups.head.workerResource.memoryMb / taskMemoryInMb).toInt).max(1)
        numTasksPerContainerWorker * amContainerMap.getNumContainerWorkers
      } else {
        amContainerMap.getNumContainerWorkers
      }
    }
  }

  /**
   * Covers open groups as well as groups owned by running DAGs.
   */
  def stopContainerWorkers(): Unit = {
    DAGAppMaster.LOG.info("stopContainerWorkers() called")
    val allContainerGroups = getAllContainerGroups
    allContainerGroups.foreach(_.stopContainerWorkersGracefully())
  }

  /**
   * Goes through the dispatcher, so gracefulShutdown runs on the event path like other AM events.
   */
  def closeDagAppMaster(): Unit = {
    DAGAppMaster.LOG.info("closeDagAppMaster() called")
    appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
  }

  /**
   * Only in Kubernetes worker mode is the new limit forwarded, to the Kubernetes resource
   * scheduler; other modes log a warning. Any other worker mode causes a MatchError.
   */
  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit = {
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_YARN =>
        DAGAppMaster.LOG.warn(s"Updating resource limit is not allowed: ${workerMode}")
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        k8sResourceScheduler.foreach(_.handle(ResourceSchedulerEvent.UpdateResourceLimit(maxMemoryGb, maxCpuCores)))
    }
  }

  def updateAutoScaling(
      autoScaleOutThresholdPercent: Int,
      autoScaleInThresholdPercent: Int,
      autoScaleInMinHosts: Int,
      autoScaleOutNumInitialContainers: Int): Unit = {
    val event = TaskSchedulerEventUpdateAutoScaling(
      autoScaleOutThresholdPercent,
      autoScaleInThresholdPercent,
      autoScaleInMinHosts,
      autoScaleOutNumInitialContainers)
    // The event is sent to the task scheduler of every group, open or owned by a running DAG. The
    // cast requires each task scheduler to mix in AsyncHandling.
    getAllContainerGroups.foreach(_.taskScheduler.asInstanceOf[AsyncHandling[TaskSchedulerEvent]].handle(event))
  }

  override def getCountDownLatch: Option[CountDownLatch] = counterDownLatch

  /**
   * Localizes the new AM resources, builds the DAG with its own class loader, then initializes and
   * registers it. If initialization fails, the DAG is failed without starting, its class loader is
   * closed, and MR3Exception is thrown.
   */
  private def startDag(
      dagId: DAGID,
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): Unit = {
    // A GraphViz file is written into the first log directory only.
    if (generateDagGraphViz && logDirs.nonEmpty) {
      OptionUtils.generateGraphViz(dagProto, logDirs(0))
    }

    // localize additional AM LocalResources
    val (newAmLocalResources1, newAmUrlsForClasspath1) =
      // Localized before the DAG exists. If a later step fails, initializeDag deletes these files
      // again.
      localizeAmLocalResources(dagId, additionalAmLocalResources, additionalAmCredentials)

    // The class loader starts with the system class loader as parent and no URLs; the URLs arrive
    // with DAGEventStartDAG.
    val dagClassLoader = new DAGClassLoader(dagId.toString, ClassLoader.getSystemClassLoader)
    // createDag can throw, for example on invalid LocalResources; that happens outside the try
    // below, so no DAG failure is recorded then.
    val dag = createDag(dagId, dagProto, dagUserName, dagClassLoader)

    try {
      val urlsToClassLoader = initializeDag(dag, dagProto,
        newAmLocalResources1, newAmUrlsForClasspath1)

      lastRunningDag = Some((dag.userName, dag.name))
      // Dispatched only after the DAG is registered, so the gauge of running DAGs is raised for
      // DAGs that are actually running or pending.
      appContext.dispatchToDagAppMaster(DAGAppMasterEventNewDAGSubmitted(dag.dagId))
      // Some means the DAG may run now. None means it was queued in pendingDags and dagFinished
      // will start it.
      if (urlsToClassLoader.nonEmpty) {
        DAGAppMaster.LOG.info("Running DAG: " + dag.name + " " + dag.dagId + " " + urlsToClassLoader.get)
        dag.handle(new DAGEventStartDAG(urlsToClassLoader.get))
      } else {
        DAGAppMaster.LOG.warn("Postponing running DAG: " + dag.name)
      }
    } catch {
      case ex: Exception =>
        // A failure in initializeDag leaves neither the resources nor the class loader registered,
        // so only the DAG itself needs to be failed and its class loader closed here.
        assert(stateLock.read { !dagAmLocalResources.isDefinedAt(dagId) && !runningDagClassLoaders.isDefinedAt(dagId) },
          stateLock.read { s"${dagAmLocalResources} ${runningDagClassLoaders} ${dagId}" })
        dag.failWithoutStart(isFatal = false, ex.getMessage, Nil)
        DAGClassLoader.close(dag.dagClassLoader)
        throw new MR3Exception("DAGProto failure " + dag.name, ex)
      // Out of memory is passed on as fatal, along with the open groups so that they can be dealt
      // with too.
      case err: OutOfMemoryError =>
        val currentOpenContainerGroups = stateLock.read { openContainerGroups.toMap }
        dag.failWithoutStart(isFatal = true, err.getMessage, currentOpenContainerGroups.values.toSeq)   // fatal
        DAGClassLoader.close(dag.dagClassLoader)
        throw new MR3Exception("DAGProto failure " + dag.name, err)
    }
  }

  //
  // Components
  //

  private def createContainerLauncher(): ContainerLauncher = {
    // In local worker mode, ContainerWorkers run in this process, so localContainerLauncher also
    // serves as containerLauncher.
    workerMode match {
      // In local worker mode the same object serves as both launcher, which is why createServices
      // lists it once.
      case MR3Constants.MR3_WORKER_MODE_LOCAL =>
        localContainerLauncher
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        new YarnContainerLauncher(appContext, mr3Conf) with StateSetup with SyncHandling[ContainerLauncherEvent]
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        new K8sContainerLauncher(appContext, k8sClient, mr3Conf) with StateSetup with AsyncHandling[ContainerLauncherEvent]
    }
  }

  /**
   * The scheduler mixes in SyncHandling, so its events are handled on the thread that delivers
   * them.
   */
  private def createContainerScheduler(): ContainerScheduler = {
    // ContainerSchedulerEvents come through the Dispatcher and are handled on its thread.
    new ContainerScheduler(mr3Conf, classOf[ContainerScheduler].getSimpleName)
      with StateSetup with SyncHandling[ContainerSchedulerEvent]
  }

  /**
   * The TaskCommunicatorServer is chosen from the worker mode and the communicator type; a type
   * that matches neither Writable variant gets the Protobuf server.
   */
  private def getTaskCommunicatorServer(): TaskCommunicatorServer = {
    // Local ContainerWorkers call localTaskCommunicatorServerClient directly. Other ContainerWorkers
    // use Protobuf for any type other than the two Writable variants, and so does the server.
    if (localWorkerMode) {
      localTaskCommunicatorServerClient
    } else {
      taskCommunicatorType match {
        case TaskCommunicatorTypeWritable =>
          new TaskCommunicatorServerWritable(jobTokenSecretManager, mr3Conf) with StateSetup
        case TaskCommunicatorTypeProtoWritable =>
          new TaskCommunicatorServerProtoWritable(jobTokenSecretManager, mr3Conf) with StateSetup
        case _ =>
          new TaskCommunicatorServerProtobuf(jobTokenSecretManager, mr3Conf) with StateSetup
      }
    }
  }

  /**
   * Creates the dispatcher, the resource schedulers and the DAG client server; the local resource
   * scheduler always exists. A local worker mode under a YARN master thus has both YARN and local
   * schedulers.
   */
  private def createDispatcherResourceSchedulerDagClientServer(): Unit = {
    dispatcher = new Dispatcher(appContext) with StateSetup with AsyncHandling[DispatcherEvent[_]]

    localResourceScheduler =
      new LocalResourceScheduler(appContext, clientToAmTokenKey, mr3Conf) with StateSetup with AsyncHandling[ResourceSchedulerEvent]
    // A master running in YARN registers with the ResourceManager even if its workers are local.
    if (workerMode == MR3Constants.MR3_WORKER_MODE_YARN || masterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
      // Created with the master mode too, because resourceSchedulerForRegistering then uses it.
      yarnResourceScheduler = Some(
        new YarnResourceScheduler(appContext, mr3Conf) with StateSetup with AsyncHandling[ResourceSchedulerEvent])
    }
    if (workerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
      k8sResourceScheduler = Some(
        new K8sResourceScheduler(appContext, k8sClient, mr3Conf) with StateSetup with AsyncHandling[ResourceSchedulerEvent])
    }
    // The worker mode picks the scheduler that provides containers; the .get calls rely on the
    // blocks above having created that scheduler.
    resourceScheduler = workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL => localResourceScheduler
      case MR3Constants.MR3_WORKER_MODE_YARN => yarnResourceScheduler.get
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES => k8sResourceScheduler.get
    }
    // Outside YARN, LocalResourceScheduler answers the registration with the key that clients
    // build their tokens from (clientToAmTokenKey).
    resourceSchedulerForRegistering = yarnResourceScheduler.getOrElse(localResourceScheduler)

    // In local-thread mode the client calls in directly in-process; otherwise it talks over RPC on
    // dagClientServerPort, where 0 picks any free port.
    dagClientServer =
      if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD) {
        // the client runs in the same process
        new DAGClientServerDirect(appAttemptId, dagClientHandler, mr3Conf) with StateSetup
      } else {
        new DAGClientServerRPC(appContext, appAttemptId, dagClientHandler, dagClientServerPort, mr3Conf) with StateSetup
      }
  }

  /**
   * The local scheduler comes first, so start and stop follow this order and its reverse.
   */
  private def allResourceSchedulers: Seq[ResourceScheduler] =
    Seq[ResourceScheduler](localResourceScheduler) ++ yarnResourceScheduler ++ k8sResourceScheduler

  /**
   * The dispatcher is initialized before the services, in the same order start() uses to start
   * them.
   */
  private def initializeDispatcherServices(): Unit = {
    dispatcher.initialize()
    services.foreach(_.initialize())
  }

  /**
   * Called under the write lock in start(). The DAG client server is started first, so its bound
   * address is known before registration.
   */
  private def startDagClientServerResourceScheduler(): Unit = {
    dagClientServer.initialize()
    dagClientServer.start()
    // The local-process client reads the address of dagClientServer from this file.
    if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS) {
      // Only the local-process master mode writes the address file; it goes into workingDir.
      val bindAddress = dagClientServer.bindAddress
      HostPortUtils.writeStringToFile(HostPortUtils.getAmHostPortPath(workingDir),
        HostPortUtils.getAmHostPortString(bindAddress.getHostName, bindAddress.getPort))
    }

    // Each scheduler is initialized and started before the next one.
    allResourceSchedulers.foreach { rs =>
      rs.initialize()
      rs.start()
    }
  }

  // sets appAcls and clientToAmTokenMasterKey from the reply
  private def registerToResourceScheduler(): Unit = {
    // Sends the DAG client server's host and port. Any exception here propagates out of start().
    val bindAddress = dagClientServer.bindAddress
    val response = resourceSchedulerForRegistering.registerAppMaster(bindAddress.getHostName, bindAddress.getPort, "")
    registeredToResourceScheduler = true
    appAcls = response.getApplicationACLs.asScala.toMap
    clientToAmTokenMasterKey = response.getClientToAMTokenMasterKey
    LOG.info(s"Registered to ${resourceSchedulerForRegistering.name} at $bindAddress: $appAcls")
  }

  /**
   * Only registered schedulers are unregistered. A failure is logged and leaves the flag set.
   */
  private def unregisterFromResourceScheduler(): Unit = {
    if (registeredToResourceScheduler) {
      try {
        resourceSchedulerForRegistering.unregisterAppMaster()
        registeredToResourceScheduler = false
        LOG.info(s"Unregistered from ${resourceSchedulerForRegistering.name}")
      } catch {
        case ex: MR3Exception =>
          LOG.error(s"Failed to unregister from ${resourceSchedulerForRegistering.name}", ex)
      }
    }
  }

  /**
   * Called from start() after registration and before the services start.
   */
  private def startDispatcher(): Unit = {
    dispatcher.start()
  }

  private def startServices(): Unit = {
    services.foreach(_.start())
  }

  // Services stop in the reverse order of starting. A failure is logged, and the rest still stop.
  private def stopServices(): Unit = {
    // A failing service is logged by stopService and the rest still stop.
    services.reverse.foreach { service => stopService(service.name, service) }
  }

  /**
   * Stopped after the services, which may still post events while they stop.
   */
  private def stopDispatcher(): Unit = {
    stopService(dispatcher.name, dispatcher)
  }

  /**
   * The resource schedulers stop in reverse creation order, then the DAG client server.
   */
  private def stopResourceSchedulerDagClientServer(): Unit = {
    allResourceSchedulers.reverse.foreach { rs => stopService(rs.name, rs) }
    stopService(dagClientServer.name, dagClientServer)
  }

  /**
   * Only MR3Exception is caught and logged; any other exception propagates to the caller of
   * stop().
   */
  private def stopService(name: String, service: ServiceInterface): Unit = {
    try {
      service.stop()
    } catch {
      case ex: MR3Exception =>
        LOG.error(s"Failed to stop $name", ex)
    }
  }

  /**
   * Null outside Kubernetes worker mode, in which case nothing happens.
   */
  private def closeKubernetesClient(): Unit = {
    if (k8sClient != null) {
      k8sClient.close()
      LOG.info("Closed Kubernetes Client")
    }
  }

  /**
   * Runs action as appMasterUgi. If swallowException is true, a failure is logged and None is
   * returned; otherwise it is rethrown as MR3Exception.
   */
  private def runInAppMasterUgiAndHandleException[T](message: String, swallowException: Boolean)(action: => T): Option[T] = {
    // MR3Exception is rethrown as is when swallowing is off; any other exception is wrapped with
    // the message. When swallowing is on, every Exception becomes None.
    try {
      Some(appMasterUgi.doAs(new PrivilegedAction[T] {
        override def run(): T = action
      }))
    } catch {
      case ex: Exception if swallowException =>
        LOG.error(s"$message failed", ex)
        None
      case ex: MR3Exception =>
        throw ex
      case ex: Exception =>
        throw new MR3Exception(s"$message failed", ex)
    }
  }

  /**
   * A timeline delegation token for the AM user, signed with the secret key that the Timeline
   * Server shares, so that HistoryLogger can reach the Timeline Server.
   */
  private def createTimelineDelegationToken(secretKey: String): Token[TimelineDelegationTokenIdentifier] = {
    // Builds a token for jobUserName, valid from now until now plus the configured maximum
    // lifetime, whose password is an HMAC over the identifier bytes keyed with the given secret.
    val timelineConf = new YarnConfiguration(conf)
    val user = new Text(jobUserName)
    val identifier = new TimelineDelegationTokenIdentifier(user, user, new Text(""))
    val issueDate = System.currentTimeMillis
    identifier.setIssueDate(issueDate)
    identifier.setMaxDate(issueDate + timelineConf.getLong(YarnConfiguration.TIMELINE_DELEGATION_TOKEN_MAX_LIFETIME,
      YarnConfiguration.DEFAULT_TIMELINE_DELEGATION_TOKEN_MAX_LIFETIME))

    // HMAC-SHA1 over the identifier bytes, keyed with the UTF-8 bytes of the secret, gives the
    // token password.
    val hmacAlgorithm = "HmacSHA1"
    val mac = Mac.getInstance(hmacAlgorithm)
    mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), hmacAlgorithm))
    val password = mac.doFinal(identifier.getBytes)

    new Token[TimelineDelegationTokenIdentifier](identifier.getBytes, password, identifier.getKind,
      TimelineUtils.buildTimelineTokenService(timelineConf))
  }

  //
  // DAGs
  //

  // In non-session mode, the DAG comes in a file in workingDir.
  private def startDagNonSession(): Unit = {
    // In non-session mode the DAG is read from workingDir and submitted as jobUserName, with no
    // extra resources or credentials.
    val dagProto = FileAccess.readDagProto(workingDir)
    submitDag(dagProto, jobUserName, Map.empty[String, LocalResource], None)
  }

  /**
   * Localizes, in the local resource directory of the DAG, those additional AM LocalResources
   * that the AM does not have yet. Returns them together with the URLs of the localized files.
   */
  private def localizeAmLocalResources(
      dagId: DAGID,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): (Map[String, LocalResource], Map[String, URL]) = {
    // Example: with additional resources {a, b} and base resources {a}, only b is localized; if
    // nothing is new, two empty maps are returned and no UGI is made.
    val newAmLocalResources = additionalAmLocalResources -- baseAmLocalResources.keys
    if (newAmLocalResources.isEmpty) {
      (Map.empty[String, LocalResource], Map.empty[String, URL])
    } else {
      // the tokens of the DAG may be needed to read them
      val localizeUgi = UserGroupInformation.createRemoteUser(jobUserName)
      // The localization UGI gets the AM credentials and, if given, the credentials sent with the
      // DAG.
      localizeUgi.addCredentials(amCredentials)
      additionalAmCredentials.foreach(localizeUgi.addCredentials)
      val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
      val localizedUrls = Localize.localizeLocalResources(conf, localizeUgi, dagLocalResourceDir, newAmLocalResources, overwrite = false)
      (newAmLocalResources, localizedUrls)
    }
  }

  private def createDag(dagId: DAGID, dagProto: DAGProto, dagUserName: String, dagClassLoader: DAGClassLoader): DAG = {
    // settings of the DAG override those of the AM
    val dagConf = mr3Conf.add(dagProto.getDagConf)

    // AMTokenRenewer also renews the tokens in the UGIs of running DAGs (see getAllDagUgis()).
    val dagUgi = UserGroupInformation.createRemoteUser(dagUserName)
    // The DAG UGI starts from amCredentials, so it carries the session token but never the AM-RM
    // token, and gets the credentials sent with the DAG on top.
    dagUgi.addCredentials(amCredentials)
    if (dagProto.hasCredentials) {
      dagUgi.addCredentials(CommonUtils.convertByteStringToCredentials(dagProto.getCredentials))
    }

    // LocalResources for the tasks of the DAG
    val localResources = DAGClientHandlerProtoConverters.convertFromLocalResourcesProto(
      LocalResourcesProto.newBuilder.addAllLocalResources(dagProto.getLocalResourcesList).build).asScala.toMap
    // Any LocalResource without valid metadata rejects the whole DAG with MR3Exception before it
    // is built.
    val (localResourceMetaDatas, metaDatasOkay) = LocalResourceMetaData.getMetaDatas(localResources)
    if (!metaDatasOkay) {
      throw new MR3Exception(s"Invalid LocalResources in DAG ${dagProto.getName}: $localResources")
    }

    // fifo: a DAG submitted earlier goes first
    // concurrent: DAGs of the same job priority share TaskAttempt queues
    val dagPriority = dagPriorityScheme match {
      // Under fifo the DAGID number is the priority, so earlier DAGs come first; under concurrent
      // the client-supplied job priority is used.
      case MR3Constants.MR3_DAG_PRIORITY_SCHEME_FIFO => dagId.id
      case MR3Constants.MR3_DAG_PRIORITY_SCHEME_CONCURRENT => dagProto.getJobPriority
    }

    // The DAG is built with dagConf, which lets the DAG's own settings override those of the AM.
    DAG(dagId, dagPriority, dagProto.getName, dagConf, dagUserName, dagUgi, localResources, localResourceMetaDatas,
      dagClassLoader, vertexPriorityScheme, appContext)
  }

  /**
   * Initializes the DAG and adds it to runningDags. Returns the URLs for its DAGClassLoader if it
   * can start now, and None if it has to wait because maxNumConcurrentDags DAGs are running; then
   * dagFinished() starts it later. If initializing fails, the localized AM LocalResources of the
   * DAG are deleted and nothing is registered.
   */
  private def initializeDag(
      dag: DAG,
      dagProto: DAGProto,
      newAmLocalResources: Map[String, LocalResource],
      newAmUrlsForClasspath: Map[String, URL]): Option[List[URL]] = {
    // Runs dag.initialize as the DAG user under the write lock, then registers the DAG in the
    // running maps and caches. Returns Some URLs to start now, or None after queueing it as
    // pending.
    val dagId = dag.dagId
    val dagLocalResourceDir = Localize.dagLocalResourceDir(workingDir, dagId)
    // URLClassLoader takes a URL as a directory only if it ends with a separator.
    val urlsToClassLoader =
      // Without new AM resources the class loader gets no extra URLs. Otherwise the DAG's local
      // resource directory comes first, followed by the localized files.
      if (newAmUrlsForClasspath.isEmpty) {
        Nil
      } else {
        val dagLocalResourceDirUrl =
          FileSystem.getLocal(conf).getUri.resolve(Utils.appendSeparatorIfNecessary(dagLocalResourceDir)).toURL
        dagLocalResourceDirUrl :: newAmUrlsForClasspath.values.toList
      }

    // On any Throwable, the files localized for this DAG are deleted and the error is rethrown,
    // leaving nothing registered.
    try {
      stateLock.write {
        // DAG.initialize() updates openContainerGroups and runs as the user of the DAG.
        dag.dagUgi.doAs(new PrivilegedAction[Unit] {
          override def run(): Unit = dag.initialize(dagProto, openContainerGroups, sessionMode)
        })

        // The DAG is registered in the running maps only after dag.initialize returned, so a
        // failed initialization leaves no trace in them.
        runningDags += (dagId -> dag)
        runningDagClassLoaders += (dagId -> dag.dagClassLoader)
        dagAmLocalResources += (dagId -> (newAmLocalResources, newAmUrlsForClasspath))
        dagsForClearDagIdCache += dagId
        dagsForClearTaskAttemptIdCache += dagId

        // pending DAGs are in runningDags, too
        val result =
          // Example with a limit of 2: 2 started DAGs plus this one gives 3 - 0 > 2, so it becomes
          // pending. Had one of the running DAGs been pending already, 3 - 1 = 2 would let it
          // start.
          if (runningDags.size - pendingDags.size <= maxNumConcurrentDags) {
            Some(urlsToClassLoader)
          } else {
            pendingDags = pendingDags :+ ((dagId, urlsToClassLoader))
            None
          }
        assert(checkRunningPendingDags(), s"${pendingDags} ${runningDags}")
        result
      }
    } catch {
      // Throwable includes OutOfMemoryError, which startDag handles separately after this cleanup.
      case th: Throwable =>
        Localize.removeDagLocalResources(conf, dagLocalResourceDir, newAmUrlsForClasspath.mapValues(url => new Path(url.toURI)))
        throw th
    }
  }

  //
  // DAG recovery
  //
  // For each DAGID, a directory under the recovery directory in systemStagingDir holds:
  //   dag.submitted: the submitted DAG
  //   dag.summary: DAGSummary of the finished DAG
  //   dag.reported: empty, written when the client acknowledges that the DAG finished
  //   dag.retried: DAGID known to the client, for a DAG submitted again by recoverDag()
  //

  // for recovered DAGs, the DAGID known to the client -> the DAGID used in the AM
  private def getDagIdInAm(dagId: DAGID): DAGID = recoveredDagIds.getOrElse(dagId, dagId)

  /**
   * Only in session mode does a next DAGAppMaster take over the DAGs: in YARN, while attempts
   * remain, and in Kubernetes, whenever the master Pod restarts.
   */
  private def shouldPrepareDagRecoveryForNextAm: Boolean =
    // Checkpoints are written only in session mode with recovery enabled, and only when a next
    // master can exist: in YARN while attempts remain, and in Kubernetes always.
    dagRecoveryEnabled && sessionMode &&
      ((masterMode == MR3Constants.MR3_MASTER_MODE_YARN && appAttemptId.getAttemptId < amMaxAppAttempts) ||
       (masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES && isInKubernetes))

  /**
   * Each DAG gets a subdirectory of this directory, named by the string form of its DAGID.
   */
  private def recoveryDir: Path = new Path(systemStagingDir, MR3Constants.MR3_RECOVERY_DIR)

  private def dagRecoveryDir(dagIdStr: String): Path = new Path(recoveryDir, dagIdStr)

  /**
   * Any error while checking counts as not ready, so start() skips recovery instead of failing.
   */
  private def isDagRecoveryReady(): Boolean = {
    dagRecoveryEnabled && sessionMode &&
      runInAppMasterUgiAndHandleException("Checking the DAG recovery directory", swallowException = true) {
        val fs = recoveryDir.getFileSystem(conf)
        fs.exists(recoveryDir) && fs.listStatus(recoveryDir).nonEmpty
      }.getOrElse(false)
  }

  /**
   * Serializes the arguments of submitDag so that a next attempt can call startDag with the same
   * inputs.
   */
  private def checkpointDagSubmitted(
      dagIdStr: String,
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): Unit = {
    val submitted = SubmitDag.Request.encode(dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
    writeDagRecoveryFile(dagIdStr, MR3Constants.MR3_RECOVERY_DAG_SUBMITTED_FILE_NAME, submitted.toByteArray)
  }

  /**
   * The DAG user and configuration are saved with the summary, as DAGSummary.encode takes them.
   */
  private def checkpointDagSummary(dagIdStr: String, dagUserName: String, dagConf: MR3Conf, dagSummary: DAGSummary): Unit = {
    val summary = DAGSummary.encode(dagUserName, dagConf, dagSummary)
    writeDagRecoveryFile(dagIdStr, MR3Constants.MR3_RECOVERY_DAG_SUMMARY_FILE_NAME, summary.toByteArray)
  }

  /**
   * Writes an empty marker, and only when a next master may recover; its presence alone tells
   * recovery that the DAG was reported.
   */
  private def checkpointDagReported(dagIdStr: String): Unit = {
    if (shouldPrepareDagRecoveryForNextAm) {
      writeDagRecoveryFile(dagIdStr, MR3Constants.MR3_RECOVERY_DAG_REPORTED_FILE_NAME, Array.empty[Byte])
    }
  }

  /**
   * Stores the client DAGID as UTF-8 text; recoverDag reads it back to group the directories of
   * one client DAG.
   */
  private def checkpointDagRetried(dagIdStr: String, clientDagIdStr: String): Unit = {
    writeDagRecoveryFile(dagIdStr, MR3Constants.MR3_RECOVERY_DAG_RETRIED_FILE_NAME,
      clientDagIdStr.getBytes(StandardCharsets.UTF_8))
  }

  /**
   * Recovery directories are deleted in session mode with recovery enabled, even when no next
   * attempt is expected, since recovery itself may have created them.
   */
  private def deleteDagRecoveryDir(dagIdStr: String): Unit = {
    if (dagRecoveryEnabled && sessionMode) {
      runInAppMasterUgiAndHandleException(s"Deleting the recovery directory of $dagIdStr", swallowException = true) {
        val path = dagRecoveryDir(dagIdStr)
        path.getFileSystem(conf).delete(path, true)
      }
    }
  }

  /**
   * Creates the DAG's directory if needed and writes the file as the AM user. Failures are logged
   * and swallowed, so a missing checkpoint never fails a DAG.
   */
  private def writeDagRecoveryFile(dagIdStr: String, fileName: String, bytes: Array[Byte]): Unit = {
    runInAppMasterUgiAndHandleException(s"Writing $fileName of $dagIdStr", swallowException = true) {
      val dir = dagRecoveryDir(dagIdStr)
      val fs = dir.getFileSystem(conf)
      if (!fs.exists(dir)) {
        FSUtils.createDirForAm(fs, dir)
      }
      val out = FileSystem.create(fs, new Path(dir, fileName), MR3Constants.MR3_AM_FILE_PERMISSION)
      try {
        out.write(bytes)
      } finally {
        out.close()
      }
    }
  }

  /**
   * Reads the whole file into memory as the AM user; any failure gives None.
   */
  private def readDagRecoveryFile(dagIdStr: String, fileName: String): Option[Array[Byte]] = {
    runInAppMasterUgiAndHandleException(s"Reading $fileName of $dagIdStr", swallowException = true) {
      val path = new Path(dagRecoveryDir(dagIdStr), fileName)
      val fs = path.getFileSystem(conf)
      // The buffer size comes from the file status length truncated to Int, and readFully fills it
      // completely.
      val bytes = new Array[Byte](fs.getFileStatus(path).getLen.toInt)
      val in = fs.open(path)
      try {
        in.readFully(bytes)
      } finally {
        in.close()
      }
      bytes
    }
  }

  /**
   * Takes over the DAGs of previous attempts. Called within stateLock.write.
   *
   * The directories of a DAG known to the client by a DAGID are that of the DAGID itself and those
   * of the DAGs submitted again on recovery, whose dag.retried holds the DAGID. Only the newest
   * directory counts: a reported DAG is kept as reported, a finished DAG as finished, and a DAG
   * that was running is submitted again with a new DAGID.
   */
  private def recoverDag(): Unit = {
    // Lists each DAG directory with its file names. If listing fails, the map is empty and nothing
    // is recovered.
    val recoveryFiles: Map[String, Set[String]] =
      runInAppMasterUgiAndHandleException("Reading the DAG recovery directory", swallowException = true) {
        val fs = recoveryDir.getFileSystem(conf)
        fs.listStatus(recoveryDir).filter(_.isDirectory).map { status =>
          status.getPath.getName -> fs.listStatus(status.getPath).map(_.getPath.getName).toSet
        }.toMap
      }.getOrElse(Map.empty)

    // new DAGIDs must differ from those of previous attempts
    val dagIdNumbers = recoveryFiles.keys.map(mr3.common.DAGID.fromString(_).id)
    // Keeps the larger of the current and the highest recovered number, so the next DAGID is above
    // every old one.
    if (dagIdNumbers.nonEmpty) {
      dagCounter.set(dagCounter.get max dagIdNumbers.max)
    }

    // A directory holding dag.retried is mapped to the client DAGID stored in it; any other
    // directory is its own client DAGID. If reading fails, the directory's own DAGID is used.
    val clientDagIdStrs: Map[String, String] = recoveryFiles.map { case (dagIdStr, fileNames) =>
      val clientDagIdStr =
        if (fileNames.contains(MR3Constants.MR3_RECOVERY_DAG_RETRIED_FILE_NAME)) {
          readDagRecoveryFile(dagIdStr, MR3Constants.MR3_RECOVERY_DAG_RETRIED_FILE_NAME)
            .map(new String(_, StandardCharsets.UTF_8)).getOrElse(dagIdStr)
        } else {
          dagIdStr
        }
      dagIdStr -> clientDagIdStr
    }

    // Groups directories by client DAGID and handles the groups in increasing DAGID order, so
    // resubmitted DAGs get new numbers in the order of their first submission.
    clientDagIdStrs.groupBy(_._2).toSeq
      .map { case (clientDagIdStr, dagIdStrs) => (mr3.common.DAGID.fromString(clientDagIdStr), dagIdStrs.keys.toSeq) }
      .sortBy(_._1.id)
      .foreach { case (clientDagId, dagIdStrs) => recoverDag(clientDagId, dagIdStrs, recoveryFiles) }
  }

  /**
   * Handles all directories of one client DAGID, looking only at the newest. Reported DAGs are
   * retired, finished ones restored, submitted ones resubmitted with a new DAGID, and anything
   * else is dropped.
   */
  private def recoverDag(clientDagId: DAGID, dagIdStrs: Seq[String], recoveryFiles: Map[String, Set[String]]): Unit = {
    val clientDagIdStr = clientDagId.toString
    // The newest directory is the one with the largest DAGID number, for example dag_3 among dag_1
    // and dag_3.
    val lastDagIdStr = dagIdStrs.maxBy(mr3.common.DAGID.fromString(_).id)
    val lastDagId = mr3.common.DAGID.fromString(lastDagIdStr)
    val lastFileNames = recoveryFiles(lastDagIdStr)
    // Both the client DAGID and every directory's DAGID become candidates for clearing from the
    // DAGID cache.
    dagsForClearDagIdCache += clientDagId
    dagsForClearDagIdCache ++= dagIdStrs.map(mr3.common.DAGID.fromString)

    // Files in older directories are never read.
    def readFile(fileName: String): Option[Array[Byte]] =
      if (lastFileNames.contains(fileName)) readDagRecoveryFile(lastDagIdStr, fileName) else None

    // Both files are decoded up front; a decode failure throws out of recoverDag and out of
    // start().
    val summary = readFile(MR3Constants.MR3_RECOVERY_DAG_SUMMARY_FILE_NAME).map { bytes =>
      DAGSummary.decode(aclManager, DAGSummaryProto.parseFrom(bytes))
    }
    val submitted = readFile(MR3Constants.MR3_RECOVERY_DAG_SUBMITTED_FILE_NAME).map { bytes =>
      SubmitDag.Request.decode(SubmitDagRequestProto.parseFrom(bytes))
    }

    // The DAG is re-entered into finishedReportedDags, which may retire an older reported DAG, and
    // the directories other than the newest are deleted.
    if (lastFileNames.contains(MR3Constants.MR3_RECOVERY_DAG_REPORTED_FILE_NAME)) {
      LOG.info(s"Recovered DAG already reported: $clientDagIdStr, $lastDagIdStr")
      addToFinishedReportedDags(lastDagId).foreach(handleRetireDag)
      dagIdStrs.filter(_ != lastDagIdStr).foreach(handleRetireDag)
    } else if (summary.isDefined) {
      // Restored under the newest DAGID, with a mapping from the client DAGID when they differ, so
      // the client can still ask for its status and acknowledge it.
      LOG.info(s"Recovered finished DAG: $clientDagIdStr, $lastDagIdStr, ${summary.get.finalState}")
      finishedDags += (lastDagId -> summary.get)
      // When the finished DAG is the original submission, the client already uses its DAGID and no
      // mapping is needed.
      if (lastDagId != clientDagId) {
        recoveredDagIds += (clientDagId -> lastDagId)
      }
      // Intermediate retries are linked to the client DAGID, so that acknowledging it retires
      // their directories too.
      dagIdStrs.filter(dagIdStr => dagIdStr != lastDagIdStr && dagIdStr != clientDagIdStr).foreach { dagIdStr =>
        prevRetriedDags += (mr3.common.DAGID.fromString(dagIdStr) -> clientDagId)
      }
    } else if (submitted.isDefined) {
      // A DAG that was running when the previous attempt ended is started again from its saved
      // submission.
      val (dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials) = submitted.get
      // A fresh DAGID from the raised counter, so the resubmission never reuses a directory from
      // an earlier attempt.
      val newDagId = mr3.common.DAGID.newInstance(appAttemptId.getApplicationId, dagCounter.incrementAndGet())
      LOG.info(s"Submitting recovered DAG again: $clientDagIdStr, $lastDagIdStr -> $newDagId")
      try {
        // startDag is called directly, bypassing submitDag's state and shutdown checks, since
        // recovery runs inside start() before any client can reach the AM.
        startDag(newDagId, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
        recoveredDagIds += (clientDagId -> newDagId)
        // Every directory except the client's own, including the newest, is linked to the client
        // DAGID.
        dagIdStrs.filter(_ != clientDagIdStr).foreach { dagIdStr =>
          prevRetriedDags += (mr3.common.DAGID.fromString(dagIdStr) -> clientDagId)
        }
        // The new run gets its own dag.submitted and dag.retried, so a later attempt can recover
        // it in turn.
        if (shouldPrepareDagRecoveryForNextAm) {
          checkpointDagSubmitted(newDagId.toString, dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
          checkpointDagRetried(newDagId.toString, clientDagIdStr)
        }
      } catch {
        // If the resubmission fails, every directory of the client DAG is deleted, so the failure
        // is not retried on the next attempt.
        case ex: MR3Exception =>
          LOG.error(s"Failed to recover DAG: $clientDagIdStr", ex)
          dagIdStrs.foreach(handleRetireDag)
      }
    } else {
      // no checkpoint was completed
      LOG.warn(s"Nothing to recover for DAG: $clientDagIdStr, $lastDagIdStr")
      // A directory with neither summary nor submission, such as one whose write failed partway,
      // is deleted.
      dagIdStrs.foreach(handleRetireDag)
    }
  }
}

object DAGAppMaster {

  /**
   * Shared by the class and main; the name is the class's simple name.
   */
  val LOG = Logger(LoggerFactory.getLogger(classOf[DAGAppMaster].getSimpleName))

  // short random prefix that must not contain '-'
  val attemptPrefix = {
    // A UUID string starts with eight hex digits before the first '-', so the first four
    // characters never contain '-'; the assertion states this.
    val uuid = UUID.randomUUID().toString().substring(0,4)
    assert(!uuid.contains("-"))
    uuid
  }

  /**
   * Reads the container identity, paths and user from environment variables set by the launcher.
   * It builds the configuration and credentials, creates the master, registers the JVM shutdown
   * hook and runs it; any Throwable exits with status 1.
   */
  def main(args: Array[String]) {

    try {
      Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler)

      // The application attempt comes from the container ID in the environment; a missing or
      // malformed ID throws and exits.
      val nodeHost = System.getenv(ApplicationConstants.Environment.NM_HOST.name)
      val cid: String = System.getenv(ApplicationConstants.Environment.CONTAINER_ID.name)
      val rawContainerId = ContainerId.fromString(cid)
      val appAttemptId = rawContainerId.getApplicationAttemptId()

      // A missing submit time is an error, and a non-numeric one throws NumberFormatException;
      // either exits the process.
      val ast = System.getenv("APP_SUBMIT_TIME_ENV")
      if (ast == null)
        throw new IOException("APP_SUBMIT_TIME_ENV is null")
      val appSubmitTime = ast.toLong

      val opts: Options = new Options
      // The one command-line option takes no argument; its presence alone turns on session mode.
      opts.addOption(MR3Constants.MR3_SESSION_MODE_CLI_OPTION, false, "Run ApplicationMaster in session mode")
      val cliParser = new GnuParser().parse(opts, args)
      val sessionMode = cliParser.hasOption(MR3Constants.MR3_SESSION_MODE_CLI_OPTION)

      val workingDir = System.getenv(ApplicationConstants.Environment.PWD.name)
      val localDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name))
      val logDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOG_DIRS.name))

      val clientVersion = {
        val cv = System.getenv(MR3Constants.MR3_CLIENT_VERSION_ENV)
        if (cv != null) cv else "unknown"
      }
      val jobUserName = System.getenv(ApplicationConstants.Environment.USER.name)

      // Kubernetes mode holds only when the flag variable is exactly the string "true".
      val isInKubernetes = System.getenv(MR3Constants.KUBERNETES_POD_MASTER_FLAG) == true.toString

      // In Kubernetes the configuration comes from the mounted properties file; otherwise it
      // starts with no defaults and adds the user-supplied file from workingDir.
      val conf = 
        if (isInKubernetes)
          FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        else {
          val newConf = new Configuration(false) 
          FSUtils.addUserSpecifiedMr3Configuration(workingDir, newConf)
          newConf
        }

      // Stops Hadoop from closing cached FileSystems in its own shutdown hook, so the hook
      // registered below can still use them.
      conf.setBoolean("fs.automatic.close", false)

      // UGI must see this configuration before any UGI is created below.
      UserGroupInformation.setConfiguration(conf)

      // Credentials come from the master environment variable when present; otherwise those of the
      // current user are used.
      val mr3Conf: MR3Conf = new MR3ConfBuilder(false).addResource(conf).build

      // if in Kubernetes, set dagClientServerPort to a fixed number; otherwise, use any port
      val dagClientServerPort = if (isInKubernetes) MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT else 0

      // fall back to the credentials of the current user
      val amCredentialsWithAmRmToken = getCredentialsFromMasterEnv.getOrElse(UserGroupInformation.getCurrentUser().getCredentials())
      
      // Async logging is switched on from mr3Conf before the master is constructed.
      Utils.checkAndSetAsyncLogging(mr3Conf)

      // When set, the variable must not be empty; LocalResourceScheduler receives this key.
      val clientToAmTokenKey: Option[String] = Option(System.getenv(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME)) 
      // A set key must be non-empty.
      assert(!clientToAmTokenKey.isDefined || clientToAmTokenKey.get.nonEmpty)

      // The runtime and its local directories are set up before the master, whose construction
      // reads the runtime from mr3Conf.
      MR3Runtime.initialize(mr3Conf)
      MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)

      // The clock argument is left out here, so DAGAppMasterImpl must supply it.
      val dagAppMaster = new DAGAppMasterImpl(nodeHost, dagClientServerPort, appAttemptId, appSubmitTime,
        sessionMode, workingDir, localDirs, logDirs, clientVersion, jobUserName, amCredentialsWithAmRmToken, 
        clientToAmTokenKey, isInKubernetes, mr3Conf)

      // Registered before the master is initialized, so even a shutdown during initialization runs
      // shutdownHook, which returns early in New.
      sys.addShutdownHook({
        dagAppMaster.shutdownHook()
        LOG.info("Shutdown hook finished")
      })

      // InterruptedException and IOException are wrapped in MR3Exception there; the catch below
      // exits on those too.
      initializeAndStartAppMaster(dagAppMaster)
    } catch {
      // Any failure in setup or startup, including an Error, is logged and exits with status 1.
      case th: Throwable =>
        LOG.error("Error in starting DAGAppMaster", th)
        System.exit(1)
    }
  }

  /**
   * Returns None when the variable is missing or blank. Otherwise its value is decoded into a
   * buffer and turned into Credentials; a decode failure propagates to main.
   */
  private def getCredentialsFromMasterEnv(): Option[Credentials] = {
    val str = System.getenv(MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME)
    if (str == null || str.trim.isEmpty) {
      None
    } else {
      LOG.info(s"Credentials found in ${MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME}")
      val tokens = CommonUtils.decodeStringToByteBuffer(str)
      Some(CommonUtils.convertByteBufferToCredentials(tokens))
    }
  }

  /**
   * Runs DAGAppMasterRunner as appMasterUgi, so the master starts with the AM's credentials.
   */
  def initializeAndStartAppMaster(dagAppMaster: DAGAppMaster) {
    try {
      dagAppMaster.appMasterUgi.doAs(new DAGAppMasterRunner(dagAppMaster))
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception("Interrupted while running DAGAppMaster", ex)
      case ex: IOException =>
        throw new MR3Exception("Failed to run DAGAppMaster", ex)
    }
  }
}
