/*
 * Gives the application master's components one shared handle. Through it they reach the attempt
 * identity, directories, credentials, trackers, schedulers, communicators and heartbeat handlers.
 * They also use it to query and acknowledge DAGs, route events to their handlers and emit history
 * records. RunningAppContext implements it by forwarding each member to a DAGAppMaster, so
 * components depend on this interface rather than on the master. History records go through
 * by-name send methods, so the caller's expression is evaluated only if the implementation decides
 * to log it.
 */
package mr3

import mr3.api.client._
import mr3.api.common.MR3Exception
import mr3.api.security.ACLManager
import mr3.api.{DAGID, TaskAttemptID}
import mr3.common.Utils
import mr3.communicator.{TaskCommunicatorClient, TaskCommunicatorForAMContainer, TaskCommunicatorServer}
import mr3.container._
import mr3.dag._
import mr3.history._
import mr3.master._
import mr3.scheduler.{ContainerScheduler, ContainerSchedulerEvent, TaskScheduler}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationAttemptId, LocalResource}
import org.apache.hadoop.yarn.util.Clock

import scala.concurrent.ExecutionContextExecutorService

private[mr3] trait AppContext {

  def appAttemptId: ApplicationAttemptId

  def clock(): Clock

  def workingDir: String

  def localDirs: Array[String]

  def logDirs: Array[String]

  def jobUserName: String

  def nodeHost: String

  def executionContext: ExecutionContextExecutorService

  def amCredentials: Credentials

  def amKeytabPath: String

  def usingSingleArchiveInLibUris: Boolean

  def amNodeTracker: AMNodeTracker

  def amHostTracker: AMHostTracker

  def aclManager: ACLManager

  /**
   * The local and non-local communicator members are kept separate so callers name which side they
   * want. In RunningAppContext the local server and the local client are the very same object.
   */
  def localTaskCommunicatorServer: TaskCommunicatorServer
  def taskCommunicatorServer: TaskCommunicatorServer
  def localTaskCommunicatorClient: TaskCommunicatorClient

  def taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID]
  def containerHeartbeatHandler: HeartbeatHandler[ContainerID]

  def localResourceScheduler: LocalResourceScheduler
  def resourceScheduler: ResourceScheduler
  /**
   * Returns the scheduler together with the launcher of the same kind, so callers get both from a
   * single choice of type.
   */
  def getResourceSchedulerContainerLauncher(resourceSchedulerType: ResourceSchedulerType): (ResourceScheduler, ContainerLauncher)
  def containerScheduler: ContainerScheduler

  def prometheusEnabled: Boolean

  def appAcls: Map[ApplicationAccessType, String]

  def finalAppStatus: FinalAppStatus

  def getAllContainerGroups: Seq[ContainerGroup]

  def getRunningDag(dagId: DAGID): Option[DAG]
  def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader
  def getDefaultDag: Option[DAG]
  def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus]
  /**
   * Unlike getDagStatus, this may block the calling thread for up to timeoutMillis while waiting
   * for a status, which is why it declares InterruptedException.
   */
  @throws[InterruptedException]
  def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus]
  def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus]
  def acknowledgeDagFinished(dagId: DAGID): Boolean
  def acknowledgeDefaultDagFinished(): Unit
  def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary]
  def getDefaultFinishedDagSummary: Option[DAGSummary]
  def getAllDagIdStrs: List[String]
  def getAllRunningDagIdStrs: List[String]
  def getOpenContainerGroupCreatorDagIds: Seq[DAGID]
  def getProgress: Float

  /**
   * Each dispatch method hands an event to one target handler. In RunningAppContext every one
   * except dispatchToAmNodeTracker goes through the master's dispatcher.
   */
  def dispatchToDagAppMaster(event: DAGAppMasterEvent): Unit
  def dispatchToAmContainer(event: AMContainerEvent): Unit
  def dispatchToAmNodeTracker(event: AMNodeTrackerEvent): Unit      // send to AMNodeTracker directly, bypassing Dispatcher
  def dispatchToAmHostTracker(event: AMHostTrackerEvent): Unit
  def dispatchToContainerScheduler(event: ContainerSchedulerEvent): Unit

  /**
   * The parameter is by-name, so an implementation that skips logging never builds the event.
   * Callers can therefore pass a costly constructor expression without guarding it with their own
   * enabled check.
   */
  def sendAppHistoryEvent(event: => AppHistoryEvent): Unit
  def sendDagHistoryEvent(event: => DAGHistoryEvent): Unit
  def sendTaskHistoryEvent(event: => TaskHistoryEvent): Unit

  /**
   * Builds the AMContainer for a newly allocated container from its group's resources and
   * settings, registers it, and returns the new entry in one call. RunningAppContext forwards this
   * to the master's amContainerMap.
   */
  def createAddToAmContainerMap(container: Container, containerGroupLocalResources: Map[String, LocalResource],
                                containerContext: ContainerContext, taskCommunicator: TaskCommunicatorForAMContainer,
                                taskScheduler: TaskScheduler, allocatedNonNativeResource: Utils.MR3Resource,
                                restartContainerWorkerInitial: Boolean, reservedInResourceScheduler: Boolean,
                                physicalHost: String): AMContainer

  @throws[MR3Exception]
  def submitDag(dagProto: DAGAPI.DAGProto, dagUserName: String, additionalAmResources: Map[String, LocalResource],
                additionalAmCredentials: Option[Credentials]): String

  def shutdownDagAppMaster(): Unit

  @throws[MR3Exception]
  def getSessionStatus: SessionStatus.Value

  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def stopContainerWorkers(): Unit

  def closeDagAppMaster(): Unit

  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit

  def updateAutoScaling(autoScaleOutThresholdPercent: Int, autoScaleInThresholdPercent: Int,
                        autoScaleInMinHosts: Int, autoScaleOutNumInitialContainers: Int): Unit

  def isInKubernetes: Boolean
}
