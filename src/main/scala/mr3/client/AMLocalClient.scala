/*
 * Lets a DAG application master run in this process, with no AM container. AMLocalClient picks by
 * worker mode whether application IDs, submissions and reports come from a YARN ResourceManager or
 * are built locally. In YARN mode a submission registers an unmanaged AM, polls until its attempt
 * is LAUNCHED, and then fetches the AMRMToken as credentials. When the master or the workers run
 * on Kubernetes, start() creates a Kubernetes client, which the headless worker Service helpers
 * need, so start() must come first. LocalDAGAppMasterBuilder takes the submission context and
 * those credentials; init() prepares directories, resources and credentials, and build() must
 * follow it to construct the DAGAppMaster.
 */
package mr3.client

import java.io.IOException

import mr3.{BuildInfo, MR3Runtime}
import java.net.InetAddress
import java.util.UUID

import io.fabric8.kubernetes.api.model.ServiceBuilder
import io.fabric8.kubernetes.client.KubernetesClient
import mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import mr3.common.CommonUtils
import mr3.common.SyncHandling
import mr3.common.fs.{FSUtils, Localize}
import mr3.common.k8s.{K8sCommon, KubernetesClientFactory}
import mr3.master.{DAGAppMaster, DAGAppMasterEvent}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.client.api.YarnClientApplication
import org.apache.hadoop.yarn.security.client.{ClientToAMTokenIdentifier, ClientToAMTokenSecretManager}
import org.apache.hadoop.yarn.util.{MonotonicClock, Records}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.sys.process.stringSeqToProcess

/**
 * Logger shared by AMLocalClient and LocalDAGAppMasterBuilder; its name is "client." followed by
 * the companion's simple class name.
 */
private[client] object AMLocalClient {
  val LOG: Logger = Logger(LoggerFactory.getLogger({
    "client." + AMLocalClient.getClass.getSimpleName
  }))
}

private[client] abstract class AMLocalClient(mr3Conf: MR3Conf) extends FrameworkClient {

  import AMLocalClient._

  protected[this] val workerMode: String = mr3Conf.getAmWorkerMode
  /**
   * The match has no default case, so a worker mode other than these three constants fails
   * construction with a MatchError. Only YARN mode gets a YarnClient, and the yarnClient.get calls
   * below are reached only in that mode.
   */
  private[this] val yarnClient: Option[YarnClient] = workerMode match {
    case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES => None
    case MR3Constants.MR3_WORKER_MODE_YARN => Some(new YarnClient(mr3Conf))
  }
  // combined with the pid to form the cluster timestamp of local app IDs
  private[this] val timeStamp: Long = System.currentTimeMillis()

  /**
   * True when either the master or the workers run on Kubernetes; it gates creating, closing and
   * using k8sClient.
   */
  private[this] val isInKubernetes: Boolean =
    mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES ||
    mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES

  /**
   * Stays null until start() succeeds in Kubernetes mode, so checkK8sService and
   * createK8sWorkerHeadlessService need start() to have run.
   */
  protected var k8sClient: KubernetesClient = _

  // sequence number of locally created app IDs
  private[this] var appAttemptNumber: Int = 0

  /**
   * Starts the YarnClient if there is one, then creates the Kubernetes client; an IOException from
   * the factory is rethrown as MR3Exception.
   */
  override def start(): Unit = {
    yarnClient.foreach(_.start())
    if (isInKubernetes) {
      try {
        k8sClient = KubernetesClientFactory.createKubernetesClient(mr3Conf)
        LOG.info("Created KubernetesClient")
      } catch {
        case ex: IOException => throw new MR3Exception("Failed to create KubernetesClient", ex)
      }
    }
  }

  override def close(): Unit = {
    yarnClient.foreach(_.close())
    if (isInKubernetes) {
      // NOTE: must check if k8sClient is not null because close() can be called before start()
      if (k8sClient != null) {
        try {
          k8sClient.close()
          LOG.info("Closed KubernetesClient")
        } catch {
          case ex: Exception => throw new MR3Exception("Failed to close KubernetesClient", ex)
        }
      }
    }
  }

  /**
   * In local and Kubernetes worker modes the ID is made in this process with no ResourceManager;
   * in YARN mode the ResourceManager assigns it.
   */
  override def createApplication(): ApplicationId = {
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES => createLocalYarnClientApplication()
      case MR3Constants.MR3_WORKER_MODE_YARN => yarnClient.get.createApplication()
    }
  }

  @throws[MR3Exception]
  protected def killYarnApplication(appId: ApplicationId): Unit = {
    // Does nothing outside YARN mode, because yarnClient is None there.
    yarnClient.foreach(_.killApplication(appId))
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  protected def submitBaseApplication(appSubmitContext: ApplicationSubmissionContext): (ApplicationId, Option[Credentials]) = {
    // In local and Kubernetes modes nothing is submitted: the ID already in the context is
    // returned with no credentials. In YARN mode the order matters, because the AMRMToken is
    // fetched only after the attempt reaches LAUNCHED.
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        (appSubmitContext.getApplicationId, None)
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        val appId: ApplicationId = submitUnmanagedApplication(appSubmitContext)
        waitUntilApplicationAttemptLaunched(appId)
        val amRmCredentials: Credentials = getAmRmCredentials(appId)
        (appId, Some(amRmCredentials))
    }
  }

  @throws[MR3Exception]
  protected def getBaseApplicationReport(appId: ApplicationId): ApplicationReport = {
    val baseReport: ApplicationReport =
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        // no ResourceManager is involved, so build a minimal report
        val localReport: ApplicationReport = Records.newRecord(classOf[ApplicationReport])
        localReport.setApplicationId(appId)
        localReport
      case MR3Constants.MR3_WORKER_MODE_YARN => yarnClient.get.getApplicationReport(appId)
    }

    // The diagnostics become the string form of an empty List, "List()". The other fields are
    // overwritten with placeholders, so even a ResourceManager report loses its tracking URLs,
    // finish time, usage report and AMRMToken.
    val diagnostics: List[String] = List.empty
    baseReport.setDiagnostics(diagnostics.toString())
    baseReport.setTrackingUrl("N/A")
    baseReport.setFinishTime(0)
    baseReport.setApplicationResourceUsageReport(null)
    baseReport.setOriginalTrackingUrl("N/A")
    baseReport.setAMRMToken(null)

    baseReport
  }

  @throws[java.io.IOException]
  @throws[org.apache.hadoop.security.token.SecretManager.InvalidToken]
  protected def createClientToAmToken(appId: ApplicationId, clientToAmTokenKey: String): Token = {
    // Attempt number 0 is the same attempt that LocalDAGAppMasterBuilder creates, so the token
    // names the attempt the local master runs as. The key is clientToAmTokenKey's bytes in the
    // platform default charset, and the service is left empty.
    val appAttemptId: ApplicationAttemptId = ApplicationAttemptId.newInstance(appId, 0)
    val client: String = UserGroupInformation.getCurrentUser.getUserName
    val identifier: ClientToAMTokenIdentifier = new ClientToAMTokenIdentifier(appAttemptId, client)
    val secretManager: ClientToAMTokenSecretManager = new ClientToAMTokenSecretManager(appAttemptId, clientToAmTokenKey.getBytes)
    val password: Array[Byte] = secretManager.retrievePassword(identifier)
    val kind: String = ClientToAMTokenIdentifier.KIND_NAME.toString
    val service: String = ""
    Token.newInstance(identifier.getBytes, kind, password, service)
  }

  private def createLocalYarnClientApplication(): ApplicationId = {
    // Each call bumps the counter, so IDs from one client differ by sequence number: the first
    // call yields id 1, the next id 2. The cluster timestamp is recomputed on every call.
    appAttemptNumber += 1
    val appId: ApplicationId = ApplicationId.newInstance(getPidTimeStamp, appAttemptNumber)
    val newAppResponse: GetNewApplicationResponse = Records.newRecord(classOf[GetNewApplicationResponse])
    newAppResponse.setApplicationId(appId)
    val appSubmitContext: ApplicationSubmissionContext = Records.newRecord(classOf[ApplicationSubmissionContext])
    appSubmitContext.setApplicationId(appId)
    // The YarnClientApplication only wraps the two records, so the ID returned is the one set just
    // above.
    val app: YarnClientApplication = new YarnClientApplication(newAppResponse, appSubmitContext)
    app.getNewApplicationResponse.getApplicationId
  }

  /**
   * The cluster timestamp is the leading digits of a process id followed by timeStamp.
   * Long.MaxValue has 19 digits, so maxLength is 18 and the result stays below Long.MaxValue.
   * Example: with a 13-digit timeStamp, prefixLength is 5, and pid "12345678" is cut to "12345",
   * which gives an 18-digit number.
   */
  private def getPidTimeStamp: Long = {
    val pid: String =
      // On Linux the spawned shell prints its parent's pid, which is this JVM's pid.
      if (Shell.LINUX)
        (Seq("sh", "-c", "echo $PPID") !!).trim
      else
        Math.abs(UUID.randomUUID.getLeastSignificantBits).toString // some random number

    val maxLength: Int = Long.MaxValue.toString.length - 1
    /* number of digits left for the pid prefix */
    val prefixLength: Int = maxLength - timeStamp.toString.length
    val prefix: String = pid.substring(0, Math.min(prefixLength, pid.length))
    val pidTimeStamp: String = prefix + timeStamp

    assert(pidTimeStamp.length <= maxLength, pidTimeStamp)

    pidTimeStamp.toLong
  }

  @throws[MR3Exception]
  private def submitUnmanagedApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    // Marking the AM unmanaged means the ResourceManager launches no AM container for it; the
    // attempt is served from this process.
    appSubmitContext.setUnmanagedAM(true)
    yarnClient.get.submitApplication(appSubmitContext)
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitUntilApplicationAttemptLaunched(appId: ApplicationId): Unit = {
    assert(yarnClient.nonEmpty)

    // The terminal states are included so that the wait ends instead of polling forever; only
    // ACCEPTED goes on to the attempt wait, and any other state raises MR3Exception.
    val expectedYarnApplicationStates: Seq[YarnApplicationState] = Seq(
      YarnApplicationState.ACCEPTED,
      YarnApplicationState.FINISHED,
      YarnApplicationState.FAILED,
      YarnApplicationState.KILLED)

    waitForYarnApplicationState(appId, expectedYarnApplicationStates) match {
      case YarnApplicationState.ACCEPTED =>
        val appAttemptId: ApplicationAttemptId = yarnClient.get.getApplicationReport(appId).getCurrentApplicationAttemptId
        waitUntilLaunchedAfterAccepted(appAttemptId)
      case currentState =>
        throw new MR3Exception(s"Current state = ${currentState}, expected states: ${expectedYarnApplicationStates}")
    }
  }

  /* wait until state is contained in expectedStates */
  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitForYarnApplicationState(appId: ApplicationId,
                                          expectedStates: Seq[YarnApplicationState]): YarnApplicationState = {
    assert(yarnClient.nonEmpty)

    def getState: YarnApplicationState =
      yarnClient.get.getApplicationReport(appId).getYarnApplicationState

    var state: YarnApplicationState = getState
    // Polls every 100 ms with no timeout, logging each state that does not match.
    while (!expectedStates.contains(state)) {
      LOG.info(s"YarnApplicationState of ${appId} is ${state}")
      val waitTime = 100 millis

      Thread.sleep(waitTime.toMillis)
      state = getState
    }
    LOG.info(s"YarnApplicationState of ${appId} is ${state}")
    state
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitUntilLaunchedAfterAccepted(appAttemptId: ApplicationAttemptId): Unit = {
    assert(yarnClient.nonEmpty)

    def getState: YarnApplicationAttemptState =
      yarnClient.get.getApplicationAttemptReport(appAttemptId).getYarnApplicationAttemptState

    var state: YarnApplicationAttemptState = getState
    // There is no timeout. A terminal attempt state ends the wait with MR3Exception; any other
    // state than LAUNCHED keeps the loop polling.
    while (state != YarnApplicationAttemptState.LAUNCHED) {
      if (state == YarnApplicationAttemptState.FAILED ||
          state == YarnApplicationAttemptState.FINISHED ||
          state == YarnApplicationAttemptState.KILLED) {
        throw new MR3Exception(s"YarnApplicationAttemptState of ${appAttemptId} is ${state}, expected state: ${YarnApplicationAttemptState.LAUNCHED}")
      }
      LOG.info(s"YarnApplicationAttemptState of ${appAttemptId} is ${state}")
      val waitTime = 100 millis

      Thread.sleep(waitTime.toMillis)
      state = getState
    }
    LOG.info(s"YarnApplicationAttemptState of ${appAttemptId} is ${state}")
  }

  @throws[MR3Exception]
  private def getAmRmCredentials(appId: ApplicationId): Credentials = {
    val amRmToken: org.apache.hadoop.security.token.Token[org.apache.hadoop.yarn.security.AMRMTokenIdentifier] =
      yarnClient.get.getAMRMToken(appId)
    // A null token means the ResourceManager handed out no AMRMToken; this is treated as an error
    // rather than returning empty credentials.
    if (amRmToken == null) {
      val msg = "Failed to get AMRMToken when using a secure cluster"
      LOG.error(msg)
      throw new MR3Exception(msg)
    } else {
      val amRmCredentials: Credentials = new Credentials
      // The token is stored under its own service as the alias.
      amRmCredentials.addToken(amRmToken.getService, amRmToken)
      amRmCredentials
    }
  }

  @throws[MR3Exception]
  protected def tryCreateK8sWorkerHeadlessServiceIfInKubernetes(): Unit = {
    if (isInKubernetes) {
      try {
        tryCreateK8sWorkerHeadlessService()
      } catch {
        // The interrupt flag is restored before wrapping, so callers further up still see that the
        // thread was interrupted.
        case ie: InterruptedException =>
          Thread.currentThread.interrupt()
          throw new MR3Exception("tryCreateK8sWorkerHeadlessService() interrupted", ie)
      }
    }
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def tryCreateK8sWorkerHeadlessService(): Unit = {
    val serviceName: String = K8sCommon.workerServiceName
    val name = "ContainerWorker headless Service"
    tryCreateK8sService(serviceName, name, () => createK8sWorkerHeadlessService(serviceName))
  }

  private def createK8sWorkerHeadlessService(serviceName: String): Unit = {
    // Cluster IP "None" makes the Service headless. The selector matches pods whose worker service
    // label equals serviceName, and no ports are declared.
    val service = new ServiceBuilder()
      .withNewMetadata()
      .withName(serviceName)
      .endMetadata()
      .withNewSpec()
      .withClusterIP("None")
      .withSelector(Map(MR3Constants.KUBERNETES_WORKER_SERVICE_LABEL -> serviceName).asJava)
      .endSpec()
      .build()
    k8sClient.services().create(service)
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  protected def tryCreateK8sService(serviceName: String, name: String, creator: () => Unit): Unit = {
    var serviceExists: Boolean = checkK8sService(serviceName)
    if (serviceExists) {
      LOG.info(s"${name} exists")
    } else {
      try {
        LOG.info(s"Trying to create ${name}: $serviceName")
        creator()
      } catch {
        // Any failure inside creator() is wrapped in MR3Exception, so the polling loop is skipped
        // when creation throws.
        case ex: Exception => throw new MR3Exception(s"Error in creating ${name}: $serviceName", ex)
      }
      /* wait until Service is actually created */
      while (!serviceExists) {
        Thread.sleep(1.second.toMillis)
        serviceExists = checkK8sService(serviceName)
      }
    }
  }

  @throws[MR3Exception]
  private def checkK8sService(serviceName: String): Boolean = {
    LOG.info(s"Checking all Services for ${serviceName}")
    try {
      val services = k8sClient.services().list().getItems.asScala
      services.foreach {
        service => LOG.info(s"Service with name ${service.getMetadata.getName}")
      }
      services.exists(_.getMetadata.getName == serviceName)
    } catch {
      case ex: Exception => throw new MR3Exception(s"Failed to check service: $serviceName", ex)
    }
  }
}

/**
 * Holds the values needed to construct a local DAGAppMaster. amRmCredentials is present only when
 * the AM was registered with YARN.
 */
private[client] class LocalDAGAppMasterBuilder(val appSubmitContext: ApplicationSubmissionContext,
                                               amRmCredentials: Option[Credentials],
                                               mr3Conf: MR3Conf) {

  /**
   * Each of these fields stays null or zero until init() assigns it; build() reads them.
   */
  var conf: Configuration = _
  var nodeHost: String = _
  var appId: ApplicationId = _
  var appAttemptId: ApplicationAttemptId = _
  var containerId: ContainerId = _
  var clock: MonotonicClock = _
  var appSubmitTime: Long = _
  var sessionMode: Boolean = _
  var workingDir: String = _
  var localDir: String = _
  var logDir: String = _
  var localResources: Map[String, LocalResource] = _
  var jobUserName: String = _
  var amCredentials: Credentials = _

  @throws[MR3Exception]
  def init(): Unit = {
    import AMLocalClient.LOG

    try {
      conf = mr3Conf.toHadoopConf

      nodeHost = InetAddress.getLocalHost.getHostName
      appId = appSubmitContext.getApplicationId
      // Attempt 0 and container 0 describe the single local attempt; createClientToAmToken uses
      // the same attempt number.
      appAttemptId = ApplicationAttemptId.newInstance(appId, 0)
      containerId = ContainerId.newContainerId(appAttemptId, 0)
      clock = new MonotonicClock()
      appSubmitTime = clock.getTime
      sessionMode = mr3Conf.getAmSessionMode
      val baseAmLocalWorkingDir: String = mr3Conf.getAmLocalWorkingDir
      // The working and log directories are per-application subdirectories named by the appId
      // string, and localDir is nested inside the working directory.
      val amLocalWorkingDir: Path = new Path(baseAmLocalWorkingDir, appId.toString)
      workingDir = FSUtils.createLocalFsDir(conf, amLocalWorkingDir).toString
      LOG.info(s"Created working directory: ${workingDir}")
      val localDirPath = new Path(workingDir, MR3Constants.MR3_LOCAL_SUB_DIR)
      localDir = FSUtils.createLocalFsDir(conf, localDirPath).toString
      LOG.info(s"Created local directory: ${localDir}")
      val baseAmLocalLogDir: String = mr3Conf.getAmLocalLogDir
      val amLocalLogDir: Path = new Path(baseAmLocalLogDir, appId.toString)
      logDir = FSUtils.createLocalFsDir(conf, amLocalLogDir).toString
      LOG.info(s"Created log directory: ${logDir}")

      /* put the local resources of the AM container spec into workingDir */
      localResources = appSubmitContext.getAMContainerSpec.getLocalResources.asScala.toMap
      Localize.localizeLocalResources(
        conf,
        UserGroupInformation.getCurrentUser,
        workingDir,
        localResources,
        overwrite = true)

      jobUserName = UserGroupInformation.getCurrentUser.getShortUserName

      val tokens = appSubmitContext.getAMContainerSpec.getTokens
      // Tokens serialized in the container spec become the base credentials; without them an empty
      // Credentials is used, and the YARN credentials are merged in next.
      amCredentials = if (tokens != null) CommonUtils.convertBytesToCredentials(tokens.array) else new Credentials
      // add the AMRMToken obtained from YARN, if any
      amRmCredentials.foreach { creds => amCredentials.addAll(creds) }
    } catch {
      // Any failure is logged and rethrown as MR3Exception; fields assigned before the failure
      // keep their values.
      case ex: Exception =>
        LOG.error("Error in init()", ex)
        throw new MR3Exception("Failed to init()", ex)
    }
  }

  /**
   * Must follow init(): localDir and the other fields are null before it. The runtime
   * environment's local directories are set before the DAGAppMaster is constructed, and the master
   * is built with SyncHandling mixed in.
   */
  @throws[IOException]
  def build(): DAGAppMaster = {
    // initialize Env after finishing other initialization steps
    MR3Runtime.env.initializeLocalDirs(mr3Conf, Array(localDir))

    new DAGAppMaster(
      nodeHost,
      0,
      appAttemptId,
      clock,
      appSubmitTime,
      sessionMode,
      workingDir,
      Array(localDir),
      Array(logDir),
      BuildInfo.version,
      jobUserName,
      amCredentials,
      None,
      false,
      mr3Conf) with SyncHandling[DAGAppMasterEvent]
  }
}
