/*
 * Bundles per-DAG container settings: a reuse policy checked when built, JVM options and
 * environment, and the DAG's identity and user, whose credentials are read from that user's UGI.
 */
package mr3.dag

import mr3.api.DAGID
import org.apache.hadoop.security.{Credentials, UserGroupInformation}

sealed private[mr3] trait ContainerReuseType
case object CrossDAGContainerReuse extends ContainerReuseType
case object IntraDAGContainerReuse extends ContainerReuseType
case object NoContainerReuse extends ContainerReuseType

// mixing task attempts is only allowed with cross-DAG container reuse
private[mr3] case class ContainerReuseConfig(reuseType: ContainerReuseType, mixTaskAttempts: Boolean) {
  // Checked on construction: ContainerReuseConfig(IntraDAGContainerReuse, true) throws
  // AssertionError, while any reuse type with false passes.
  assert(reuseType == CrossDAGContainerReuse || !mixTaskAttempts)
}

private[mr3] case class ContainerOptionEnv(javaOpts: String, environment: Map[String, String])

private[mr3] case class ContainerContext(initialReuseConfig: ContainerReuseConfig,
                                         containerOptionEnv: ContainerOptionEnv,
                                         dagId: DAGID,
                                         dagUgi: UserGroupInformation,
                                         dagUserName: String) {
  /**
   * Not stored; taken from dagUgi on every call.
   */
  def dagCredentials: Credentials = dagUgi.getCredentials
}
