/*
 * DAG event that carries the Throwable from a failed commit.
 */
package mr3.dag

case class DAGEventCommitFailed(th: Throwable) extends DAGEvent
