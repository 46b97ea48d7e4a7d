/*
 * Tracks one DAG through a remote handler, and falls back to the YARN application report when the
 * handler call throws. getDagStatus and getDagStatusWait both go through callGetDagStatus, which
 * caches the first finished status that the handler returns and triggers a single asynchronous
 * acknowledgement. waitForCompletion polls getDagStatus until it sees a finished status.
 * finalDagStatus is read and written only while holding this object's lock. Public methods turn
 * failures into None or false instead of throwing.
 */
package mr3.client

import mr3.api.client.DAGState.isFinished
import mr3.api.client._
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.common.Utils
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, FinalApplicationStatus, YarnApplicationState}
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService, Future}
import scala.util.Try

private[client] object DAGClientImpl {
  val LOG = Logger(LoggerFactory.getLogger("client." + classOf[DAGClient].getSimpleName))

  def apply(appId: ApplicationId,
            mr3Conf: MR3Conf,
            frameworkClient: FrameworkClient,
            dagClientHandler: RemoteDAGClientHandler,
            dagIdStr: Option[String],
            ownDagClientHandler: Boolean,
            acknowledgeExecutionContext: ExecutionContextExecutorService): DAGClient =
    new DAGClientImpl(appId, mr3Conf, frameworkClient, dagClientHandler, dagIdStr, ownDagClientHandler, acknowledgeExecutionContext)
}

private[client] class DAGClientImpl(val appId: ApplicationId,
                                    mr3Conf: MR3Conf,
                                    frameworkClient: FrameworkClient,
                                    dagClientHandler: RemoteDAGClientHandler,
                                    dagIdStr: Option[String],
                                    ownDagClientHandler: Boolean,
                                    acknowledgeExecutionContext: ExecutionContextExecutorService) extends DAGClient {

  import DAGClientImpl._

  // A missing DAG id is allowed only when this client owns the handler; for example, None with an
  // owned handler passes, while None with a shared handler fails at construction.
  require (!dagIdStr.isEmpty || ownDagClientHandler, "in non-session mode, ownDagClientHandler must be true")

  // a finished DAG has a non-empty counter
  // once defined, does not change
  private[this] var finalDagStatus: Option[DAGStatus] = None

  // becomes true when dagClientHandler.acknowledgeDagFinished() is called, false again if it fails
  @volatile private[this] var calledAcknowledgeDagFinished: Boolean = false

  /**
   * A negative configured interval is clamped to zero, so -5 becomes 0 millis and
   * waitForCompletion then polls without sleeping.
   */
  private[this] val statusPollInterval: Duration = (mr3Conf.getDagStatusPollInterval() max 0) millis

  def getDagStatus(includeCounters: Boolean): Option[DAGStatus] = {
    callGetDagStatus(() => dagClientHandler.getDagStatus(dagIdStr, includeCounters))
  }

  def getDagStatusWait(includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus] = {
    // The id must be present, because the waiting call takes a plain String; this check also makes
    // the dagIdStr.get below succeed.
    require (dagIdStr.isDefined, "getDagStatusWait() can be called only when DAGID is known")
    callGetDagStatus(() => dagClientHandler.getDagStatusWait(dagIdStr.get, includeCounters, timeoutMillis))
  }

  /**
   * Returns the cached final status without any remote call once one exists. Otherwise it asks the
   * handler and caches the result if it is finished. Any throwable leads to the framework-client
   * fallback, whose result is never cached. The result is None only when both paths fail.
   */
  private def callGetDagStatus(dagClientHandlerGetDagStatus: () => DAGStatus): Option[DAGStatus] = {

    val currentFinalDagStatus: Option[DAGStatus] = synchronized {
      // Invariant: a cached final status always carries counters.
      assert (!finalDagStatus.isDefined || finalDagStatus.get.counters.isDefined)
      finalDagStatus
    }
    // The orElse block runs only when nothing is cached, so a finished DAG is never queried
    // remotely again.
    val dagStatus: Option[DAGStatus] = currentFinalDagStatus orElse {
      try {
        val dagStatus: DAGStatus = dagClientHandlerGetDagStatus()
        if (isFinished(dagStatus.state)) {
          // if finished, must have counters
          assert (dagStatus.counters.isDefined)
          // once set to Some(), finalDagStatus does not change
          synchronized {
            finalDagStatus = Some(dagStatus)
          }
        }
        Some(dagStatus)
      } catch {
        case th: Throwable =>
          LOG.warn(s"DAGClientHandler.getDagStatus/getDagStatusWait() fails, retrying via FrameworkClient", th)
          // call this only if DAGAppMaster may have terminated
          tryFetchDagStatusViaFrameworkClient()
      }
    }
    // if dagStatus.isFinished == true, then dagClientHandler.acknowledgeDagFinished() has been or will be called
    dagStatus foreach { dagStatus =>
      if (dagStatus.isFinished) {
        acknowledgeDagFinished()
      }
    }

    dagStatus
  }

  /**
   * Turns any failure of the report lookup into None, so the caller sees an unknown status instead
   * of an exception.
   */
  private def tryFetchDagStatusViaFrameworkClient(): Option[DAGStatus] = {
    try {
      val dagStatus: DAGStatus = fetchDagStatusViaFrameworkClient()
      LOG.info(s"fetchDagStatusViaFrameworkClient() returns with ${dagStatus.state}")
      Some(dagStatus)
    } catch {
      case th: Throwable =>
        LOG.error(s"Fetching DAGStatus via FrameworkClient failed", th)
        None
    }
  }

  @throws[MR3Exception]
  private def fetchDagStatusViaFrameworkClient(): DAGStatus = {
    // Maps the YARN application state onto a DAG state. FINISHED with UNDEFINED or ENDED counts as
    // Failed, and FINISHED with KILLED becomes Killed.
    val appReport: ApplicationReport = frameworkClient.getApplicationReport(appId)
    val yarnApplicationState: YarnApplicationState = appReport.getYarnApplicationState
    val dagState: DAGState.DAGState = yarnApplicationState match {
      case YarnApplicationState.NEW => DAGState.New
      case YarnApplicationState.NEW_SAVING => DAGState.New
      case YarnApplicationState.SUBMITTED => DAGState.New
      case YarnApplicationState.ACCEPTED => DAGState.New
      case YarnApplicationState.RUNNING => DAGState.Running
      case YarnApplicationState.FINISHED => appReport.getFinalApplicationStatus match {
        case FinalApplicationStatus.UNDEFINED => DAGState.Failed
        case FinalApplicationStatus.SUCCEEDED => DAGState.Succeeded
        case FinalApplicationStatus.FAILED => DAGState.Failed
        case FinalApplicationStatus.KILLED => DAGState.Killed
        case FinalApplicationStatus.ENDED => DAGState.Failed
      }
      case YarnApplicationState.FAILED => DAGState.Failed
      case YarnApplicationState.KILLED => DAGState.Killed
    }
    // The synthesized status has empty counters rather than None, which keeps the rule that
    // finished statuses carry counters. All attempt counts are zero and progress uses the default.
    DAGStatus(
      state = dagState,
      Progress.default,
      counters = Some(new TezCounters),
      Map.empty,
      numSucceedTaskAttempts = 0L, numFailedTaskAttempts = 0L,
      numKilledTaskAttempts = 0L, numLaunchedTaskAttempts = 0L, numHostLocalTaskAttempts = 0L, numHostAnyTaskAttempts = 0L,
      List.empty
    )
  }

  @coop.plausible.nx.UncheckedExceptions
  private def acknowledgeDagFinished(): Unit = {
    // The flag is set before the remote call, so one acknowledgement is sent however many finished
    // statuses are seen, and a failing call clears the flag so the next finished status retries it.
    if (synchronized { !calledAcknowledgeDagFinished && { calledAcknowledgeDagFinished = true; true } }) {
      implicit val executionContext: ExecutionContext = acknowledgeExecutionContext
      Future {
        dagClientHandler.acknowledgeDagFinished(dagIdStr)
      }.failed.foreach { _ => calledAcknowledgeDagFinished = false }
      // asynchronous and does not wait for its result
    }
  }

  @coop.plausible.nx.UncheckedExceptions
  def getVertexStatus(vertexName: String, includeCounters: Boolean): Option[VertexStatus] = {
    // Any exception from the handler becomes None.
    Try { dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters) }.toOption
  }

  @coop.plausible.nx.UncheckedExceptions
  def tryKillDag(): Boolean = {
    Try {
      // Reads the cache under the lock and skips the kill once a finished status has been cached.
      // The method still returns true in that case.
      val isFinalDagStatusEmpty = synchronized { finalDagStatus.isEmpty }
      if (isFinalDagStatusEmpty) {
        dagClientHandler.tryKillDag(dagIdStr)
      } else {
        LOG.info(s"tryKillDag(): DAG ${dagIdStr} already completed")
      }
    }.isSuccess
  }

  @coop.plausible.nx.UncheckedExceptions
  def waitForCompletion(): Option[DAGStatus] = {
    Try {
      Utils.guardFatal {
        LOG.info(s"waitForCompletion() starts for ${appId} and ${dagIdStr}")

        // timeStamp marks the start of each poll, so the sleep covers only what is left of the
        // interval. With 1000 ms, a poll that took 300 ms leads to a 700 ms sleep, and one that
        // took 1500 ms leads to no sleep.
        var timeStamp: FiniteDuration = System.currentTimeMillis() millis
        var dagStatus: Option[DAGStatus] = getDagStatus(includeCounters = false)  // initial call to getDagStatus()

        // The loop keeps going while the status is None (both lookups failed) or not yet finished.
        // It ends only on a defined, finished status.
        while (!dagStatus.isDefined || !dagStatus.get.isFinished) {
          LOG.info(s"Waiting for completion of ${appId} and ${dagIdStr} with ${if (dagStatus.isDefined) dagStatus.get else "Unknown"}")
          // dagStatus cannot be a finished state
          val currentTime = System.currentTimeMillis() millis;
          Thread.sleep((statusPollInterval - (currentTime - timeStamp)).toMillis max 0)

          timeStamp = System.currentTimeMillis().millis
          dagStatus = getDagStatus(includeCounters = false)
        }
        LOG.info(s"waitForCompletion() returns for ${appId} and ${dagIdStr} with ${dagStatus.get}")
        dagStatus.get
      }
    }.toOption
  }

  @coop.plausible.nx.UncheckedExceptions
  def close(): Boolean = {
    Try {
      // Closing is allowed only for an owned handler. In the other case the exception is caught by
      // Try, so the result is false.
      if (ownDagClientHandler) {
        dagClientHandler.close();
      } else {
        throw new MR3Exception(s"DAGClient.close() not allowed in session mode")
      }
    }.isSuccess
  }

  @coop.plausible.nx.UncheckedExceptions
  def shutdownAppMaster(): Boolean = {
    Try {
      // The order matters: ask the AM to terminate, block on the latch until it has, then destroy
      // the local application. The result is true only if all three steps succeed.
      if (ownDagClientHandler) {
        dagClientHandler.shutdownAppMasterToTerminateApplication()
        frameworkClient.waitAmCountDownLatch(appId)
        frameworkClient.destroyLocalApplication(appId)
      } else {
        throw new MR3Exception(s"DAGClient.shutdownAppMaster() not allowed in session mode")
      }
    }.isSuccess
  }

  @coop.plausible.nx.UncheckedExceptions
  def getApplicationReport(): Option[ApplicationReport] =
    // Any failure while fetching the report yields None.
    Try { frameworkClient.getApplicationReport(appId) }.toOption
}
