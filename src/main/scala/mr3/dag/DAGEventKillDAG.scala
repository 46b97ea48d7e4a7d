/*
 * Field-free singleton DAG event for killing the DAG; being a case object, every use shares one
 * instance.
 */
package mr3.dag

case object DAGEventKillDAG extends DAGEvent
