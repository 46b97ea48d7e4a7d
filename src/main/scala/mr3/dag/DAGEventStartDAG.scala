/*
 * Immutable DAG event holding a list of URLs, compared by value as a case class.
 */
package mr3.dag

import java.net.URL

case class DAGEventStartDAG(urlsToClassLoader: List[URL]) extends DAGEvent
