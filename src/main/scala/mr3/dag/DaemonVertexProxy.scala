/*
 * Keeps, keyed by vertex id, the daemon vertex named daemonVertexName from each DAG that joins,
 * and passes every user-code event to all of them. When a DAG leaves, its entries are dropped.
 */
package mr3.dag

import java.util.concurrent.ConcurrentHashMap

import mr3.api.{DAGID, VertexID}

import scala.collection.JavaConverters._

private[dag] class DaemonVertexProxy(daemonVertexName: String) {

  private[this] val daemonVertices = new ConcurrentHashMap[VertexID, DaemonVertex]

  def notifyDagJoining(daemonVertexMap: Map[String, DaemonVertex]): Unit = {
    assert(daemonVertexMap.isDefinedAt(daemonVertexName), s"$daemonVertexName ${daemonVertexMap}")
    val daemonVertex = daemonVertexMap(daemonVertexName)
    daemonVertices.put(daemonVertex.vertexId, daemonVertex)
  }

  def notifyDagLeaving(dagId: DAGID): Unit = {
    // Removing entries during this loop is allowed by ConcurrentHashMap's weakly consistent
    // iterators.
    daemonVertices.keys.asScala.foreach { vertexId =>
      if (vertexId.dagId == dagId) daemonVertices.remove(vertexId)
    }
  }

  def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit = {
    daemonVertices.values.asScala.foreach(_.handle(event))
  }
}
