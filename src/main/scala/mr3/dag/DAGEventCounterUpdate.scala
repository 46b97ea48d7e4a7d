/*
 * DAG event holding a map from each Tez DAGCounter to its Long update value.
 */
package mr3.dag

import org.apache.tez.common.counters.DAGCounter

case class DAGEventCounterUpdate(updates: Map[DAGCounter, Long]) extends DAGEvent
