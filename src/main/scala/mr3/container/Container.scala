/*
 * Models local, YARN and Kubernetes containers behind one Container interface, each identified by
 * a ContainerID. The ID's string form is a two-character prefix plus the kind's own id, and
 * fromString parses that form back. Containers report their resource, node, priority and a logical
 * host, which hintHosts combines into location hints. Kubernetes ids also convert to and from
 * worker pod names.
 */
package mr3.container

import mr3.common.Utils
import mr3.api.common.MR3Constants
import mr3.master.DAGAppMaster
import org.apache.hadoop.yarn.api.records.ContainerId
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.hadoop.yarn.api.records.Priority
import org.apache.hadoop.yarn.api.records.Token

private[mr3] sealed trait ContainerID {
}

private[mr3] object ContainerID {
  val localPrefix = "L@"
  val yarnPrefix = "Y@"
  val k8sPrefix = "K@"
  // Equal prefix lengths let fromString strip any prefix with one substring call.
  assert(localPrefix.length == yarnPrefix.length && localPrefix.length == k8sPrefix.length)
  private val prefixLength = localPrefix.length

  val prefixInContainerWorkerEnv = "container"

  def fromString(str: String): ContainerID = {
    // For example, "K@7" gives K8sContainerID(7) and "L@3" gives LocalContainerID(3); a string
    // with none of the prefixes fails this assert, and a non-numeric local or K8s suffix makes
    // toLong throw NumberFormatException.
    assert (str.startsWith(localPrefix) || str.startsWith(yarnPrefix) || str.startsWith(k8sPrefix), str)
    if (str.startsWith(localPrefix))
      LocalContainerID(str.substring(prefixLength).toLong)
    else if (str.startsWith(yarnPrefix))
      YarnContainerID(ContainerId.fromString(str.substring(prefixLength)))
    else
      K8sContainerID(str.substring(prefixLength).toLong)
  }

  def toPrometheusLabel(str: String): String = {
    // Local ids are rejected here; for example, "K@7" becomes "K_7".
    assert (str.startsWith(yarnPrefix) || str.startsWith(k8sPrefix), str)
    str.replace('@', '_')
  }
}

case class LocalContainerID(id: Long) extends ContainerID {
  override def toString: String = {
    ContainerID.localPrefix + id.toString
  }
}

case class YarnContainerID(id: ContainerId) extends ContainerID {
  override def toString: String = {
    ContainerID.yarnPrefix + id.toString
  }
}

case class K8sContainerID(id: Long) extends ContainerID {
  // A negative id fails at construction, so fromString("K@-1") throws here.
  assert(id >= 0, id)

  def podName: String = {
    MR3Constants.KUBERNETES_POD_WORKER_NAME_PREFIX + "-" + DAGAppMaster.attemptPrefix + "-" + id
  }

  override def toString: String = {
    ContainerID.k8sPrefix + id.toString
  }
}

object K8sContainerID {
  def idFromPodName(podName: String): Long = {
    // Takes the third dash-separated field as the id, which reverses podName only when neither the
    // worker name prefix nor attemptPrefix contains a dash.
    podName.split("-")(2).toLong
  }
}

private[mr3] sealed trait Container {
  def getId: ContainerID
  def getResource: Utils.MR3Resource
  def getNodeId: NodeId
  def getPriority: Priority
  def isLocalContainer: Boolean
  def getLogicalHost: String
}

private[mr3] object Container {
  // logicalHost is added only if it differs from the host of nodeId
  def hintHosts(nodeId: NodeId, logicalHost: String): Seq[String] = {
    val nodeIdHost = nodeId.getHost
    // For example, host "n1" with logical host "n1" gives Seq("n1"), while "n1" with "L@3" gives
    // both.
    if (nodeIdHost == logicalHost)
      Seq(nodeIdHost)
    else
      Seq(nodeIdHost, logicalHost)
  }
}

private[mr3] class LocalContainer(id: LocalContainerID, resource: Utils.MR3Resource, priority: Priority) extends Container {
  override def getId = id
  def getResource = resource
  def getPriority = priority
  def getNodeId = LocalContainer.nodeId
  def isLocalContainer = true
  def getLogicalHost = id.toString
}

private[mr3] object LocalContainer {
  val host = "127.0.0.1"
  val nodeId = NodeId.newInstance(host, 0)
}

private[mr3] class YarnContainer(requestedResource: Utils.MR3Resource, val container: org.apache.hadoop.yarn.api.records.Container) extends Container {
  // The granted memory must cover the request, but getResource reports the requested amount rather
  // than the allocation.
  assert (requestedResource.memoryMb <= container.getResource.getMemorySize)
  private val containerId = YarnContainerID(container.getId)
  override def getId = containerId
  def getResource = requestedResource
  def getNodeId = container.getNodeId
  def getPriority = container.getPriority
  def isLocalContainer = false
  def getLogicalHost = container.getId.toString

  def getContainerToken: Token = container.getContainerToken
}

private[mr3] class K8sContainer(
  id: K8sContainerID,
  resource: Utils.MR3Resource,
  priority: Priority,
  nodeId: NodeId) extends Container {

  override def getId = id
  def getResource = resource
  def getNodeId = nodeId
  def getPriority = priority
  def isLocalContainer = false
  /**
   * The logical host equals the node host, so hintHosts returns a single host for these
   * containers.
   */
  def getLogicalHost = nodeId.getHost
}
