/*
 * Non-session MR3 job client where each submitDag starts a fresh application carrying one DAG.
 * startApplication creates an application ID, issues a session token for it, sets up local
 * resources, and builds and submits the submission context. It then returns a DAGClientImpl
 * connected to that application. start, close and submitDag synchronize on the instance, so a
 * submission never overlaps start or close.
 */
package mr3.client

import mr3.api.common._
import mr3.api.client.{DAGClient, MR3Client, MR3JobClient}
import mr3.common.security.TokenCache
import mr3.DAGAPI
import mr3.client.fs.ClientLocalResourceUtils
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationId, LocalResource}

private[mr3] class MR3JobClientImpl(name: String, mr3Conf: MR3Conf)
  extends MR3ClientBase(mr3Conf) with MR3JobClient {
  // Construction fails with IllegalArgumentException when the configuration asks for session mode.
  require(!mr3Conf.getAmSessionMode(),
    s"MR3JobClient must start in non-session mode: ${MR3Conf.MR3_AM_SESSION_MODE}")

  /**
   * ID of the most recently submitted application. It stays null until a submission has gone
   * through and is set only after submitApplication returns.
   */
  private[this] var lastAppId: ApplicationId = _

  override def start(): Unit = synchronized {
    super.start()
    MR3Client.LOG.info(s"Starting MR3JobClient $name in non-session mode")
  }

  override def close(): Unit = synchronized {
    super.close()
  }

  override def submitDag(
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials],
      dagProto: DAGAPI.DAGProto): DAGClient = synchronized {
    startApplication(amLocalResources, amCredentials, dagProto)
  }

  @throws[MR3Exception]
  private def startApplication(
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials],
      dagProto: DAGAPI.DAGProto): DAGClient = {
    try {
      val newAppId = frameworkClient.createApplication()
      MR3Client.LOG.info(s"Starting DAGAppMaster with ApplicationID $newAppId in non-session mode")

      val jobCredentials = new Credentials()
      // The token is derived from the new application ID, so each application gets its own token
      // in its own Credentials.
      val jobToken = ClientUtils.createSessionToken(newAppId.toString(), jobTokenSecretManager)
      TokenCache.setSessionToken(jobToken, jobCredentials);

      val (jobLocalResources, usingSingleArchive) =
        ClientLocalResourceUtils.setupLocalResourcesCredentials(mr3Conf, newAppId, jobCredentials)

      val appSubmitContextBuilder = new ApplicationSubmissionContextBuilder(
        name, newAppId, Some(dagProto), mr3Conf, amCredentials, amLocalResources,
        jobCredentials, jobLocalResources, usingSingleArchive)
      val appSubmitContext = appSubmitContextBuilder.build()

      frameworkClient.submitApplication(appSubmitContext)

      val appReport = frameworkClient.getApplicationReport(newAppId)
      MR3Client.LOG.info(s"URL to track MR3 DAGAppMaster: ${appReport.getTrackingUrl}")
      MR3Client.LOG.info(s"Submitted DAG ${dagProto.getName} to MR3 with ApplicationID $newAppId")

      lastAppId = newAppId

      val dagClientHandler = frameworkClient.createRemoteDagClientHandler(lastAppId)
      dagClientHandler.setupProxy()

      // The returned client owns the handler created above and shares this client's
      // acknowledgement executor.
      DAGClientImpl(lastAppId, mr3Conf, frameworkClient, dagClientHandler,
                    None, ownDagClientHandler = true, acknowledgeExecutionContext = acknowledgeExecutionContext)
    } catch {
      // Any failure, even one after submitApplication, is rethrown as MR3Exception with the cause
      // attached.
      case ex: Exception => throw new MR3Exception("MR3JobClient.submitDagApplication()", ex)
    }
  }
}
