/*
 * Field-free singleton DAG event marking a successful commit; every use shares one instance.
 */
package mr3.dag

case object DAGEventCommitSucceeded extends DAGEvent
