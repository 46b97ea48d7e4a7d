package mr3.client

import java.util.concurrent.CountDownLatch

import mr3.api.common.MR3Exception
import mr3.common.Utils
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, ApplicationSubmissionContext}

private[client] trait FrameworkClient {

  // Called after constructor()
  @throws[MR3Exception]
  def start(): Unit

  @throws[MR3Exception]
  def close(): Unit

  @throws[MR3Exception]
  def createApplication(): ApplicationId

  /* appSubmitContext.getApplicationId must return the value returned by createApplication() */
  @throws[MR3Exception]
  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId

  /**
   * DAGClientImpl uses this report as a fallback DAG status when the handler call fails.
   */
  @throws[MR3Exception]
  def getApplicationReport(appId: ApplicationId): ApplicationReport

  @throws[MR3Exception]
  def killApplication(appId: ApplicationId): Unit

  /* Called to wait until 1) DAGAppMaster terminates (normal shutdown of session-mode AM)
   * or 2) DAGClient.shutdownAppMaster() is called (normal shutdown of non-session AM).
   */
  @throws[MR3Exception]
  @coop.plausible.nx.UncheckedExceptions
  final def waitAmCountDownLatch(appId: ApplicationId): Unit = {
    // This blocks with no timeout until the latch reaches zero. With the default None it returns
    // at once.
    Utils.guardFatal {
      getAmCountDownLatch(appId) foreach {
        amCountDownLatch => amCountDownLatch.await()
      }
    }
  }

  /**
   * The default None makes waitAmCountDownLatch a no-op.
   */
  @throws[MR3Exception]
  protected def getAmCountDownLatch(appId: ApplicationId): Option[CountDownLatch] = None

  def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler

  /* Called in the end of DAGClient.shutdownAppMaster() */
  @throws[MR3Exception]
  def destroyLocalApplication(appId: ApplicationId): Unit

  /* For satisfying two conditions:
   * 1) We can stop the proxy to AM (returned by RemoteDAGClientHandler.getProxy()).
   * 2) When all proxies have been closed, we can stop FrameworkClient if necessary.
   */
  def registerApplication(appId: ApplicationId): Unit

  /* Return true if we can stop the proxy to AM */
  def canStopProxy: Boolean
}
