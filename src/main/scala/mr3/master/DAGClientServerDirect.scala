/*
 * Serves client DAG requests in-process by forwarding each one to the DAGClientHandler, with at
 * most the configured AM client thread count running at once. Every forwarding method goes through
 * callDagClientHandler, which takes a permit from a shared semaphore before the call and returns
 * it afterwards. start() empties the semaphore so that calls block, setClientAmSecretKey opens it
 * by releasing the full capacity, and close() empties it again. The closed flag, guarded by the
 * instance lock, stops late releases from refilling the pool after close().
 */
package mr3.master

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

import mr3.DAGAPI.DAGProto
import mr3.api.client._
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.client.RemoteDAGClientHandler
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, LocalResource}

/**
 * DAGClientServer that relays client requests directly to DAGClientHandler,
 * limiting the number of concurrent calls with a semaphore.
 */
@coop.plausible.nx.UncheckedExceptions
private[mr3]
class DAGClientServerDirect(
  appAttemptId: ApplicationAttemptId, 
  dagClientHandler: DAGClientHandler, 
  mr3Conf: MR3Conf)
extends Service(classOf[DAGClientServerDirect].getSimpleName) with DAGClientServer with RemoteDAGClientHandler {

  import DAGClientServerDirect._

  /**
   * Starts with one permit per client thread, so the number of permits taken is the number of
   * calls in flight.
   */
  private[this] val semaphore = new Semaphore(mr3Conf.getAmClientThreadCount)

  // Guarded by this; once set, permits held by calls still running are not returned to the pool.
  private[this] var closed = false

  LOG.info("Created DAGClientServerDirect for " + appAttemptId + " with capacity " + mr3Conf.getAmClientThreadCount)

  def initialize(): Unit = {}

  override def start(): Unit = {
    // Takes away every permit, so calls wait in acquire() until setClientAmSecretKey releases
    // them.
    semaphore.drainPermits()
  }

  override def stop(): Unit = {}

  /**
   * Derived from the permits in use: with a capacity of 4 and 3 permits available, this reports 1
   * active call. While the semaphore is drained, before the key is set or after close(), it
   * reports the full capacity.
   */
  override def getNumActiveRpcs: Int = mr3Conf.getAmClientThreadCount - semaphore.availablePermits()

  /**
   * No socket is opened, so the address is a fixed local one with port 0.
   */
  override def bindAddress: InetSocketAddress = new InetSocketAddress("localhost", 0)

  /**
   * The key is not used here; this call only opens the gate by restoring the full capacity in a
   * single release.
   */
  override def setClientAmSecretKey(key: ByteBuffer): Unit = {
    // release all permits simultaneously
    semaphore.release(mr3Conf.getAmClientThreadCount)
    LOG.info("Started DAGClientServerDirect: " + semaphore.availablePermits())
  }

  override def setupProxy(): Unit = {}

  override def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus =
    callDagClientHandler(dagClientHandler.getDagStatus(dagIdStr, includeCounters))

  override def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus = 
    callDagClientHandler(dagClientHandler.getDagStatusWait(dagIdStr, includeCounters, timeoutMillis))

  override def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): VertexStatus = 
    callDagClientHandler(dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters))

  override def acknowledgeDagFinished(dagIdStr: Option[String]): Unit =
    callDagClientHandler(dagClientHandler.acknowledgeDagFinished(dagIdStr))

  override def tryKillDag(dagIdStr: Option[String]): Unit = 
    callDagClientHandler(dagClientHandler.tryKillDag(dagIdStr))

  override def getAllDags(): List[String] = 
    callDagClientHandler(dagClientHandler.getAllDags)

  override def getAllRunningDags(): List[String] = 
    callDagClientHandler(dagClientHandler.getAllRunningDags)

  override def submitDag(dagProto: DAGProto, dagUserName: String, amLocalResources: Map[String, LocalResource], amCredentials: Option[Credentials]): String = 
    callDagClientHandler(dagClientHandler.submitDag(dagProto, dagUserName, amLocalResources, amCredentials))

  override def shutdownAppMasterToTerminateApplication(): Unit = 
    callDagClientHandler(dagClientHandler.shutdownDagAppMaster())

  override def getSessionStatus(): SessionStatus.Value =
    callDagClientHandler(dagClientHandler.getSessionStatus())

  override def close(): Unit = {
    // call drainPermits() to prevent further calls to DAGClientHandler 
    this.synchronized {
      closed = true
      // Because the flag and the drain change under the same lock as the release in
      // callDagClientHandler, no in-flight call can put a permit back between these two steps.
      semaphore.drainPermits()
    }
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = 
    callDagClientHandler(dagClientHandler.getNumContainerWorkers(taskMemoryInMb))

  override def stopContainerWorkers(): Unit = 
    callDagClientHandler(dagClientHandler.stopContainerWorkers())

  override def closeDagAppMaster(): Unit =
    callDagClientHandler(dagClientHandler.closeDagAppMaster())

  override def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit = 
    callDagClientHandler(dagClientHandler.updateResourceLimit(maxMemoryGb, maxCpuCores))

  override def updateAutoScaling(
    autoScaleOutThresholdPercent: Int,
    autoScaleInThresholdPercent: Int,
    autoScaleInMinHosts: Int,
    autoScaleOutNumInitialContainers: Int): Unit =
    callDagClientHandler(
      dagClientHandler.updateAutoScaling(
        autoScaleOutThresholdPercent, autoScaleInThresholdPercent, autoScaleInMinHosts, autoScaleOutNumInitialContainers))

  @throws[MR3Exception]
  private def callDagClientHandler[T](action: => T): T = {
    var acquired = false
    try {
      // Blocks until a permit is free; if it is interrupted here, acquired stays false and no
      // permit is released for this call.
      semaphore.acquire()
      acquired = true
      action
    } catch {
      // An interrupt, whether while waiting or inside the action, surfaces as an MR3Exception.
      // Other exceptions pass through unchanged, and an acquired permit is still returned.
      case ex: InterruptedException => throw new MR3Exception("DAGClientHandler interrupted", ex)
    } finally {
      // release only a permit that was actually acquired
      if (acquired) this.synchronized { if (!closed) semaphore.release() }
    }
  }
}

private[master] object DAGClientServerDirect {
  val LOG = Logger(org.slf4j.LoggerFactory.getLogger(classOf[DAGClientServerDirect].getSimpleName))
}
