/*
 * Single shared TaskStateUpdate value with no fields, visible only inside the dag package.
 */
package mr3.dag

private[dag] case object TaskStateUpdateSuccess extends TaskStateUpdate
