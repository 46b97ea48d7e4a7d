/*
 * Implements AppContext for a running application master by forwarding nearly every member to the
 * wrapped DAGAppMaster. Its only state is three history-logging flags, read once from MR3Conf at
 * construction. Events for the master, the container map, the host tracker and the container
 * scheduler are wrapped in a DispatcherEvent naming their target and handed to the master's
 * dispatcher. Node-tracker events instead go straight to the tracker's handle. History events
 * reach the master's history logger only when the matching flag is set, and resource-scheduler
 * lookups choose between the local and the cluster scheduler–launcher pairs by type.
 */
package mr3

import mr3.api.client.{DAGStatus, SessionStatus}
import mr3.api.common.MR3Conf
import mr3.api.security.ACLManager
import mr3.api.{DAGID, TaskAttemptID}
import mr3.common.Utils
import mr3.communicator.{TaskCommunicatorClient, TaskCommunicatorForAMContainer, TaskCommunicatorServer}
import mr3.container._
import mr3.dag._
import mr3.history._
import mr3.master.{AMHostTrackerEvent, _}
import mr3.scheduler.{ContainerScheduler, ContainerSchedulerEvent, TaskScheduler}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationAttemptId, LocalResource}
import org.apache.hadoop.yarn.util.Clock

import scala.concurrent.ExecutionContextExecutorService

private[mr3] class RunningAppContext(dagAppMaster: DAGAppMaster, mr3Conf: MR3Conf) extends AppContext {

  /**
   * These are vals read at construction, so later changes to mr3Conf do not change which history
   * events get sent.
   */
  private[this] val appHistoryLoggingEnabled = mr3Conf.getAppHistoryLoggingEnabled
  private[this] val dagHistoryLoggingEnabled = mr3Conf.getDagHistoryLoggingEnabled
  /**
   * Example: with DAG history logging false and task history logging true, this evaluates to
   * false, and task events are dropped along with DAG events.
   */
  private[this] val taskHistoryLoggingEnabled = dagHistoryLoggingEnabled && mr3Conf.getTaskHistoryLoggingEnabled   // enable only if parent is enabled

  override def appAttemptId: ApplicationAttemptId = dagAppMaster.appAttemptId

  override def clock: Clock = dagAppMaster.clock

  override def workingDir: String = dagAppMaster.workingDir

  override def localDirs: Array[String] = dagAppMaster.localDirs

  override def logDirs: Array[String] = dagAppMaster.logDirs

  override def jobUserName: String = dagAppMaster.jobUserName

  override def nodeHost: String = dagAppMaster.nodeHost

  override def executionContext: ExecutionContextExecutorService = dagAppMaster.executionContext

  override def amCredentials: Credentials = dagAppMaster.amCredentials

  override def amKeytabPath: String = dagAppMaster.amKeytabPath

  override def usingSingleArchiveInLibUris: Boolean = dagAppMaster.usingSingleArchiveInLibUris

  override def amNodeTracker: AMNodeTracker = dagAppMaster.amNodeTracker

  override def amHostTracker: AMHostTracker = dagAppMaster.amHostTracker

  override def aclManager: ACLManager = dagAppMaster.aclManager

  /**
   * Both local members return localTaskCommunicatorServerClient. One object therefore acts as the
   * local server and the local client, and the two views always share state.
   */
  override def localTaskCommunicatorServer: TaskCommunicatorServer = dagAppMaster.localTaskCommunicatorServerClient
  override def taskCommunicatorServer: TaskCommunicatorServer = dagAppMaster.taskCommunicatorServer
  override def localTaskCommunicatorClient: TaskCommunicatorClient = dagAppMaster.localTaskCommunicatorServerClient

  override def taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID] = dagAppMaster.taskHeartbeatHandler
  override def containerHeartbeatHandler: HeartbeatHandler[ContainerID] = dagAppMaster.containerHeartbeatHandler

  override def localResourceScheduler: LocalResourceScheduler = dagAppMaster.localResourceScheduler
  override def resourceScheduler: ResourceScheduler = dagAppMaster.resourceScheduler
  override def containerScheduler: ContainerScheduler = dagAppMaster.containerScheduler

  override def prometheusEnabled: Boolean = dagAppMaster.prometheusEnabled

  /**
   * Only the local type picks the local pair. Yarn and Kubernetes share one cluster pair, so the
   * type only decides local versus non-local. Example: ResourceSchedulerTypeKubernetes yields
   * (dagAppMaster.resourceScheduler, dagAppMaster.containerLauncher), exactly what
   * ResourceSchedulerTypeYarn yields.
   */
  override def getResourceSchedulerContainerLauncher(resourceSchedulerType: ResourceSchedulerType): (ResourceScheduler, ContainerLauncher) = {
    resourceSchedulerType match {
      case ResourceSchedulerTypeLocal =>
        (dagAppMaster.localResourceScheduler, dagAppMaster.localContainerLauncher)
      case ResourceSchedulerTypeYarn | ResourceSchedulerTypeKubernetes =>
        (dagAppMaster.resourceScheduler, dagAppMaster.containerLauncher)
    }
  }

  override def appAcls: Map[ApplicationAccessType, String] = dagAppMaster.getAppAcls
  /**
   * getAmState returns a pair; both parts together decide the final application status through
   * toFinalApplicationStatus. The first part's name is also passed along as text.
   */
  override def finalAppStatus: FinalAppStatus = {
    val state = dagAppMaster.getAmState
    FinalAppStatus(DAGAppMasterState.toFinalApplicationStatus(state._1, state._2), state._1.toString, "")
  }

  override def getAllContainerGroups: Seq[ContainerGroup] = dagAppMaster.getAllContainerGroups

  override def getRunningDag(dagId: DAGID): Option[DAG] = dagAppMaster.getRunningDag(dagId)

  override def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader = dagAppMaster.getRunningDagClassLoader(dagId)

  override def getDefaultDag: Option[DAG] = dagAppMaster.getDefaultDag

  override def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus] =
    dagAppMaster.getDagStatus(dagId, includeCounters)

  override def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus] =
    dagAppMaster.getDagStatusWait(dagId, includeCounters, timeoutMillis)

  override def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus] =
    dagAppMaster.getDefaultDagStatus(includeCounters)

  override def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary] = dagAppMaster.getFinishedDagSummary(dagId)
  override def getDefaultFinishedDagSummary: Option[DAGSummary] = dagAppMaster.getDefaultFinishedDagSummary

  override def acknowledgeDagFinished(dagId: DAGID): Boolean = dagAppMaster.acknowledgeDagFinished(dagId)
  override def acknowledgeDefaultDagFinished(): Unit = dagAppMaster.acknowledgeDefaultDagFinished()

  override def getAllDagIdStrs: List[String] = dagAppMaster.getAllDagIdStrs
  override def getAllRunningDagIdStrs: List[String] = dagAppMaster.getAllRunningDagIdStrs

  override def getOpenContainerGroupCreatorDagIds: Seq[DAGID] = dagAppMaster.getOpenContainerGroupCreatorDagIds

  override def getProgress: Float = dagAppMaster.getProgress

  /**
   * The DispatcherEvent pairs the event with its target handler, here the master itself. The
   * dispatcher, not this caller, then delivers it.
   */
  override def dispatchToDagAppMaster(event: DAGAppMasterEvent): Unit = {
    dagAppMaster.dispatcher.handle(DispatcherEvent(dagAppMaster, event))
  }

  override def dispatchToAmContainer(event: AMContainerEvent): Unit = {
    // The target is the whole amContainerMap rather than a single AMContainer, so the map receives
    // every container event sent this way.
    dagAppMaster.dispatcher.handle(DispatcherEvent(dagAppMaster.amContainerMap, event))
  }

  override def dispatchToAmNodeTracker(event: AMNodeTrackerEvent): Unit = {
    dagAppMaster.amNodeTracker.handle(event)   // send to AMNodeTracker directly
  }

  override def dispatchToAmHostTracker(event: AMHostTrackerEvent): Unit = {
    dagAppMaster.dispatcher.handle(DispatcherEvent(dagAppMaster.amHostTracker, event))
  }

  override def dispatchToContainerScheduler(event: ContainerSchedulerEvent): Unit = {
    dagAppMaster.dispatcher.handle(DispatcherEvent(dagAppMaster.containerScheduler, event))
  }

  /**
   * Because event is by-name and is read only inside foreach, the event expression is never
   * evaluated when the flag is false or when historyLogger holds no logger.
   */
  override def sendAppHistoryEvent(event: => AppHistoryEvent): Unit =
    if (appHistoryLoggingEnabled) dagAppMaster.historyLogger.foreach(_.handle(event))
  override def sendDagHistoryEvent(event: => DAGHistoryEvent): Unit =
    if (dagHistoryLoggingEnabled) dagAppMaster.historyLogger.foreach(_.handle(event))
  override def sendTaskHistoryEvent(event: => TaskHistoryEvent): Unit =
    if (taskHistoryLoggingEnabled) dagAppMaster.historyLogger.foreach(_.handle(event))

  override def createAddToAmContainerMap(container: Container, containerGroupLocalResources: Map[String, LocalResource],
                                         containerContext: ContainerContext,
                                         taskCommunicator: TaskCommunicatorForAMContainer, taskScheduler: TaskScheduler,
                                         allocatedNonNativeResource: Utils.MR3Resource, restartContainerWorkerInitial: Boolean,
                                         reservedInResourceScheduler: Boolean, physicalHost: String): AMContainer = {
    // The trailing physicalHost: String is only a type ascription on the argument, so the value
    // passes through unchanged with the rest.
    dagAppMaster.amContainerMap.createAddToAmContainerMap(container, containerGroupLocalResources, containerContext,
      taskCommunicator, taskScheduler, allocatedNonNativeResource, restartContainerWorkerInitial, reservedInResourceScheduler,
      physicalHost: String)
  }

  override def submitDag(dagProto: DAGAPI.DAGProto, dagUserName: String, additionalAmLocalResources: Map[String, LocalResource],
                         additionalAmCredentials: Option[Credentials]): String = {
    dagAppMaster.submitDag(dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
  }

  /**
   * shutdownDagAppMaster forwards to the master's shutdown(), while closeDagAppMaster further down
   * forwards to a separate closeDagAppMaster().
   */
  override def shutdownDagAppMaster(): Unit = dagAppMaster.shutdown()
  override def getSessionStatus: SessionStatus.Value = dagAppMaster.getSessionStatus

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = dagAppMaster.getNumContainerWorkers(taskMemoryInMb)

  override def stopContainerWorkers(): Unit = dagAppMaster.stopContainerWorkers()

  override def closeDagAppMaster(): Unit = dagAppMaster.closeDagAppMaster()

  override def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit =
    dagAppMaster.updateResourceLimit(maxMemoryGb, maxCpuCores)

  override def updateAutoScaling(autoScaleOutThresholdPercent: Int, autoScaleInThresholdPercent: Int,
                                 autoScaleInMinHosts: Int, autoScaleOutNumInitialContainers: Int): Unit =
    dagAppMaster.updateAutoScaling(autoScaleOutThresholdPercent, autoScaleInThresholdPercent, autoScaleInMinHosts,
      autoScaleOutNumInitialContainers)

  override def isInKubernetes: Boolean = dagAppMaster.isInKubernetes
}
