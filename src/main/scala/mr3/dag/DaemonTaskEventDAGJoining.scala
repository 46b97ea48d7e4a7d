/*
 * Daemon task event that carries only the DAGID of one DAG.
 */
package mr3.dag

import mr3.api.DAGID

case class DaemonTaskEventDAGJoining(dagId: DAGID) extends DaemonTaskEvent
