/*
 * Runs MR3 in session mode, either launching a new DAGAppMaster application or attaching to an
 * existing one, then forwarding DAG submissions and status queries to it through a
 * RemoteDAGClientHandler. Exactly one of start() or connect() must run first, and each sets appId
 * and dagClientHandler under the object lock. Every later call takes a snapshot of that pair
 * through getCurrentDagClientHandlerAppId, which rejects calls before a successful start and after
 * close(). submitDag waits until the AM answers a status probe, then submits the DAG and wraps the
 * returned DAG id in a DAGClientImpl.
 */
package mr3.client

import java.io.IOException

import mr3.DAGAPI.DAGProto
import mr3.api.client._
import mr3.api.common.{MR3Conf, MR3Exception, MR3UncheckedException}
import mr3.client.fs.ClientLocalResourceUtils
import mr3.common.security.TokenCache
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource, LocalResourceType}

import scala.util.Try

private[mr3] class MR3SessionClientImpl(
  name: String,
  mr3Conf: MR3Conf,
  initAmCredentials: Option[Credentials],
  initAmLocalResources: Map[String, LocalResource],
  additionalSessionCredentials: Option[Credentials],
  additionalSessionLocalResources: Map[String, LocalResource]
) extends MR3ClientBase(mr3Conf) with MR3SessionClient {

  // The constructor throws IllegalArgumentException unless the configuration enables AM session
  // mode.
  require(mr3Conf.getAmSessionMode, s"MR3SessionClient must start in session mode: ${MR3Conf.MR3_AM_SESSION_MODE}")

  /**
   * Both appId and dagClientHandler stay null until start() or connect() succeeds, and a null
   * handler is how close() and shutdown detect a failed start.
   */
  private[this] var appId: ApplicationId = null
  private[this] var dagClientHandler: RemoteDAGClientHandler = null
  private[this] var closed: Boolean = false

  override def start(): Unit = synchronized {
    require(dagClientHandler == null, "MR3SessionClient can be started only once")
    MR3Client.LOG.info(s"Starting MR3SessionClient ${name}")
    super.start()
    startApplication()
    // This holds because startApplication throws rather than returning with the handler unset.
    assert(dagClientHandler != null)
  }

  override def close(): Unit = synchronized {
    require(closed == false, "MR3SessionClient can be closed only once")
    // In this branch closed stays false, so a later close() still passes the require.
    if (dagClientHandler == null) {  // can happen if startApplication() fails
      MR3Client.LOG.warn("close(): startApplication() failed to create Application, so no Application to close")
      super.close()
    } else {
      // If the handler's close throws, closed stays false and super.close() is skipped.
      dagClientHandler.close()
      closed = true
      super.close()
      MR3Client.LOG.info(s"Closed MR3SessionClient ${name}")
    }
  }

  override def submitDag(
    amLocalResources: Map[String, LocalResource],
    amCredentials: Option[Credentials],
    dagProto: DAGProto): DAGClient = {
    // The pair is read under the lock, and the rest of submission then runs without holding it.
    val (currentDagClientHandler, currentAppId) = getCurrentDagClientHandlerAppId
    val dagUserName = try {
      UserGroupInformation.getCurrentUser().getShortUserName()
    } catch {
      case ex: IOException => throw new MR3Exception(s"Failed to getCurrentUser()", ex)
    }

    // Only FILE resources are accepted, so for example an ARCHIVE entry throws before anything
    // reaches the AM.
    amLocalResources.foreach { case (resourceName, lr) =>
      if (lr.getType() != LocalResourceType.FILE)
        throw new MR3UncheckedException(s"LocalResourceType ${lr.getType()} in $resourceName is not supported")
    }

    MR3Client.LOG.info(s"Submitting DAG ${dagProto.getName()} to Application ${currentAppId} as ${dagUserName}")
    // The DAGAppMaster of a new session may not be running yet (ACCEPTED on YARN): wait until it
    // answers, for at most mr3.session.client.timeout.secs.
    val deadline = System.currentTimeMillis + mr3Conf.getSessionClientTimeout * 1000L
    // Each failed status probe sleeps one poll interval in milliseconds, so a timeout of 120 with
    // a poll of 1000 allows about 120 probes. After the deadline the loop simply ends, and the
    // submitDag call below surfaces any remaining failure.
    while (Try { currentDagClientHandler.getSessionStatus() }.isFailure && System.currentTimeMillis < deadline) {
      Thread.sleep(mr3Conf.getDagStatusPollInterval)
    }

    val dagIdStr = currentDagClientHandler.submitDag(dagProto, dagUserName, amLocalResources, amCredentials)
    MR3Client.LOG.info(s"Created DAG with ${dagIdStr}")

    DAGClientImpl(currentAppId, mr3Conf, frameworkClient, currentDagClientHandler, Some(dagIdStr), false, acknowledgeExecutionContext)
  }

  /**
   * Attaches to an already running application instead of creating one. It calls super.start() and
   * then registers the id with frameworkClient, and like start() it may succeed only once.
   */
  def connect(appId: ApplicationId): Unit = synchronized {
    require(dagClientHandler == null, "MR3SessionClient can connect to an existing Application only once")
    MR3Client.LOG.info(s"Connecting to Application ${appId}")
    super.start()
    frameworkClient.registerApplication(appId)
    this.appId = appId
    dagClientHandler = frameworkClient.createRemoteDagClientHandler(appId)
    dagClientHandler.setupProxy()
    assert(dagClientHandler != null)
  }

  override def getApplicationId: ApplicationId = synchronized {
    require(appId != null, "ApplicationID is available only after MR3SessionClient starts")
    appId
  }

  override def shutdownAppMasterToTerminateApplication(): Unit = {
    // The lock is held only to check for a failed start, and the shutdown itself runs outside it.
    val startApplicationFailed = this.synchronized {
      dagClientHandler == null
    }
    if (startApplicationFailed) {  // can happen if startApplication() fails
      MR3Client.LOG.warn("shutdownAppMasterToTerminateApplication(): startApplication() failed to create Application")
    } else {
      val (currentDagClientHandler, currentAppId) = getCurrentDagClientHandlerAppId
      // On Kubernetes the AM pod is shut down directly. Otherwise the AM is asked to terminate,
      // the client waits on frameworkClient's latch for that application, and then destroys its
      // local application state.
      frameworkClient match {
        case client: AMK8sClient =>
          MR3Client.LOG.info(s"shutdownAppMasterToTerminateApplication(): kill AM Pod for ${currentAppId}")
          client.shutdownAppMasterPod(currentAppId)
        case _ =>
          currentDagClientHandler.shutdownAppMasterToTerminateApplication()
          frameworkClient.waitAmCountDownLatch(currentAppId)
          frameworkClient.destroyLocalApplication(currentAppId)
      }
    }
  }

  override def getAllDags(): List[String] = {
    val (currentDagClientHandler, _) = getCurrentDagClientHandlerAppId
    currentDagClientHandler.getAllDags()
  }

  override def getSessionStatus(): SessionStatus.Value = {
    val (currentDagClientHandler, _) = getCurrentDagClientHandlerAppId
    currentDagClientHandler.getSessionStatus()
  }

  /**
   * Throws IllegalArgumentException before start, after a failed start, or after close, so callers
   * never see a null handler.
   */
  private def getCurrentDagClientHandlerAppId: (RemoteDAGClientHandler, ApplicationId) = synchronized {
    require(dagClientHandler != null && !closed, s"MR3SessionClient ${name} not running")
    (dagClientHandler, appId)
  }

  import coop.plausible.nx.UncheckedExceptions

  @UncheckedExceptions
  override def getApplicationReport(): Option[ApplicationReport] = {
    val (_, appId) = getCurrentDagClientHandlerAppId
    // Any failure from the framework client yields None instead of an exception.
    Try { frameworkClient.getApplicationReport(appId) }.toOption
  }

  @throws[MR3Exception]
  private def startApplication(): Unit = {
    try {
      val newAppId: ApplicationId = frameworkClient.createApplication()
      MR3Client.LOG.info(s"Starting DAGAppMaster with ApplicationID ${newAppId} in session mode")

      // The session token is derived from the new application id. The same Credentials then
      // receives whatever local-resource setup adds, followed by the additional session
      // credentials.
      val sessionCredentials = new Credentials()
      val sessionToken = ClientUtils.createSessionToken(newAppId.toString(), jobTokenSecretManager)
      TokenCache.setSessionToken(sessionToken, sessionCredentials)
      val (sessionLocalResources, usingSingleArchive) = ClientLocalResourceUtils.setupLocalResourcesCredentials(
        mr3Conf, newAppId, sessionCredentials)
      // add custom session tokens
      additionalSessionCredentials.foreach(sessionCredentials.mergeAll)
      // Because Map ++ is used, an additional resource with the same name replaces the one
      // produced by setup.
      val finalSessionLocalResources = sessionLocalResources ++ additionalSessionLocalResources

      val appSubmitContextBuilder = new ApplicationSubmissionContextBuilder(
        name, newAppId, None, mr3Conf, initAmCredentials, initAmLocalResources, sessionCredentials,
        finalSessionLocalResources, usingSingleArchive)
      val appSubmitContext = appSubmitContextBuilder.build()

      frameworkClient.submitApplication(appSubmitContext)
      val appReport = frameworkClient.getApplicationReport(newAppId)
      MR3Client.LOG.info(s"URL to track MR3 DAGAppMaster: ${appReport.getTrackingUrl}")

      // The fields are assigned only after submission and the report call succeed, so an earlier
      // failure leaves dagClientHandler null.
      this.appId = newAppId
      this.dagClientHandler = frameworkClient.createRemoteDagClientHandler(newAppId)
      dagClientHandler.setupProxy()
    } catch {
      // Every exception is wrapped in a new MR3Exception, including one that is already an
      // MR3Exception.
      case ex: Exception =>
        throw new MR3Exception("MR3SessionClient.startApplication()", ex)
    }
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    val (currentDagClientHandler, currentAppId) = getCurrentDagClientHandlerAppId
    currentDagClientHandler.getNumContainerWorkers(taskMemoryInMb)
  }
}
