/*
 * Wraps Hadoop's YARN client, which is created and initialized from the MR3 configuration at
 * construction. Every request method turns any exception into an MR3Exception whose message names
 * the method. start() must be called separately before any request, and close() releases the
 * underlying client. Application attempt reports are retried in place while the ResourceManager
 * rejects the request with IllegalArgumentException.
 */
package mr3.client

import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.client.api.{YarnClient => HadoopYarnClient, YarnClientApplication}
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier
import org.slf4j.LoggerFactory

import scala.concurrent.duration._

private[client] object YarnClient {
  val LOG: Logger = Logger(LoggerFactory.getLogger(s"client.${getClass.getSimpleName}"))
}

/**
 * A wrapper over HadoopYarnClient.
 */
private[client] class YarnClient(mr3Conf: MR3Conf) {
  import YarnClient.LOG

  /**
   * Only init runs here, so the client is configured but not started until start() is called.
   */
  private val yarnClient: HadoopYarnClient = HadoopYarnClient.createYarnClient()
  yarnClient.init(mr3Conf.toHadoopConf())

  def start(): Unit = {
    yarnClient.start()
  }

  @throws[MR3Exception]
  def close(): Unit = {
    try {
      yarnClient.close()
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.close()", ex)
    }
  }

  @throws[MR3Exception]
  def createApplication(): ApplicationId = {
    try {
      val app: YarnClientApplication = yarnClient.createApplication()
      app.getNewApplicationResponse.getApplicationId
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.createApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    try {
      yarnClient.submitApplication(appSubmitContext)
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.submitApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def killApplication(appId: ApplicationId): Unit = {
    try {
      yarnClient.killApplication(appId)
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.killApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    try {
      yarnClient.getApplicationReport(appId)
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.getApplicationReport()", ex)
    }
  }

  @throws[MR3Exception]
  def getApplicationAttemptReport(appAttemptId: ApplicationAttemptId): ApplicationAttemptReport = {
    // Waits 100 ms and recurses on each IllegalArgumentException, with no limit on attempts. Any
    // other exception is not caught here and goes straight to the outer handler below.
    def tryGetApplicationAttemptReport: ApplicationAttemptReport = {
      try {
        yarnClient.getApplicationAttemptReport(appAttemptId)
      } catch {
        // RM may not be ready to accept this request yet
        case ex: IllegalArgumentException => {
          val waitTime = 100.millis
          LOG.warn("Failed to getApplicationAttemptReport(), retry after " + waitTime)
          Thread.sleep(waitTime.toMillis)
          tryGetApplicationAttemptReport  // retry
        }
      }
    }
    // Wraps whatever escapes the retry loop, including an InterruptedException from the sleep, in
    // an MR3Exception.
    try {
      tryGetApplicationAttemptReport
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.ApplicationAttemptReport()", ex)
    }
  }

  @throws[MR3Exception]
  def getAMRMToken(appId: ApplicationId): Token[AMRMTokenIdentifier] = {
    try {
      yarnClient.getAMRMToken(appId)
    } catch {
      case ex: Exception => throw new MR3Exception(s"YarnClient.getAMRMToken()", ex)
    }
  }
}
