package mr3.master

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
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility}
import org.apache.hadoop.yarn.util.RackResolver
import org.apache.tez.common.counters.Limits

abstract class DAGAppMaster extends EventHandler[DAGAppMasterEvent] with DAGAppMasterInterface {

  def getAllRunningDagIdStrs: List[String] = stateLock.read {
    runningDags.map { case (dagId, dag) => s"$dagId ${dag.name}" }.toList
  }

  def getOpenContainerGroupCreatorDagIds: Seq[DAGID] = stateLock.read {
    openContainerGroups.values.map { _.creatorDagId }.toSeq
  }

  /** calculates the average progress of the running DAGs, or 1.0f once DAGAppMaster has finished */
  override def getProgress: Float = stateLock.read {
    state match {
      case DAGAppMasterState.New | DAGAppMasterState.Inited =>
        0.0f
      case DAGAppMasterState.Running =>
        val numDags = runningDags.size
        // With no running DAGs, 0.0f is returned rather than dividing by zero.
        if (numDags == 0) {
          0.0f
        } else {
          // Average of the running DAGs' progress values, e.g. two DAGs at 0.5 and 1.0 give (0.5 +
          // 1.0) / 2 = 0.75.
          runningDags.values.map { _.getProgressPercentage }.fold(0.0f)(_ + _) / numDags
        }
      // Terminal states report 1.0f even if runningDags is not empty.
      case DAGAppMasterState.Succeeded | DAGAppMasterState.Failed | DAGAppMasterState.Killed | DAGAppMasterState.Error =>
        1.0f
    }
  }

  def initialize(): Unit = {
    val libUris = mr3Conf.getLibUris()
    usingSingleArchiveInLibUris = FSUtils.isSingleArchive(libUris)
    DAGAppMaster.LOG.info(s"Using MR3_LIB_URIS ${libUris.mkString(",")} $usingSingleArchiveInLibUris")

    val baseStagingDir = StagingDirUtils.getBaseStagingDir(mr3Conf)
    systemStagingDir = StagingDirUtils.getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
    // stop() asserts this is non-null before deleting it.
    require(systemStagingDir != null, "System staging directory must not be null")

    readSessionToken()

    amTokenRenewer = {
      if (mr3Conf.getTokenRenewalEnabled) {
        val keytabPath: String = amKeytabPath()
        val keytabFile = new File(keytabPath)
        // With token renewal enabled, a missing keytab fails initialize() with
        // IllegalArgumentException.
        require(keytabFile.exists(), s"Keytab file $keytabFile does not exist")
        DAGAppMaster.LOG.info(s"Creating AMTokenRenewer for $appIdStr using $keytabPath")
        Some(new AMTokenRenewer(appMasterUgi, appIdStr, appContext, mr3Conf, executionContext, getAllDagUgis _, List(amCredentials), keytabPath))
      } else {
        DAGAppMaster.LOG.info(s"AMTokenRenewer is not created")
        None
      }
    }
    // Renewer is initialized here and only started in start().
    amTokenRenewer.foreach { _.initialize() }

    if (isInKubernetes) {
      sessionBinaryConfMetaLocalResource = None
      sessionBinaryConfLocalResources = Map.empty[String, LocalResource]

      val initAmLocalResources = Map.empty[String, LocalResource]
      baseAmLocalResources = sessionBinaryConfLocalResources ++ initAmLocalResources
    } else {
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

      // On duplicate keys, the AM resource entries replace the session entries.
      baseAmLocalResources = sessionBinaryConfLocalResources ++ initAmLocalResources
    }

    createAuxiliaryComponents()

    setKubernetesClient()

    createServices()

    createDispatcherResourceSchedulerDagClientServer()

    initializeDispatcherServices()

    if (prometheusEnabled) {
      val port = mr3Conf.getPrometheusHttpServerPort
      // Prometheus collectors are registered in the default registry, which rejects a second
      // registration of the same name, so this block must run once per JVM.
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

    // State becomes Inited only after every step above succeeds, so a failed initialize leaves it
    // New and stop() then returns without touching components.
    stateLock.write {
      state = DAGAppMasterState.Inited
    }

    DAGAppMaster.LOG.info(s"DAGAppMaster for application $appAttemptId initialized")
  }

  def amKeytabPath(): String = {
    // Keytab location depends on master mode: working directory for Yarn, mounted file for
    // Kubernetes, configured keytab otherwise.
    if (masterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
      s"$workingDir/${MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME}"
    } else if (masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES) {
      s"${mr3Conf.getK8sKeytabMountDir}/${mr3Conf.getK8sKeytabMountFile}"
    } else {
      mr3Conf.getKeytab
    }
  }

  def start(): Unit = {
    // Yarn master or worker mode cannot be combined with running inside Kubernetes.
    require(!isInKubernetes || (masterMode != MR3Constants.MR3_MASTER_MODE_YARN && workerMode != MR3Constants.MR3_WORKER_MODE_YARN),
      "Yarn mode not allowed in Kubernetes")

    // Rack resolution is set up only outside Kubernetes.
    if (!isInKubernetes) {
      RackResolver.init(conf)
    }

    Limits.setConfiguration(conf)

    amTokenRenewer.foreach { _.start() }

    amContainerMap.startHandler()
    amNodeTracker.startHandler()
    amHostTracker.startHandler()

    // Startup runs under the write lock so readers such as getProgress never see a half-started
    // master. History events go out as Launched, then New, then Running after transitionToIdle().
    stateLock.write {
      startDagClientServerResourceScheduler()

      registerToResourceScheduler()

      startDispatcher()
      startServices()
      startHandler()

      appContext.sendAppHistoryEvent(AppStateEvent(appAttemptId.getApplicationId, AppState.Launched, startTime, jobUserName))
      appContext.sendAppHistoryEvent(AppAttemptStateEvent(appAttemptId, DAGAppMasterState.New, startTime, jobUserName))

      transitionToIdle()

      appContext.sendAppHistoryEvent(AppAttemptStateEvent(appAttemptId, DAGAppMasterState.Running, clock.getTime, jobUserName))

      // DAG recovery runs inside the same lock, before the client-to-AM secret key is set.
      if (isDagRecoveryReady()) {
        DAGAppMaster.LOG.info(s"In session mode, DAGAppMaster $appAttemptId recovering DAGs from previous attempts")
        recoverDag()
      }

      dagClientServer.setClientAmSecretKey(clientToAmTokenMasterKey)
    }

    if (sessionMode) {
      DAGAppMaster.LOG.info(s"In session mode, DAGAppMaster $appAttemptId waiting for DAGs over RPC")
    } else {
      DAGAppMaster.LOG.info(s"In non-session mode, reading and starting DAG")

      // A failure here is not rethrown: start() returns normally and shutdown goes through a
      // dispatched request instead.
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
    val curState = getState
    DAGAppMaster.LOG.warn(s"Stopping DAGAppMaster $appAttemptId in final DAGAppMasterState $curState")

    // New means initialize() never completed, so the components asserted below may be null.
    if (curState == DAGAppMasterState.New) {
      // there is nothing to stop
      return;
    }

    assert(dispatcher != null && amContainerMap != null && amNodeTracker != null && amHostTracker != null,
      s"$dispatcher $amContainerMap $amNodeTracker $amHostTracker")

    DAGAppMaster.LOG.info("Stopping any remaining open ContainerGroup")
    // Open ContainerGroups are terminated while services are still running.
    stateLock.read {
      openContainerGroups.values.foreach { _.forceTerminate() }
    }

    DAGAppMaster.LOG.info("Stopping Services and Dispatcher")
    // The flag is set before handlers and services stop.
    isAppMasterServiceTerminated = true
    stopHandler()
    stopServices()
    stopDispatcher()

    // Unregistering happens before the ResourceScheduler and DAGClient servers are stopped.
    if (unregister) {
      unregisterFromResourceScheduler()
    }

    stopResourceSchedulerDagClientServer()

    closeKubernetesClient()

    amContainerMap.stopHandler()
    amNodeTracker.stopHandler()
    amHostTracker.stopHandler()

    amTokenRenewer.foreach { _.stop() }

    if (deleteSystemStagingDir) {
      assert(systemStagingDir != null)
      DAGAppMaster.LOG.info(s"deleting systemStagingDir $systemStagingDir")
      FileAccess.deleteSystemStagingDir(appMasterUgi, conf, systemStagingDir)
      // Cleared after deletion, so a later stop() asking to delete again fails the assert above.
      systemStagingDir = null
    }

    // the local working directory is deleted only in local master modes
    if (masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD || masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS) {
      if (mr3Conf.getAmDeleteLocalWorkingDir) {
        DAGAppMaster.LOG.info(s"deleting workingDir $workingDir")
        FileAccess.deleteWorkingDir(conf, workingDir)
      }
    }

    DAGAppMaster.LOG.info(s"StoppedDAGAppMaster $appAttemptId")

    // Closed after the staging and working directory deletions, which use appMasterUgi.
    closeFileSystemForUgi(appMasterUgi)

    // Counted down last, so a waiter resumes only after everything above has finished.
    counterDownLatch.foreach { _.countDown() }
  }

  /** Returns the UGIs of all running DAGs. */
  private def getAllDagUgis(): List[UserGroupInformation] = stateLock.read {
    runningDags.values.map { dag => dag.dagUgi }.toList
  }

  @throws[MR3Exception]
  private def readSessionToken(): Unit = {
    // A missing session token aborts initialization with MR3Exception.
    sessionToken = TokenCache.getSessionToken(amCredentials)
    if (sessionToken == null)
      throw new MR3Exception(s"No session token in DAGAppMaster credentials")

    // The token is registered under appIdStr.
    jobTokenSecretManager.addTokenForJob(appIdStr, sessionToken)
  }

  private def createAuxiliaryComponents(): Unit = {
    aclManager = new api.security.ACLManager(appMasterUgi.getShortUserName, mr3Conf)
    dagClientHandler = new DAGClientHandler(appContext)
    amContainerMap = new AMContainerMap(
      sessionBinaryConfMetaLocalResource, sessionBinaryConfLocalResources, appContext, mr3Conf) with SyncHandling
    amNodeTracker = new AMNodeTracker(
      appContext, blacklistingEnabled, isInKubernetes,
      mr3Conf.getMaxTaskFailurePercent,
      mr3Conf.getMaxSafeResourcePercentBlacklisted,
      mr3Conf.getMinSafeResourcePercentBlacklisted
    ) with AsyncHandling
    amHostTracker = new AMHostTracker() with SyncHandling
  }

  @throws[IOException]
  private def setKubernetesClient(): Unit = {
      // k8sClient is set only for Kubernetes worker mode; in other modes it is not assigned here.
      if (workerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
        k8sClient = KubernetesClientFactory.createKubernetesClient(mr3Conf)
        DAGAppMaster.LOG.info("Created Kubernetes Client")
      }
  }

  @throws[IOException]
  private def createServices(): Unit = {
    localContainerLauncher = new LocalContainerLauncher(
      sessionBinaryConfLocalResources, appContext, mr3Conf) with StateSetup with AsyncHandling

    containerLauncher = createContainerLauncher()

    containerScheduler = createContainerScheduler()

    localTaskCommunicatorServerClient = new TaskCommunicatorServerClientDirect(mr3Conf) with StateSetup

    taskCommunicatorServer = getTaskCommunicatorServer()

    taskHeartbeatHandler = new TaskHeartbeatHandler(appContext, mr3Conf) with StateSetup

    containerHeartbeatHandler = new ContainerHeartbeatHandler(appContext, mr3Conf) with StateSetup

    historyLogger = {
      if (mr3Conf.getHistoryLoggingEnabled) {
        Some(new HistoryLogger(appContext, mr3Conf) with StateSetup with AsyncHandling {
          override def initialize(): Unit = {
            // HistoryLogger initialization runs as the AM user, and its exceptions propagate.
            runInAppMasterUgiAndHandleException("Initializing HistoryLogger", swallowException = false) {
              super.initialize()
            }
          }
        })
      } else {
        None
      }
    }

    services =
      // In local worker mode containerLauncher and taskCommunicatorServer are created but left out
      // of services. historyLogger adds zero or one element.
      if (localWorkerMode) {
        List(localContainerLauncher, containerScheduler, localTaskCommunicatorServerClient, taskHeartbeatHandler, containerHeartbeatHandler) ++ historyLogger
      } else {
        List(localContainerLauncher, containerLauncher, containerScheduler, localTaskCommunicatorServerClient, taskCommunicatorServer, taskHeartbeatHandler, containerHeartbeatHandler) ++ historyLogger
      }
  }

}
