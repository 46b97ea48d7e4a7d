/*
 * Tracks whether monitored ids are still alive by storing the clock time of each id's last ping,
 * and periodically calls a timeout callback for every id whose last ping is older than the
 * configured timeout. The abstract handler keeps a lock-guarded map from id to last report time:
 * register adds an entry, ping refreshes only an existing entry, and unregister removes it. start
 * submits a polling loop to the application's execution context, which runs until stop or an
 * interrupt. The two concrete handlers watch task attempts and containers and turn a timeout into
 * a timeout event for that attempt or container.
 */
package mr3.master

import mr3.AppContext
import mr3.api.TaskAttemptID
import mr3.api.common.{Logger, MR3Conf}
import mr3.container.{AMContainerEventTimeout, ContainerID}
import mr3.dag.{TaskAttempt, TaskAttemptEventTimeout}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.duration._

private[master] object HeartbeatHandler {
  val LOG: Logger = Logger(LoggerFactory getLogger HeartbeatHandler.getClass.getSimpleName)
}

private[master] case class ReportTime(lastPing: Long) extends AnyVal

private[mr3] abstract class HeartbeatHandler[T](name: String, appContext: AppContext)
  extends Service(name) {

  private[this] def executionContext = appContext.executionContext

  ////////

  protected def timeout: Duration
  protected def timeoutCheckInterval: Duration

  ////////

  /**
   * Initializes the handler.
   */
  def initialize(): Unit

  override def start(): Unit = {
    // start the Runnable
    runnable foreach (executionContext submit _)
  }

  // This lock guards runningMap
  private[this] val handlerLock = new AnyRef

  private[this] val runningMap = mutable.HashMap.empty[T, ReportTime]

  /**
   * The comparison is strict: with lastPing 1000 and a 500 ms timeout, the id times out only once
   * currentTime reaches 1501.
   */
  private def hasTimedOut(reportTime: ReportTime, currentTime: Long): Boolean =
    (reportTime.lastPing + timeout.toMillis) < currentTime

  /**
   * Method used when a monitored object has timed out.
   * This methods must be thread safe.
   *
   * @param id the object that has timed out.
   */
  def handleTimeout(id: T): Unit

  /**
   * Volatile so that a stop() from another thread is seen by the polling loop, which checks the
   * flag only once per cycle and so may take up to one interval to exit.
   */
  @volatile private[this] var stopped = false

  override def stop(): Unit = {
    stopped = true
  }

  private def runnable: Option[Runnable] = {
    // The subclasses clamp negative settings to zero, and a zero timeout disables monitoring: no
    // Runnable is built and start submits nothing.
    if (timeout > 0.seconds) {
      Option(new Runnable() {
        override def run(): Unit = {
          while (!stopped) {
            // run this loop approximately every timeoutCheckInterval time units
            val currentTime = appContext.clock().getTime()
            HeartbeatHandler.LOG.info(s"Timeout check in ${HeartbeatHandler.this.name}")
            // handleTimeout runs while the lock is held, and the entry stays in the map, so an id
            // that has timed out is reported again on every check until it is pinged or
            // unregistered.
            handlerLock synchronized {
              runningMap foreach { case (id, reportTime) =>
                if (hasTimedOut(reportTime, currentTime)) {
                  handleTimeout(id)
                }
              }
            }

            try
              Thread.sleep(timeoutCheckInterval.toMillis)
            catch {
              // An interrupt during the sleep ends the loop by setting the stop flag.
              case ie: InterruptedException =>
                stopped = true
            }
          }
        }
      })
    }
    else
      None
  }

  /**
   * Add a new object to the list of objects to be monitored.
   *
   * @param id the object to be monitored
   */
  def register(id: T): Unit = {
    val time = appContext.clock().getTime()
    // put returns the previous entry, so registering an id that is already present fails the
    // assertion when assertions are enabled.
    val prevTime = handlerLock synchronized (runningMap put (id, ReportTime(time)))
    assert(prevTime.isEmpty, s"${prevTime}")
  }

  /**
   * Remove object from the list of monitored object.
   *
   * @param id the object to be removed
   */
  def unregister(id: T): Unit = {
    // Unregistering an id that is not registered fails the assertion.
    val prevTime = handlerLock synchronized (runningMap remove id)
    assert(prevTime.isDefined)
  }

  /**
   * Notify that id is still alive.
   *
   * @param id the object to be notified.
   */
  def ping(id: T): Unit = {
    val lastPing = appContext.clock().getTime()
    handlerLock synchronized {
      // Pings for ids that are not registered, or are already unregistered, are ignored so that a
      // late heartbeat cannot add an entry back.
      if (runningMap isDefinedAt id) {
        runningMap put (id, ReportTime(lastPing))
      }
    }
  }
}

private[mr3] class TaskHeartbeatHandler(appContext: AppContext, mr3Conf: MR3Conf)
  extends HeartbeatHandler[TaskAttemptID](classOf[HeartbeatHandler[TaskAttemptID]].getSimpleName + ":Task", appContext) {

  protected override val timeout: Duration = (mr3Conf.getHeartbeatTaskTimeout max 0).millis
  protected override val timeoutCheckInterval: Duration = (mr3Conf.getTaskHeartbeatTimeoutCheck max 0).millis
  // Checked against the raw configured values, before any clamping, so a bad configuration makes
  // construction throw IllegalArgumentException.
  require(mr3Conf.getTaskAmHeartbeatCounterInterval < mr3Conf.getHeartbeatTaskTimeout,
    s"${MR3Conf.MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS} (${mr3Conf.getTaskAmHeartbeatCounterInterval}) " +
    s"should be smaller than ${MR3Conf.MR3_HEARTBEAT_TASK_TIMEOUT_MS} (${mr3Conf.getHeartbeatTaskTimeout})")

  override def initialize(): Unit = {}

  override def handleTimeout(taskAttemptId: TaskAttemptID): Unit = {
    import HeartbeatHandler.LOG

    LOG warn s"TaskHeartbeatHandler handleTimeout ${taskAttemptId}"

    val taskId = taskAttemptId.taskId
    val vertexId = taskId.vertexId
    val dagId = vertexId.dagId
    // If the DAG is no longer running, only a warning is logged, and an attempt the task no longer
    // knows is skipped silently.
    appContext.getRunningDag(dagId) match {
      case Some(dag) =>
        val vertex = dag.getVertexWithId(vertexId)
        val task = vertex.getTask(taskId.id)
        val taskAttempt: Option[TaskAttempt] = task.getTaskAttempt(taskAttemptId)
        taskAttempt foreach { _ dispatch TaskAttemptEventTimeout }

      case None => LOG warn s"TaskHeartbeatHandler.handleTimeout: unknown ${taskAttemptId}"
    }
  }
}

private[mr3] class ContainerHeartbeatHandler(appContext: AppContext, mr3Conf: MR3Conf)
  extends HeartbeatHandler[ContainerID](classOf[HeartbeatHandler[ContainerID]].getSimpleName + ":Container", appContext) {

  protected override val timeout: Duration = (mr3Conf.getHeartbeatContainerTimeout max 0).millis
  protected override val timeoutCheckInterval: Duration = (mr3Conf.getContainerHeartbeatTimeoutCheck max 0).millis

  override def initialize(): Unit = {}

  override def handleTimeout(containerId: ContainerID): Unit = {
    import HeartbeatHandler.LOG

    LOG warn s"ContainerHeartbeatHandler handleTimeout ${containerId}"

    appContext.dispatchToAmContainer(AMContainerEventTimeout(containerId))
  }
}
