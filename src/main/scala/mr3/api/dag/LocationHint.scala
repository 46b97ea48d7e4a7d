/*
 * Describes where a vertex's tasks should run, either as host and rack lists or as a reference to
 * another vertex's task, and turns protobuf hints into host/rack hints. Decoding rewrites host
 * entries according to the shared worker mode, so that mode has to be assigned before any decode
 * call.
 */
package mr3.api.dag

import java.nio.ByteBuffer

import collection.JavaConverters._
import mr3.DAGAPI
import mr3.api.common.MR3Constants
import mr3.common.Utils

case class VertexLocationHint(taskLocationHints: Array[TaskLocationHint]) {
  override def toString: String = s"VertexLocationHint[${taskLocationHints.mkString(",")}]"
}

sealed trait TaskLocationHint

/**
  * The decoder should take out host addresses for Kubernetes or host names for YARN.
  */
private[mr3] object TaskLocationHint {
  /**
   * Unset or unrecognized modes make convertHosts return no hosts at all.
   */
  var workerMode: String = _

  def convertHosts(hosts: Seq[String]): Seq[String] =
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        hosts flatMap (Utils.hostNameToHostAddress(_))   // host names that cannot be resolved are dropped
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        hosts map (Utils.hostAddressToHostName(_))
      case _ =>
        Seq.empty
    }

  /**
   * A missing anyHost field counts as true, so an empty proto decodes like unknown.
   */
  def decode(proto: DAGAPI.TaskLocationHintProto): TaskLocationHintHostRack = {
    TaskLocationHintHostRack(
      convertHosts(proto.getHostsList.asScala),
      proto.getRacksList.asScala.map(Utils.intern(_)),
      if (proto.hasAnyHost) proto.getAnyHost else true)
  }

  // accept any resource (possibly on a different rack)
  val unknown = TaskLocationHintHostRack(Seq.empty, Seq.empty, anyHost = true)
}

case class TaskLocationHintHostRack(hosts: Seq[String], racks: Seq[String], anyHost: Boolean) extends TaskLocationHint {
  // Every hint must allow some placement; for example, no hosts, no racks and anyHost false
  // throws.
  assert (!hosts.isEmpty || !racks.isEmpty || anyHost)

  // TODO: if anyHost is false, discard racks

  def +(that: TaskLocationHintHostRack) = TaskLocationHintHostRack(
    this.hosts ++ that.hosts,
    this.racks ++ that.racks,
    this.anyHost || that.anyHost)

  def containsHost(host: String): Boolean = hosts contains host
  def containsRack(rack: String): Boolean = racks contains rack
}

case class TaskLocationHintTask(vertexName: String, taskIndex: Int) extends TaskLocationHint

case class TaskWithLocationHint(taskIndex: Int, taskLocationHint: Option[TaskLocationHint], payload: Option[ByteBuffer] = None)
