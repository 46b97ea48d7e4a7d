/*
 * Marker trait that makes DAG events dispatchable, visible throughout package mr3.
 */
package mr3.dag

import mr3.common.DispatchEvent

private[mr3] trait DAGEvent extends DispatchEvent
