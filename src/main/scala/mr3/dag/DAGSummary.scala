/*
 * Serializes a DAG's user name, configuration and status into a protobuf record and restores them,
 * pairing the decoded status with an ACL manager derived from the application master's one.
 * Decoding rebuilds the configuration only from the stored key-value pairs.
 */
package mr3.dag

import mr3.DAGRecovery.DAGSummaryProto
import mr3.api.client.{DAGState, DAGStatus, VertexStatus}
import mr3.api.common.{MR3Conf, MR3ConfBuilder, Utils}
import mr3.api.security.ACLManager

import scala.collection.JavaConverters._

private[mr3] object DAGSummary {
  /**
   * Only dagStatus is read from dagSummary; its ACL manager is not stored and is rebuilt on
   * decode.
   */
  def encode(dagUserName: String, dagConf: MR3Conf, dagSummary: DAGSummary): DAGSummaryProto = {
    val builder = DAGSummaryProto.newBuilder()
    builder
      .setDagUserName(dagUserName)
      .setDagConf(Utils.createMr3ConfProto(dagConf))
      .setDagStatus(DAGStatus.encode(dagSummary.dagStatus))
      .build()
  }

  def decode(appMasterAclManager: ACLManager, dagSummaryProto: DAGSummaryProto): DAGSummary = {
    val dagConf = new MR3ConfBuilder(loadDefaults = false)
      .setAll(dagSummaryProto.getDagConf.getConfKeyValuesList.asScala.map(kv => (kv.getKey, kv.getValue)))
      .build()
    val aclManager = new ACLManager(appMasterAclManager, dagSummaryProto.getDagUserName, dagConf)
    DAGSummary(aclManager, DAGStatus.decode(dagSummaryProto.getDagStatus))
  }
}

private[mr3] case class DAGSummary(
  aclManager: ACLManager,
  dagStatus: DAGStatus
) {
  // A status without DAG counters, or with any vertex lacking counters, fails these assertions at
  // construction.
  assert(dagStatus.counters.isDefined)
  assert(dagStatus.vertexStatusMap.forall(_._2.counters.isDefined))

  def finalState: DAGState.Value = dagStatus.state

  def vertexStatusMap: Map[String, VertexStatus] = dagStatus.vertexStatusMap
}
