/*
 * Keeps a per-node map of usable resource for the worker Nodes of a Kubernetes cluster and asks
 * the resource scheduler to reschedule when that map changes. initialize() has to run before
 * replaceSnapshot or updateNode, because both subtract the limits of MR3 master Pods on a Node
 * from that Node's allocatable resource. replaceSnapshot rebuilds the whole map from a Node list,
 * while updateNode only adds Nodes not yet known. Nodes labelled as masters are left out, and
 * Nodes that are not Ready count as empty. The map, its running total and the worker limit are
 * shared state guarded by this object's monitor, and every reported total is capped by the worker
 * limit.
 */
package mr3.container.k8s

import io.fabric8.kubernetes.api.model.{Node, NodeCondition, Pod, Quantity}
import io.fabric8.kubernetes.client.KubernetesClient
import mr3.api.common.MR3Constants
import mr3.common.Utils
import mr3.common.Utils.MR3Resource
import mr3.container.ResourceScheduler.LOG
import mr3.container.{K8sResourceScheduler, ResourceSchedulerEvent}

import scala.collection.JavaConverters._

/**
  * Maintain the latest snapshot of Nodes and their available resource.
  * nodeName is used as an identifier for Node.
  * Subtract the resource reserved for master nodes.
  */
private[container] class NodesSnapshotStore(
    resourceScheduler: K8sResourceScheduler,
    k8sClient: KubernetesClient,
    initWorkerResourceLimit: MR3Resource) {

  // set by initialize()
  // Map[nodeName, resource]
  private var masterSnapshot: Map[String, MR3Resource] = _

  /**
   * Cap applied by clusterTotalResource and clusterTotalResourceForContainer; it can be replaced
   * at any time through setWorkerResourceLimit.
   */
  private var workerResourceLimit: MR3Resource = initWorkerResourceLimit

  def setWorkerResourceLimit(newWorkerResourceLimit: MR3Resource): Unit = this.synchronized {
    workerResourceLimit = newWorkerResourceLimit
  }

  // Map[nodeName, resource]
  private var snapshot: Map[String, MR3Resource] = Map.empty

  /**
   * Kept equal to the sum of snapshot values, so the totals need no refold: replaceSnapshot
   * recomputes it and updateNode adds to it.
   */
  private var snapshotResource: MR3Resource = Utils.emptyMr3Resource
  assert(snapshotResource == snapshot.values.fold(Utils.emptyMr3Resource)(_ + _))

  // initialize masterSnapshot
  def initialize(): Unit = {
    // exclude Pods being terminated
    val masterPods: Seq[Pod] = k8sClient.pods
      .withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_MASTER_ROLE)  // not a constant of K8s, but of MR3
      .list.getItems.asScala
      .filter { masterPod => masterPod.getMetadata.getDeletionTimestamp == null }

    // Sums master Pod limits per Node, e.g. two master Pods on n1 with 2048 MB and 4096 MB give n1
    // -> 6144 MB of memory.
    masterSnapshot = masterPods
      .map { pod =>
        val name = pod.getMetadata.getName
        val nodeName = pod.getSpec.getNodeName
        val phase = pod.getStatus.getPhase
        // A container without limits contributes nothing, so a master Pod with no limits reserves
        // nothing on its Node.
        val resource: MR3Resource = pod.getSpec.getContainers.asScala.map { container =>
          Option(container.getResources.getLimits) map { limits =>
            parseResource(limits.asScala.toMap)
          } getOrElse Utils.emptyMr3Resource
        }.fold(Utils.emptyMr3Resource)(_ + _)
        LOG.info(s"Master Pod detected: $name $nodeName $phase limits=$resource")
        nodeName -> resource
      }
      .groupBy(_._1)
      .mapValues(_.map(_._2))
      .mapValues(v => v.fold(Utils.emptyMr3Resource)(_ + _))

    LOG.info("Master Pods snapshot: " + masterSnapshot)
  }

  def replaceSnapshot(nodes: Seq[Node]): Unit = {
    val newRawSnapshot: Map[String, MR3Resource] =
      nodes.filterNot(isMasterNode).map { node => node.getMetadata.getName -> getResource(node) }.toMap

    // Subtracts the master reservation only on Nodes that host a master Pod.
    val newSnapshot: Map[String, MR3Resource] = newRawSnapshot map { case (nodeName, resource) =>
      val adjustedResource = masterSnapshot.get(nodeName) match {
        case Some(masterResource) => resource - masterResource
        case None => resource
      }
      nodeName -> adjustedResource
    }

    // The new map is built outside the lock; only the swap and the total are done under it, so
    // readers never see a map whose total disagrees.
    val (currentSnapshotResource, snapshotUpdated) = this.synchronized {
      val oldSnapshot = snapshot
      val oldSnapshotResource = snapshotResource

      // even when snapshot is the same, it can be outdated and we should replace it
      snapshot = newSnapshot
      snapshotResource = newSnapshot.values.fold(Utils.emptyMr3Resource)(_ + _)
      // Counts as updated only if the set of Node names or the total changes; if one Node gains
      // exactly what another loses, no Reschedule is sent.
      val updated = oldSnapshot.keySet != snapshot.keySet || oldSnapshotResource != snapshotResource
      (snapshotResource, updated)
    }

    if (snapshotUpdated) {
      LOG.info("Node snapshot updated: " + newSnapshot + " " + currentSnapshotResource)
      resourceScheduler.handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.info("Current number of Nodes: " + newSnapshot.size + " " + currentSnapshotResource)
    }
  }

  /**
   * A Node already in the snapshot is ignored here, so changes to known Nodes wait for the next
   * replaceSnapshot. Unlike replaceSnapshot, this sends Reschedule while holding the lock.
   */
  def updateNode(node: Node): Unit = this.synchronized {
    val nodeName = node.getMetadata.getName

    if (isMasterNode(node)) {
      LOG.info("Master Node detected: " + nodeInfo(node))
    } else if (!snapshot.isDefinedAt(nodeName)) {
      val rawResource = getResource(node)
      val nodeResource = masterSnapshot.get(nodeName) match {
        case Some(masterResource) => rawResource - masterResource
        case None => rawResource
      }
      snapshot += nodeName -> nodeResource
      snapshotResource += nodeResource
      LOG.info("Worker Node joined: " + nodeInfo(node) + ", adjusted Resource = " + nodeResource)
      resourceScheduler.handle(ResourceSchedulerEvent.Reschedule)
    }
  }

  /**
   * Checks only whether the label is present, whatever its value.
   */
  private def isMasterNode(node: Node): Boolean =
    node.getMetadata.getLabels.asScala.isDefinedAt("node-role.kubernetes.io/master")  // hard-coded in K8s

  def numClusterNodes: Int = this.synchronized { snapshot.size }

  def clusterTotalResource: MR3Resource = this.synchronized { snapshotResource min workerResourceLimit }

  // assume that containerResource is not zero
  def clusterTotalResourceForContainer(containerResource: MR3Resource): MR3Resource = this.synchronized {
    // Adds up, per Node, containerResource times the multiple resource / containerResource, then
    // caps the sum by workerResourceLimit.
    val sum = snapshot.values.map { resource =>
      val multiple = resource / containerResource
      containerResource * multiple
    }.fold(Utils.emptyMr3Resource)(_ + _)

    sum min workerResourceLimit
  }

  /**
   * A Node that is not Ready still gets an entry, with empty resource, so it counts toward
   * numClusterNodes.
   */
  private def getResource(node: Node): MR3Resource = {
    if (isNodeReady(node)) {
      val allocatable = node.getStatus.getAllocatable.asScala.toMap
      parseResource(allocatable)
    } else {
      Utils.emptyMr3Resource
    }
  }

  /**
   * A missing memory key gives 0 and a missing cpu key gives (0, 1).
   */
  private def parseResource(allocatable: Map[String, Quantity]): MR3Resource = {
    val memory: Long = allocatable.get("memory") map { q =>
      parseMemory(q.getAmount, q.getFormat)
    } getOrElse 0L
    // Cpu stays an amount plus a divisor, e.g. 500m gives (500, 1000) and 4 gives (4, 1).
    val (cores, divisor) = allocatable.get("cpu") map { q =>
      parseCpu(q.getAmount, q.getFormat)
    } getOrElse ((0L, 1))
    MR3Resource(memory, cores, divisor)
  }

  private def isNodeReady(node: Node): Boolean =
    node.getStatus.getConditions.asScala
      .exists { c: NodeCondition => c.getType == "Ready" && c.getStatus == "True" }

  private def nodeInfo(node: Node): String = {
    val allocatable = node.getStatus.getAllocatable.asScala
    val memory = allocatable.get("memory").map(q => q.getAmount + q.getFormat).getOrElse("(empty)")
    val cores = allocatable.get("cpu").map(q => q.getAmount + q.getFormat).getOrElse("(empty)")
    node.getMetadata.getName + ": " + memory + " " + cores + " " + isNodeReady(node)
  }

  /**
   * Both toLong and cpuDivisor can throw; either way the error is logged and the cpu counts as 0,
   * e.g. an amount of 1.5 fails toLong.
   */
  private def parseCpu(quantity: String, suffix: String): (Long, Int) = {
    try {
      (quantity.toLong, cpuDivisor(suffix))
    } catch {
      case ex: NumberFormatException =>
        LOG.error("Wrong cpu amount: " + quantity + " " + suffix, ex)
        (0L, 1)
    }
  }

  private def cpuDivisor(suffix: String): Int = {
    suffix match {
      case "" => 1
      case "m" => 1000
      case _ => throw new NumberFormatException
    }
  }

  /**
   * Multiplies before dividing, then truncates to MB, e.g. 8Gi gives 8 * 1024^3 / 1048576 = 8192,
   * while 1000Ki gives 1024000 / 1048576 = 0.
   */
  private def parseMemory(quantity: String, suffix: String): Long = {
    try {
      (quantity.toLong) * memoryUnit(suffix) / (1024 * 1024)
    } catch {
      case ex: NumberFormatException =>
        LOG.error("Wrong memory amount: " + quantity + " " + suffix, ex)
        0L
    }
  }

  /**
   * Binary suffixes are powers of 1024 and decimal ones are powers of 1000; an unknown suffix
   * throws, and parseMemory turns that into 0.
   */
  private def memoryUnit(suffix: String): Long = {
    suffix match {
      case "" => 1L
      case "Ki" => 1024L
      case "K" => 1000L
      case "Mi" => 1024 * 1024L
      case "M" => 1000 * 1000L
      case "Gi" => 1024 * 1024 * 1024L
      case "G" => 1000 * 1000 * 1000L
      case "Ti" => 1024L * 1024 * 1024 * 1024
      case "T" => 1000L * 1000 * 1000 * 1000
      case "Pi" => 1024L * 1024 * 1024 * 1024 * 1024
      case "P" => 1000L * 1000 * 1000 * 1000 * 1000
      case "Ei" => 1024L * 1024 * 1024 * 1024 * 1024 * 1024
      case "E" => 1000L * 1000 * 1000 * 1000 * 1000 * 1000
      case _ => throw new NumberFormatException  // unknown suffix
    }
  }
}
