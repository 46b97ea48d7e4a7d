/*
 * Answers cluster and DAG queries for the api.DAGAppContext interface. Each call reads current
 * values from the app context's resource scheduler or from the DAG's vertices, with nothing cached
 * here.
 */
package mr3.dag

import mr3.AppContext
import mr3.api
import mr3.common.Utils
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId
import org.apache.hadoop.yarn.api.records.Resource

private[dag] class DAGAppContext(minClusterResource: Resource,
                                 appContext: AppContext, dag: DAG) extends api.DAGAppContext {

  /**
   * Combines the configured minimum resource with the scheduler's current total through
   * maxAtLeast.
   */
  def clusterTotalResource: Resource =
    Utils.HadoopResource(minClusterResource)
      .maxAtLeast(appContext.resourceScheduler.clusterTotalResource)

  def numClusterNodes: Int = appContext.resourceScheduler.numClusterNodes

  def appAttemptId: ApplicationAttemptId = appContext.appAttemptId

  def getVertexNumTasks(vertexName: String): Int =
    dag.getVertex(vertexName).getNumTasks

  /**
   * Reduces each I/O statistics entry to a (dataSize, numItems) pair under the same key.
   */
  def getVertexStatistics(vertexName: String): Map[String,(Long,Long)] =
    dag.getVertex(vertexName).getVertexStatistics.ioStatisticsMap.map {
      case (k, v) => (k, (v.dataSize, v.numItems))
    }
}
