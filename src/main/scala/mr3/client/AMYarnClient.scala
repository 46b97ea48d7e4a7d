/*
 * Drives an application master running as a separate YARN application and reaches it over RPC.
 * Each DAG client gets a new DAGClientRPC handler; there is no local state to destroy, and
 * registering only logs.
 */
package mr3.client

import mr3.api.common
import mr3.api.common.MR3Conf
import org.apache.hadoop.yarn.api.records._
import org.slf4j.LoggerFactory

private[client] object AMYarnClient {
  val LOG = common.Logger( LoggerFactory.getLogger("client." + AMYarnClient.getClass.getSimpleName) )
}

private[client]
class AMYarnClient(mr3Conf: MR3Conf) extends YarnClient(mr3Conf) with FrameworkClient {

  AMYarnClient.LOG.info("Created AMYarnClient " + this.getClass.getSimpleName)

  /** object construction for AM-yarn DAGClient
    * DAGClient = RemoteDAGClient + DAGClientHandler */
  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    // The handler gets this client so it can query the application through YARN.
    new DAGClientRPC(appId, mr3Conf, this)
  }

  /**
   * The master is remote, so no local cleanup is needed.
   */
  override def destroyLocalApplication(appId: ApplicationId) = {}

  override def registerApplication(appId: ApplicationId): Unit = {
    AMYarnClient.LOG.info(s"Registering Application $appId which is supposed to be running")
  }

  override def canStopProxy: Boolean = true
}
