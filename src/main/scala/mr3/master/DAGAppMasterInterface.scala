/*
 * Declares what the application master offers its callers: setup and start, DAG submission, and
 * shutdown, plus queries for the master's own state, session status, progress and access lists,
 * and for DAGs by id, both running and finished. Both initialize and start are declared to raise
 * MR3Exception, and initialize may also raise IOException.
 */
package mr3.master

import java.io.IOException
import java.util.concurrent.CountDownLatch

import mr3.DAGAPI.DAGProto
import mr3.api.DAGID
import mr3.api.client.{DAGStatus, SessionStatus}
import mr3.api.common.MR3Exception
import mr3.dag.{DAG, DAGClassLoader, DAGSummary}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records._

private[master] trait DAGAppMasterInterface {
  @throws[IOException]
  @throws[MR3Exception]
  def initialize(): Unit

  @throws[MR3Exception]
  def start(): Unit

  def getAppAcls: Map[ApplicationAccessType, String]

  /**
   * Returns the lifecycle state paired with a flag, so callers get both values from one call.
   */
  def getAmState: (DAGAppMasterState.Value, Boolean)

  def getRunningDag(dagId: DAGID): Option[DAG]

  def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader

  def getDefaultDag: Option[DAG]

  def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus]

  @throws[InterruptedException]
  def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus]

  def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus]

  def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary]

  def getDefaultFinishedDagSummary: Option[DAGSummary]

  def getAllDagIdStrs: List[String]

  def getProgress: Float

  @throws[MR3Exception]
  def submitDag(dagProto: DAGProto,
                dagUserName: String,
                additionalAmLocalResources: Map[String, LocalResource],
                additionalAmCredentials: Option[Credentials]): String

  def shutdown(): Unit

  @throws[MR3Exception]
  def getSessionStatus: SessionStatus.Value

  /**
   * The worker count depends on the task memory given in megabytes.
   */
  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def getCountDownLatch: Option[CountDownLatch]
}
