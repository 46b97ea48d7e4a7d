/*
 * Declares the closed set of events dispatched to the DAG app master, covering DAG submission and
 * completion, shutdown requests and resource scheduler errors.
 */
package mr3.master

import mr3.api.DAGID
import mr3.common.DispatchEvent
import org.apache.hadoop.security.Credentials

/**
 * Being sealed, every subtype sits in this file, so the compiler can flag matches that miss a
 * case.
 */
private[mr3] sealed trait DAGAppMasterEvent extends DispatchEvent

case class DAGAppMasterEventNewDAGSubmitted(dagId: DAGID) extends DAGAppMasterEvent

case class DAGAppMasterEventDAGFinished(
  dagId: DAGID, userName: String, credentials: Credentials, 
  isTrivialDag: Boolean, creatorDagIds: Seq[DAGID]) extends DAGAppMasterEvent

case object DAGAppMasterEventShutdownRequest extends DAGAppMasterEvent

case object DAGAppMasterEventResourceSchedulerError extends DAGAppMasterEvent

case object DAGAppMasterEventGracefulShutdown extends DAGAppMasterEvent
