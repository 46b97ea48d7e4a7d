/*
 * Command-line tool that sends control requests to a running master on Kubernetes. main picks a
 * handler by the first argument, and each handler parses the remaining arguments and obtains a
 * remote DAG client from createDAGClientRPC. It then sends one request through that client.
 * createDAGClientRPC pairs a DAGClientRPC with MinimalAMK8sClient, which can only build an
 * application report carrying the master's host, port and token, and throws on its other
 * operations. When a handler returns without throwing, the process exits with status 0.
 */
package mr3.client.control

import mr3.api.common._
import mr3.client.{AMK8sClient, DAGClientRPC, RemoteDAGClientHandler}
import mr3.common.EnvironmentUtils
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, ApplicationSubmissionContext, YarnApplicationState}

object MasterControlK8s extends MasterControl {
  /**
   * These names start with an uppercase letter, so main matches them as constant patterns rather
   * than binding new variables; renaming one to lowercase would turn its case into a catch-all.
   */
  val CMD_UPDATE_RESOURCE_LIMIT = "updateResourceLimit"
  val CMD_UPDATE_AUTO_SCALING = "updateAutoScaling"

  @throws[MR3Exception]
  def main(args: Array[String]): Unit = {
    if (args.length == 0) {
      printUsage()
    } else {
      val cmd = args.head
      val opts = args.tail
      cmd match {
        case CMD_GET_DAGS =>
          getDags(opts)
        case CMD_GET_RUNNING_DAGS =>
          getRunningDags(opts)
        case CMD_KILL_DAG =>
          killDag(opts)
        case CMD_ACKNOWLEDGE_DAG_FINISHED =>
          acknowledgeDagFinished(opts)
        case CMD_STOP_CONTAINERWORKERS =>
          stopContainerWorkers(opts)
        case CMD_CLOSE_DAGAPPMASTER =>
          closeDagAppMaster(opts)
        // Kubernetes-specific
        case CMD_UPDATE_RESOURCE_LIMIT =>
          updateResourceLimit(opts)
        case CMD_UPDATE_AUTO_SCALING =>
          updateAutoScaling(opts)
        // An unknown command prints the usage, and the process still exits with status 0.
        case _ =>
          printUsage()
      }
    }
    System.exit(0)    // force shutdown of user threads
  }

  override def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler = {
    val appId = Utils.getAppId(appIdStr)
    val mr3Conf = new MR3ConfBuilder(true).build
    val frameworkClient = new MinimalAMK8sClient(mr3Conf)
    val dagClientRpc = new DAGClientRPC(appId, mr3Conf, frameworkClient)
    // The proxy is set up here, before returning, so callers can send a request at once.
    dagClientRpc.setupProxy()
    dagClientRpc
  }

  override def printUsage(): Unit = {
    println(
      """
        |Usage:
        |  getDags <AppID>                          : Get all running/finished DAGs
        |  getRunningDags <AppID>                   : Get all running DAGs
        |  killDag <AppId> <DAGID>                  : Send a request to kill a DAG
        |  ackDagFinished <AppID> <DAGID>           : Acknowledge the completion of a DAG
        |  stopContainerWorkers <AppID>             : Gracefully stop all running ContainerWorkers
        |  closeDagAppMaster <AppID>                : Gracefully stop DAGAppMaster
        |  updateResourceLimit <AppID> <Max memory in GB> <Max CPU cores>   : Update the resource limit
        |  updateAutoScaling <AppID> <autoScaleOutThresholdPercent> <autoScaleInThresholdPercent> <autoScaleInMinHosts> <autoScaleOutNumInitialContainers>  : Update autoscaling parameters
        |              |            """.stripMargin)
  }

  @throws[MR3Exception]
  def updateResourceLimit(opts: Array[String]): Unit = {
    // The message argument of require is evaluated only when the check fails, so the usage is
    // printed just before the IllegalArgumentException. A non-numeric value makes toInt throw
    // NumberFormatException.
    require(opts.length == 3, printUsage())

    val appId = opts(0)
    val maxMemoryGb = opts(1).toInt
    val maxCpuCores = opts(2).toInt

    // Zero passes this check, and a negative value only prints a message; nothing is sent and no
    // exception is thrown. For example, the arguments app 16 -1 print "Resource limit invalid: 16
    // -1".
    if (maxMemoryGb < 0 || maxCpuCores < 0) {
      println(s"Resource limit invalid: ${maxMemoryGb} ${maxCpuCores}")
    } else {
      val dagClientRPC = createDAGClientRPC(appId)
      dagClientRPC.updateResourceLimit(maxMemoryGb, maxCpuCores)
      println(s"Sent a request to update the resource limit for $appId: ${maxMemoryGb} ${maxCpuCores}")
    }
  }

  @throws[MR3Exception]
  def updateAutoScaling(opts: Array[String]): Unit = {
    require(opts.length == 5, printUsage())

    val appId = opts(0)
    val autoScaleOutThresholdPercent = opts(1).toInt
    val autoScaleInThresholdPercent = opts(2).toInt
    val autoScaleInMinHosts = opts(3).toInt
    val autoScaleOutNumInitialContainers = opts(4).toInt

    // The accepted ranges are out in 1..100 and in in 0..99, with out strictly greater than in.
    // For example, 80 and 20 pass, while 50 and 50 pass the first two checks and fail the third.
    require(0 < autoScaleOutThresholdPercent && autoScaleOutThresholdPercent <= 100, s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} out of range: ${autoScaleOutThresholdPercent}")
    require(0 <= autoScaleInThresholdPercent && autoScaleInThresholdPercent < 100, s"${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT} out of range: ${autoScaleInThresholdPercent}")
    require(autoScaleOutThresholdPercent > autoScaleInThresholdPercent, s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} should be greater than ${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT}: ${autoScaleOutThresholdPercent} <= ${autoScaleInThresholdPercent}")
    require(autoScaleInMinHosts >= 0, s"${MR3Conf.MR3_AUTO_SCALE_IN_MIN_HOSTS} should be >= 0: ${autoScaleInMinHosts}")
    require(autoScaleOutNumInitialContainers >= 0, s"${MR3Conf.MR3_AUTO_SCALE_OUT_NUM_INITIAL_CONTAINERS} should be >= 0: ${autoScaleOutNumInitialContainers}")

    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.updateAutoScaling(autoScaleOutThresholdPercent, autoScaleInThresholdPercent, autoScaleInMinHosts, autoScaleOutNumInitialContainers)
    println(s"Sent a request to update autoscaling parameters for $appId: ${autoScaleOutThresholdPercent} ${autoScaleInThresholdPercent} ${autoScaleInMinHosts} ${autoScaleOutNumInitialContainers}")
  }
}

/**
 * Client used only to locate the master and authenticate to it; every operation except
 * getApplicationReport throws.
 */
class MinimalAMK8sClient(mr3Conf: MR3Conf) extends AMK8sClient(mr3Conf) {

  override def start(): Unit = {
    throw new MR3Exception("Unimplemented")
  }

  override def close(): Unit = {
    throw new MR3Exception("Unimplemented")
  }

  override def createApplication(): ApplicationId = {
    throw new MR3Exception("Unimplemented")
  }

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    throw new MR3Exception("Unimplemented")
  }

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    // In local and Kubernetes worker modes the report gets the client-to-AM token, host and RPC
    // port. In YARN mode these fields are left as the base report has them.
    val report = getBaseApplicationReport(appId)
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        report.setClientToAMToken(createClientToAmToken(appId, clientToAmTokenKey))
        val (amHost, amPort) = getAmHostPort(appId)
        report.setHost(amHost)
        report.setRpcPort(amPort)
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        ;
    }
    // The state is set to RUNNING without querying the master.
    report.setYarnApplicationState(YarnApplicationState.RUNNING)
    report
  }

  override def killApplication(appId: ApplicationId): Unit = {
    throw new MR3Exception("Cannot kill from command-line")
  }

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    throw new MR3Exception("Unimplemented")
  }

  override def destroyLocalApplication(appId: ApplicationId): Unit = {
    throw new MR3Exception("Unimplemented")
  }

  /**
   * The key is read when the object is constructed, so a missing environment variable makes
   * construction throw and the command fails before any request is sent.
   */
  private[this] val clientToAmTokenKey: String = {
    val env = MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME
    val keyFromEnv = EnvironmentUtils.getEnvString(env)
    if (keyFromEnv.isEmpty)
      throw new MR3Exception(s"$env not found")
    else
      keyFromEnv.get
  }
}
