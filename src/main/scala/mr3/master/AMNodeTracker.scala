/*
 * Tracks the cluster per physical host: each host gets one AMNode, and each launched Container's
 * NodeId is mapped to its host's AMNode. Events reach handle, which dispatches them to private
 * methods that look up the AMNode and forward the call, so every per-node count lives in AMNode.
 * hostsMap is guarded by synchronizing on itself, while nodes is a ConcurrentHashMap that can be
 * read without a lock. A NodeId becomes known only through a container launch. Task events for a
 * NodeId that is unknown or already unregistered are dropped.
 */
package mr3.master

import java.util.concurrent.ConcurrentHashMap

import mr3._
import mr3.api.DAGID
import mr3.api.common.{EventHandler, Logger}
import mr3.common.Utils.MR3Resource
import mr3.container.{Container, K8sContainer}
import mr3.scheduler.TaskScheduler
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{NodeId, NodeReport}
import org.slf4j.LoggerFactory

private[master] object AMNodeTracker {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[AMNodeTracker].getSimpleName))
}

// AMNodeTracker keeps one AMNode per physical host.
// The NodeId of every launched Container is mapped to the AMNode of its physical host.
// On Kubernetes, the NodeId of a completed Container is unregistered, and the AMNode of its physical host
//   is removed when it becomes empty.
private[mr3] abstract class AMNodeTracker(appContext: AppContext,
                                          blacklistingEnabled: Boolean,
                                          isInKubernetes: Boolean,
                                          maxTaskFailurePercent: Int,
                                          maxSafePercent: Int,
                                          minSafePercent: Int
                                         ) extends EventHandler[AMNodeTrackerEvent] {

  val name = "AMNodeTracker"

  // Both percents are checked when the tracker is built, so AMNode never sees a failure percent of
  // 0 or 100 or an inverted safe range.
  require(0 < maxTaskFailurePercent && maxTaskFailurePercent < 100,
    s"Max Task failure percent out of range: $maxTaskFailurePercent")
  require(minSafePercent < maxSafePercent,
    s"Min resource percent should be smaller than max resource percent: $minSafePercent, $maxSafePercent")

  import AMNodeTracker._

  // physical host -> AMNode
  private[this] val hostsMap: collection.mutable.HashMap[String, AMNode] = collection.mutable.HashMap.empty

  // NodeId of each launched Container -> AMNode of its physical host
  private[this] val nodes: ConcurrentHashMap[NodeId, AMNode] = new ConcurrentHashMap[NodeId, AMNode]()

  // The logged threshold is the complement of maxTaskFailurePercent; for example, 20 is logged as
  // triggering at 80 percent.
  LOG.info(s"AMNodeTracker starts: ${blacklistingEnabled}, blacklisting triggered at ${100 - maxTaskFailurePercent} percent")

  protected def asyncExecutionContext = appContext.executionContext

  def getNumNodes: Int = nodes.size()

  /**
   * On Kubernetes without blacklisting no AMNode is consulted at all, and a NodeId with no
   * registered AMNode is also treated as safe.
   */
  def isSafeToAssignTaskAttempt(nodeId: NodeId): Boolean =
    if (isInKubernetes && !blacklistingEnabled) {
      true
    } else {
      val amNode = getAmNode(nodeId)
      amNode.map(_.isSafeToAssignTaskAttempt).getOrElse(true)
    }

  def handle(event: AMNodeTrackerEvent) = {
    event match {
      case AMNodeTrackerEventNodesUpdated(nodeReports) =>
        nodesUpdated(nodeReports)

      case AMNodeTrackerEventContainerLaunched(container, taskScheduler, allocatedNonNativeResource, physicalHost) =>
        containerLaunched(container, taskScheduler, allocatedNonNativeResource, physicalHost)

      case AMNodeTrackerEventContainerCompleted(container, physicalHost, reservedInResourceScheduler) =>
        containerCompleted(container, physicalHost, reservedInResourceScheduler)

      case AMNodeTrackerEventTaskAttemptPulled(nodeId, resource) =>
        taskAttemptPulled(nodeId, resource)

      case AMNodeTrackerEventTaskAttemptRemoved(nodeId, resource) =>
        taskAttemptRemoved(nodeId, resource)

      case AMNodeTrackerEventTaskAttemptCompleted(nodeId, isSuccess) =>
        taskAttemptCompleted(nodeId, isSuccess)

      case AMNodeTrackerEventDeleteDAGLocalDir(dagId, userName, credentials) =>
        deleteDagLocalDir(dagId, userName, credentials)

      case AMNodeTrackerEventLocalDirDeleted(nodeId, dagIds) =>
        localDirDeleted(nodeId, dagIds)
    }
  }

  /**
   * An AMNode is created for every reported host, even one with no Container, so later launches on
   * that host reuse it.
   */
  private def nodesUpdated(nodeReports: Seq[NodeReport]) = {
    nodeReports.foreach { nodeReport =>
      val amNode = getOrCreateAmNode(nodeReport.getNodeId.getHost)
      amNode.stateUpdated(nodeReport.getNodeState)
    }
  }

  private def containerLaunched(container: Container,
                                taskScheduler: TaskScheduler,
                                allocatedNonNativeResource: MR3Resource,
                                physicalHost: String) = {

    // The host's AMNode must exist before the NodeId is registered, so the NodeId always points at
    // the AMNode that stores its host's Containers.
    val amNode = getOrCreateAmNode(physicalHost)
    registerNodeIdIfAbsent(container.getNodeId, amNode)
    amNode.containerLaunched(container.getId, taskScheduler, allocatedNonNativeResource)
  }

  private def containerCompleted(container: Container, physicalHost: String, reservedInResourceScheduler: Boolean) = {

    val amNode = getAmNode(container.getNodeId)
    if (amNode.isDefined) {
      // The returned flag says whether the AMNode has no Containers left, and it decides the
      // removal below.
      val isAmNodeEmpty = amNode.get.containerCompleted(container.getId)

      // This local value shadows the constructor flag: the Container's own type decides the
      // Kubernetes cleanup, not how the tracker was configured.
      val isInKubernetes = container.isInstanceOf[K8sContainer]
      if (isInKubernetes) {
        // unregister the NodeId of the completed Container
        nodes.remove(container.getNodeId)
        LOG.info(s"AMNode for ContainerWorker unregistered on K8s: ${container.getNodeId}, $reservedInResourceScheduler")
      }

      // A host entry is dropped only when it is empty and has no reservation in the resource
      // scheduler, so a later launch on the host starts with a fresh AMNode.
      if (isInKubernetes && isAmNodeEmpty && !reservedInResourceScheduler) {
        // keep the AMNode while it still has Containers or a reservation
        val currentAmNode = hostsMap.synchronized { hostsMap.remove(physicalHost) }
        // The host entry removed must be the same AMNode that the NodeId resolved to, which holds
        // only if physicalHost matches the one given at launch.
        assert(currentAmNode.isDefined && currentAmNode.get == amNode.get)
        LOG.info(s"AMNode for physical host unregistered on K8s: $physicalHost, ${container.getNodeId}")
      }
    } else {
      LOG.warn(s"No AMNode detected because Container did not launch: ${container.getNodeId}")
    }
  }

  private def taskAttemptPulled(nodeId: NodeId, resource: MR3Resource) = {
    val amNode = getAmNode(nodeId)
    amNode.foreach(_.taskAttemptPulled(resource))
  }

  private def taskAttemptRemoved(nodeId: NodeId, resource: MR3Resource) = {
    val amNode = getAmNode(nodeId)
    amNode.foreach(_.taskAttemptRemoved(resource))
  }

  private def taskAttemptCompleted(nodeId: NodeId, isSuccess: Boolean) = {
    val amNode = getAmNode(nodeId)
    amNode.foreach(_.taskAttemptCompleted(isSuccess))
  }

  private def deleteDagLocalDir(dagId: DAGID, userName: String, credentials: Credentials) = {
    // The values are copied under the lock, and each AMNode is then called outside it, so the slow
    // per-node work never holds hostsMap.
    val amNodes = hostsMap.synchronized { hostsMap.values.toList }
    amNodes.foreach(_.deleteDagLocalDir(dagId, userName, credentials))
  }

  private def localDirDeleted(nodeId: NodeId, dagIds: List[String]) = {
    val amNode = getAmNode(nodeId)
    amNode.foreach(_.localDirDeleted(dagIds))
  }

  private def getOrCreateAmNode(physicalHost: String): AMNode = {
    hostsMap.synchronized {
      // The lookup and the insert share one lock, so two concurrent launches on a new host cannot
      // create two AMNodes for it.
      hostsMap.getOrElse(physicalHost, {
        val newAmNode = new AMNode(physicalHost, blacklistingEnabled, maxTaskFailurePercent, maxSafePercent, minSafePercent)
        hostsMap += (physicalHost -> newAmNode)
        newAmNode
      })
    }
  }

  private def registerNodeIdIfAbsent(nodeId: NodeId, amNode: AMNode) = {
    // If the NodeId is already registered, its first AMNode is kept and the AMNode passed in is
    // ignored.
    val prev = nodes.putIfAbsent(nodeId, amNode)
    if (prev == null) {
      LOG.info(s"Added a new NodeID: $nodeId")
    }
  }

  private def getAmNode(nodeId: NodeId): Option[AMNode] =
    // The map returns null for a missing key, and Option turns that into None so callers can skip
    // unknown nodes.
    Option(nodes.get(nodeId))
}
