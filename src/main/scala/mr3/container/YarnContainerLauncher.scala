/*
 * Starts and stops YARN containers by calling each node's container manager through a
 * ContainerManagementProtocolProxy, then reports the outcome to the AM container, the resource
 * scheduler or the DAG app master. handle routes each event to the launch, stop or completion
 * path. The network calls run as Futures on a cached thread pool, so handle returns before a
 * launch or stop finishes. Each container's LaunchStatus in statusMap tracks its launch, failure,
 * cancellation or completion. Its synchronized transitions let a stop from the AM container cancel
 * a launch that has not started yet. initialize must run before any launch or stop because it
 * creates the proxy.
 */
package mr3.container

import java.util.{Collections => JavaCollections}
import java.util.concurrent.{ConcurrentHashMap => JavaConcurrentHashMap}

import mr3.AppContext
import mr3.api.common.MR3Conf
import mr3.common.Utils
import mr3.master.DAGAppMasterEventGracefulShutdown
import org.apache.hadoop.yarn.api.protocolrecords.{StartContainerRequest, StartContainersRequest, StopContainersRequest}
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.apache.hadoop.yarn.client.api.impl.ContainerManagementProtocolProxy
import org.apache.hadoop.yarn.util.Records

import scala.collection.JavaConverters._
import scala.concurrent.Future

private[container] object YarnContainerLauncher {
  val LOG = mr3.api.common.Logger(org.slf4j.LoggerFactory.getLogger(classOf[YarnContainerLauncher].getSimpleName))
}

private[mr3] abstract class YarnContainerLauncher(appContext: AppContext, mr3Conf: MR3Conf)
  extends ContainerLauncher(classOf[YarnContainerLauncher].getSimpleName) {

  import YarnContainerLauncher.LOG

  /**
   * This is a def, so the cast runs on every use and throws ClassCastException if the scheduler is
   * not a YarnResourceScheduler.
   */
  private def resourceScheduler = appContext.resourceScheduler.asInstanceOf[YarnResourceScheduler]

  /**
   * This stays null until initialize() runs, so a launch or stop before then fails when getProxy
   * is called.
   */
  private var cmpProxy: ContainerManagementProtocolProxy = _

  // Guarded by synchronized LaunchStatus
  private val statusMap = new JavaConcurrentHashMap[YarnContainerID, LaunchStatus]
  /**
   * tryLaunchRequest and tryStopRequest run their Futures here; stop() calls shutdownNow, which
   * interrupts calls still in flight.
   */
  private val executionContext = Utils.newCachedThreadPool("launcher", rethrow = false, ugi = None)

  def initialize(): Unit = {
    val conf = mr3Conf.toHadoopConf
    cmpProxy = new ContainerManagementProtocolProxy(conf)
  }

  override def start(): Unit = {
    super.start()
  }

  override def stop(): Unit = {
    super.stop()
    executionContext.shutdownNow()
  }

  def handle(event: ContainerLauncherEvent): Unit = event match {
    case ContainerLauncherEventLaunchRequest(container, containerLaunchContext, reservedInResourceScheduler) =>
      launchRequest(container.asInstanceOf[YarnContainer], containerLaunchContext, reservedInResourceScheduler)
    case ContainerLauncherEventStopRequest(container, isFromAmContainer) =>
      stopRequest(container.asInstanceOf[YarnContainer], isFromAmContainer)
    case ContainerLauncherEventContainerCompleted(container, reservedInResourceScheduler) =>
      // A completion for a reserved container is only logged, so its statusMap entry stays in
      // place for later reuse.
      if (reservedInResourceScheduler)
        LOG.info("ContainerCompleted with reservedInResourceScheduler = true: " + container.getId)
      else
        containerCompleted(container.asInstanceOf[YarnContainer])
  }

  def stopThenDeleteAllContainerWorkers(): Unit = {}   // do nothing

  //
  // launchRequest, launchRequestFailed, and tryLaunchRequest
  //

  private def launchRequest(container: YarnContainer, containerLaunchContext: ContainerLaunchContext, reservedInResourceScheduler: Boolean): Unit = {
    val containerId = container.getId
    LOG.info("launchRequest() for " + containerId + ", " + reservedInResourceScheduler)
    // A reserved container was already launched on an earlier request, so its entry must still be
    // Launched. The launched event then carries null host details, and no new startContainers call
    // is made.
    if (reservedInResourceScheduler) {
      val success = resourceScheduler.runReserveContainer(container)
      if (success) {
        assert(statusMap.get(containerId) != null)
        assert(statusMap.get(containerId).isLaunched)
        appContext.dispatchToAmContainer(AMContainerEventContainerLaunched(containerId, null, null))
      } else
        LOG.warn("YarnResourceScheduler already removed: " + containerId)
    } else {
      // A fresh entry starts as Ready. A second non-reserved launch for the same id before
      // completion breaks the assertion.
      val prev = statusMap.put(containerId, new LaunchStatus)
      assert(prev == null)
      val launchStatus = statusMap.get(containerId)
      try {
        // trySetLaunched returns false only if the entry is already Cancelled; the status is then
        // moved to LaunchFailed and the entry is removed.
        if (launchStatus.trySetLaunched)
          tryLaunchRequest(container, containerLaunchContext, launchStatus)
        else {
          launchStatus.setLaunchFailed()
          launchRequestFailed(containerId)
        }
      } catch {
        // On a synchronous exception the entry is removed and the failure reported.
        // OutOfMemoryError does the same and also asks the DAG app master for a graceful shutdown.
        case e: Exception =>
          LOG.error("Exception in launchRequest() for " + containerId, e)
          launchRequestFailed(containerId)
        case e: OutOfMemoryError =>
          LOG.error("Error in launchRequest() for " + containerId + ", requesting graceful termination", e)
          launchRequestFailed(containerId)
          appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
      }
    }
  }

  /**
   * Removing the entry means a later stop from the AM container finds null and only logs a
   * warning.
   */
  private def launchRequestFailed(containerId: YarnContainerID): Unit = {
    statusMap.remove(containerId)
    appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(containerId))
  }

  /**
   * The returned Future is discarded, so launchRequest never sees the result; both outcomes are
   * reported from the pool thread.
   */
  private def tryLaunchRequest(container: YarnContainer, containerLaunchContext: ContainerLaunchContext, launchStatus: LaunchStatus): Unit = Future {
    val containerId = container.getId

    val hasLaunched = tryLaunch(container, containerLaunchContext)

    if (hasLaunched) {
      // The AM container receives a host name rather than the numeric address.
      val nodeIdHost: String = Utils.hostAddressToHostName(container.getNodeId.getHost) // nodeId.getHost() returns numeric address
      appContext.dispatchToAmContainer(AMContainerEventContainerLaunched(containerId, nodeIdHost, None))
    } else {
      launchStatus.setLaunchFailed()  // do it before LaunchRequestFailed
      launchRequestFailed(containerId)
    }
  }(executionContext)

  /**
   * Returns true only when startContainers returns and no failed request is listed for this
   * container. Any Throwable from the call, including the deserialized remote failure, is logged
   * and turned into false. The outer catch covers failure to obtain a proxy.
   */
  private def tryLaunch(container: YarnContainer, containerLaunchContext: ContainerLaunchContext): Boolean = {
    val containerId = container.getId
    val containerIdYarn = containerId.id
    val containerManagerBindAddr: String = container.getNodeId.toString
    val token = container.getContainerToken

    val request: StartContainerRequest = Records.newRecord(classOf[StartContainerRequest])
    request.setContainerToken(token)
    request.setContainerLaunchContext(containerLaunchContext)
    try {
      val proxy = cmpProxy.getProxy(containerManagerBindAddr, containerIdYarn)
      try {
        val response = proxy.getContainerManagementProtocol.startContainers(StartContainersRequest.newInstance(JavaCollections.singletonList(request)))
        // The failed-request map is keyed by YARN container id, so a listed failure for some other
        // id is ignored.
        if (response.getFailedRequests != null && response.getFailedRequests.asScala.nonEmpty) {
          response.getFailedRequests.asScala.get(containerIdYarn) match {
            case None => ;
            case Some(serializedEx) => throw serializedEx.deSerialize();
          }
        }
        LOG.info("Launched Container for " + containerId + " at " + containerManagerBindAddr)
        true
      } catch {
        case t: Throwable =>
          LOG.error("Failed to launch Container for " + containerId, t)
          false
      } finally {
        assert(proxy != null)
        // The proxy is handed back in every case, whether the start succeeded or threw.
        cmpProxy.mayBeCloseProxy(proxy)
      }
    } catch {
      case e: Exception =>
        LOG.error("Failed to create proxy for " + containerId, e)
        false
    }
  }

  //
  // stopRequest and tryStopRequest
  //

  private def stopRequest(container: YarnContainer, isFromAmContainer: Boolean): Unit = {
    if (isFromAmContainer)
      stopRequestFromAmContainer(container)
    else
      stopRequestFromResourceScheduler(container)
  }

  /**
   * The stop is fired without waiting, and the entry is completed and removed at once.
   * notifyResourceScheduler is false, so a failed stop is not reported back to the scheduler.
   */
  private def stopRequestFromResourceScheduler(container: YarnContainer): Unit = {
    val containerId = container.getId
    LOG.info("stopRequest() from ResourceScheduler for " + containerId)

    val launchStatus = statusMap.get(containerId)
    assert(launchStatus != null && launchStatus.isLaunched)    // cannot have been cancelled

    LOG.warn("Trying to stop " + containerId + " without waiting for the result")
    tryStopRequest(container, false)
    containerCompleted(container)
  }

  /**
   * The outcome depends on the state: no entry is only logged, Ready becomes Cancelled, and
   * Launched triggers an asynchronous stop. LaunchFailed or Completed is left for
   * containerCompleted or launch failure handling.
   */
  private def stopRequestFromAmContainer(container: YarnContainer): Unit = {
    val containerId = container.getId
    LOG.info("stopRequest() from AMContainer for " + containerId)

    try {
      val launchStatus = statusMap.get(containerId)
      if (launchStatus == null) {
        LOG.warn("Container " + containerId + " already completed or does not exist, and cannot be cancelled")
      } else if (launchStatus.trySetCancelled()) {
        // cancelled successfully without launching
        LOG.info("Container " + containerId + " cancelled and will not be launched")
      } else if (launchStatus.isLaunched) {
        // If this stop fails, the resource scheduler is told the container completed, with
        // diagnostics.
        tryStopRequest(container, true)
      } else {
        // leave it to containerCompleted()
        LOG.info("Container " + containerId + " previously failed to launch")
      }
    } catch {
      // Any exception while checking or cancelling is reported to the resource scheduler as a
      // completion. OutOfMemoryError also requests a graceful shutdown.
      case e: Exception =>
        val diagnostics: String = "Exception in stopRequest() for " + containerId
        LOG.error(diagnostics, e)
        resourceScheduler.containerCompleted(containerId, diagnostics)
      case e: OutOfMemoryError =>
        val diagnostics: String = "Error in stopRequest() for " + containerId + ", requesting graceful termination"
        LOG.error(diagnostics, e)
        resourceScheduler.containerCompleted(containerId, diagnostics)
        appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
    }
  }

  /**
   * Only a failed stop is reported here, and only when notifyResourceScheduler is true; a
   * successful stop reports nothing from this method.
   */
  private def tryStopRequest(container: YarnContainer, notifyResourceScheduler: Boolean): Unit = Future {
    val hasStopped = tryStop(container)

    if (!hasStopped) {
      val containerId = container.getId
      val diagnostics: String = "tryStop() failed for " + containerId
      if (notifyResourceScheduler)
        resourceScheduler.containerCompleted(containerId, diagnostics)
    }
  }(executionContext)

  /**
   * Returns true whenever stopContainers returns without throwing; the response is not inspected.
   * A failure to get the proxy also yields false.
   */
  private def tryStop(container: YarnContainer): Boolean = {
    val containerId = container.getId
    val containerIdYarn = containerId.id
    val containerManagerBindAddr: String = container.getNodeId.toString

    val request = Records.newRecord(classOf[StopContainersRequest])
    request.setContainerIds(JavaCollections.singletonList(containerIdYarn))
    try {
      val proxy = cmpProxy.getProxy(containerManagerBindAddr, containerIdYarn)
      try {
        proxy.getContainerManagementProtocol.stopContainers(request)
        true
      } catch {
        case ex: Exception =>
          LOG.error("Failed to stop Container for " + containerId, ex)
          false
      } finally {
        cmpProxy.mayBeCloseProxy(proxy)
        // This runs after both success and failure, so the log line does not mean the stop worked.
        LOG.info("Tried to stop Container for " + containerId + " at " + containerManagerBindAddr)
      }
    } catch {
      case ex: Exception =>
        LOG.error("Failed to stop Container for " + containerId, ex)
        false
    }
  }

  /**
   * setCompleted requires the Launched state, so a completion for a cancelled or failed launch
   * breaks an assertion. Such an entry would already have been removed and found as null.
   */
  private def containerCompleted(container: YarnContainer): Unit = {
    val containerId = container.getId
    val launchStatus = statusMap.get(containerId)
    assert (launchStatus != null)
    launchStatus.setCompleted()
    statusMap.remove(containerId)
  }
}

////////////////////////////////////////

private[container] sealed trait LaunchStatusValue
case object LaunchStatusReady extends LaunchStatusValue
case object LaunchStatusLaunched extends LaunchStatusValue
case object LaunchStatusLaunchFailed extends LaunchStatusValue
case object LaunchStatusCompleted extends LaunchStatusValue
case object LaunchStatusCancelled extends LaunchStatusValue

/**
 * Holds one container's launch state. The transitions are Ready to Launched to Completed, Launched
 * to LaunchFailed, and Ready to Cancelled to LaunchFailed. Every method synchronizes on the
 * instance, so the handler thread and pool threads see one consistent state.
 */
private[container] class LaunchStatus {
  private var launchStatus: LaunchStatusValue = LaunchStatusReady

  // called before tryLaunch
  // return false if the status is Cancelled
  // called only if the status is READY or CANCELLED
  def trySetLaunched(): Boolean = synchronized {
    // Any state other than Ready must be Cancelled here; Launched, LaunchFailed or Completed fails
    // the assertion.
    launchStatus match {
      case LaunchStatusReady =>
        launchStatus = LaunchStatusLaunched
        true
      case _ =>
        assert(launchStatus == LaunchStatusCancelled)
        false
    }
  }

  // called in stopRequestFromAmContainer()
  // return false unless the status is Ready
  def trySetCancelled(): Boolean = synchronized {
    // Cancelling twice fails the assertion. Once the state is Launched or later, a cancel returns
    // false and leaves the state unchanged.
    assert(launchStatus != LaunchStatusCancelled)
    launchStatus match {
      case LaunchStatusReady =>
        launchStatus = LaunchStatusCancelled
        true
      case _ =>
        false
    }
  }

  // return true only if the status is LAUNCHED
  def isLaunched: Boolean = synchronized {
    launchStatus match {
      case LaunchStatusLaunched => true
      case _ => false
    }
  }

  // called if trySetLaunched() returns false or tryLaunch() has failed
  def setLaunchFailed(): Unit = synchronized {
    // Accepts Launched, after a failed tryLaunch, and Cancelled, after trySetLaunched was refused.
    assert(launchStatus == LaunchStatusLaunched || launchStatus == LaunchStatusCancelled)
    launchStatus = LaunchStatusLaunchFailed
  }

  // called in containerCompleted()
  def setCompleted(): Unit = synchronized {
    assert(launchStatus == LaunchStatusLaunched)
    launchStatus = LaunchStatusCompleted
  }
}
