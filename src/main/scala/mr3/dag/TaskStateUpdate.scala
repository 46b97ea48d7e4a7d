/*
 * Memberless marker trait for task state updates, visible only inside mr3.dag.
 */
package mr3.dag

private[dag] trait TaskStateUpdate
