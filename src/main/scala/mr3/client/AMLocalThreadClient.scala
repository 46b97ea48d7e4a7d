/*
 * Runs each application master as an in-process DAGAppMaster inside the client's JVM rather than
 * as a separate container. submitApplication registers a base application, builds and starts the
 * master, and stores it in a concurrent map keyed by application id with a null report. Until
 * destroyLocalApplication replaces that entry with (null, final report), reports are built from
 * the live master; afterwards the stored report is returned unchanged. killApplication and
 * getAmCountDownLatch act on the live master and do nothing or return None once it is gone. Every
 * lookup of an id that was never submitted throws MR3Exception.
 */
package mr3.client

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}

import mr3.api.common.{MR3Conf, MR3Exception}
import mr3.master.{DAGAppMaster, DAGAppMasterState, DAGClientServerDirect}
import org.apache.hadoop.yarn.api.records._

private[client] 
class AMLocalThreadClient(mr3Conf: MR3Conf) extends AMLocalClient(mr3Conf) {

  AMLocalClient.LOG.info("Created AMLocalThreadClient")

  /**
   * Each value is (live master, null) while the application runs, and (null, final report) after
   * destroyLocalApplication.
   */
  private[this] val allDagAppMasters = new ConcurrentHashMap[ApplicationId, (DAGAppMaster,ApplicationReport)]()

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    val appId = try {
      val (appId, amRmCredentials) = submitBaseApplication(appSubmitContext)
      val amBuilder = new LocalDAGAppMasterBuilder(appSubmitContext, amRmCredentials, mr3Conf)
      // The builder is initialized before build(), and the built master is started before it is
      // recorded, so a failure here leaves no map entry.
      amBuilder.init()

      val newDagAppMaster: DAGAppMaster = amBuilder.build()
      DAGAppMaster.initializeAndStartAppMaster(newDagAppMaster)
      allDagAppMasters.put(appId, (newDagAppMaster, null))

      appId
    } catch {
      case ex: Exception =>
        AMLocalClient.LOG.error(s"Error in submitApplication()", ex)
        throw new MR3Exception(s"Failed in submitApplication()", ex)
    }
    // This runs outside the try, so its failures reach the caller unwrapped, after the master is
    // already started and recorded.
    tryCreateK8sWorkerHeadlessServiceIfInKubernetes()

    appId
  }

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null)
      throw new MR3Exception(s"getApplicationReport(): unknown $appId")

    // A stored report means the master was destroyed, so it is returned as is; otherwise a fresh
    // report is assembled from the running master.
    Option(dagAppMasterStatus._2).getOrElse {
      val dagAppMaster: DAGAppMaster = dagAppMasterStatus._1
      try {
        val report: ApplicationReport = getBaseApplicationReport(appId)
        report.setCurrentApplicationAttemptId(dagAppMaster.appAttemptId)
        report.setStartTime(dagAppMaster.startTime)
        report.setProgress(dagAppMaster.getProgress)

        // Host and RPC port come from the master's client server bind address, not from a
        // container.
        val bindAddress = dagAppMaster.dagClientServer.bindAddress

        report.setHost(bindAddress.getHostName)
        report.setRpcPort(bindAddress.getPort)

        val (dagAppMasterState, isAppMasterServiceTerminated) = dagAppMaster.getAmState
        val yarnApplicationState: YarnApplicationState = getYarnApplicationState(dagAppMasterState, isAppMasterServiceTerminated)
        val finalApplicationStatus: FinalApplicationStatus =
          DAGAppMasterState.toFinalApplicationStatus(dagAppMasterState, isAppMasterServiceTerminated)

        report.setYarnApplicationState(yarnApplicationState)
        report.setFinalApplicationStatus(finalApplicationStatus)

        // With no DAG run yet, both user and application name are reported as "unknown".
        val (dagUserName, dagName) = dagAppMaster.lastRunningDag.getOrElse(("unknown", "unknown"))
        report.setUser(dagUserName)
        report.setName(dagName)

        report
      } catch {
        case ex: Exception =>
          AMLocalClient.LOG.error(s"Error in getApplicationReport()", ex)
          throw new MR3Exception(s"Failed in getApplicationReport()", ex)
      }
    }
  }

  override def killApplication(appId: ApplicationId): Unit = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null)
      throw new MR3Exception(s"killApplication(): unknown $appId")

    // After destroyLocalApplication the master slot is null, so nothing is shut down or killed;
    // otherwise the base application is killed even when shutdown() throws.
    Option(dagAppMasterStatus._1).foreach{ dagAppMaster =>
      try {
        dagAppMaster.shutdown()
      } finally {
        killYarnApplication(appId)
      }
    }
  }

  override def getAmCountDownLatch(appId: ApplicationId): Option[CountDownLatch] = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null)
      throw new MR3Exception(s"getAmCounterDownLatch(): unknown $appId")

    Option(dagAppMasterStatus._1).flatMap( _.getCountDownLatch )
  }

  /** object construction for AM-local DAGClient
    * DAGClient = RemoteDAGClient + DAGClientHandler */
  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    allDagAppMasters.get(appId)._1.dagClientServer.asInstanceOf[DAGClientServerDirect]
  }

  override def destroyLocalApplication(appId: ApplicationId): Unit = {
    // The live state is snapshotted before the master reference is dropped, so later reports stay
    // fixed at this final state.
    val finalApplicationReport = getApplicationReport(appId)
    AMLocalClient.LOG.info(s"Removing Application $appId $finalApplicationReport")
    allDagAppMasters.put(appId, (null, finalApplicationReport))
  }

  override def registerApplication(appId: ApplicationId): Unit = {
    // require(false) always throws IllegalArgumentException, so a local-thread application can
    // never be registered by another client.
    require (false, s"Application $appId in AMLocalThread mode cannot be shared")  // AMLocalClient object cannot be shared by multiple DAGClients
  }

  /**
   * Finished master states map to a terminal state only once the service has terminated; for
   * example Succeeded with the service still up reports RUNNING, and Error maps to KILLED.
   */
  private def getYarnApplicationState(dagAppMasterState: DAGAppMasterState.Value, isServiceTerminated: Boolean): YarnApplicationState = {
    dagAppMasterState match {
      case DAGAppMasterState.New => YarnApplicationState.NEW
      case DAGAppMasterState.Inited | DAGAppMasterState.Running => YarnApplicationState.RUNNING
      case DAGAppMasterState.Succeeded =>
        if (isServiceTerminated) YarnApplicationState.FINISHED else YarnApplicationState.RUNNING
      case DAGAppMasterState.Failed =>
        if (isServiceTerminated) YarnApplicationState.FAILED else YarnApplicationState.RUNNING
      case DAGAppMasterState.Killed =>
        if (isServiceTerminated) YarnApplicationState.KILLED else YarnApplicationState.RUNNING
      case DAGAppMasterState.Error =>
        if (isServiceTerminated) YarnApplicationState.KILLED else YarnApplicationState.RUNNING
    }
  }

  override def canStopProxy: Boolean = false
}
