/*
 * Sends history events to a YARN timeline server through one TimelineClient held for the service's
 * lifetime. initialize must run first, because it creates and configures the client from the
 * Hadoop form of MR3Conf; start then starts the client and the event handler. stop flushes pending
 * events before it stops the handler and the client, so queued events can still be written.
 * Construction fails its assertion unless application or DAG history logging is enabled.
 */
package mr3.history

import java.io.IOException
import mr3.AppContext
import mr3.api.common.{EventHandler, Logger, MR3Conf, MR3Exception}
import mr3.master.Service
import org.apache.hadoop.yarn.client.api.TimelineClient
import org.apache.hadoop.yarn.exceptions.YarnException
import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService

private[mr3] abstract class HistoryLogger(appContext: AppContext, mr3Conf: MR3Conf)
    extends Service(classOf[HistoryLogger].getSimpleName) with EventHandler[HistoryEvent] {

  /**
   * Null until initialize runs; start, stop and handle all dereference it.
   */
  private[this] var timelineClient: TimelineClient = _

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  private[this] def appHistoryLoggingEnabled: Boolean = mr3Conf.getAppHistoryLoggingEnabled
  private[this] def dagHistoryLoggingEnabled: Boolean = mr3Conf.getDagHistoryLoggingEnabled

  assert(appHistoryLoggingEnabled || dagHistoryLoggingEnabled,
         s"${appHistoryLoggingEnabled} ${dagHistoryLoggingEnabled}")

  HistoryLogger.LOG.info(s"HistoryLogger created (APP ${appHistoryLoggingEnabled}, DAG ${dagHistoryLoggingEnabled})")

  //
  // override Service
  //

  override def initialize(): Unit = {
    try {
      val conf = mr3Conf.toHadoopConf
      timelineClient = TimelineClient.createTimelineClient()
      timelineClient.init(conf)
    } catch {
      // Any failure while creating or configuring the client surfaces as an MR3Exception, so the
      // service does not start with a half-built client.
      case ex: Exception => throw new MR3Exception("Failed to initialize TimelineClient", ex)
    }
  }

  override def start(): Unit = {
    timelineClient.start()
    startHandler()
  }

  /**
   * Events are flushed while the client is still running; stopping the client first would leave
   * flushed events nowhere to go.
   */
  override def stop(): Unit = {
    flushEvents()
    stopHandler()
    timelineClient.stop()
  }

  //
  // override EventHandler
  //

  override def handle(event: HistoryEvent): Unit = {
    HistoryLogger.LOG.info("HistoryLogger sending " + event)
    try {
      // Holding the client's lock means only one putEntities call runs at a time when several
      // threads handle events.
      timelineClient.synchronized {
        val response = Option(timelineClient.putEntities(event.toTimelineEntity))
        response foreach { r =>
          r.getErrors.asScala foreach { err =>
            // A null response is skipped through Option, and per-entity results with error code 0
            // are not logged.
            if (err.getErrorCode != 0) {
              HistoryLogger.LOG.warn("Error in sending HistoryEvent: " + err.getErrorCode + " " + err.getEntityId)
            }
          }
        }
      }
    } catch {
      // IO and YARN failures are logged and the event is dropped; other exceptions propagate to
      // the caller.
      case ex @ (_:IOException | _:YarnException) =>
        HistoryLogger.LOG.error("Error in calling TimelineClient: " + event, ex)
    }
  }
}

object HistoryLogger {
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger(classOf[HistoryLogger].getSimpleName))
}
