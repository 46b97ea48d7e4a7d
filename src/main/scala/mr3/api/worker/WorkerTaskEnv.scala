/*
 * Declares container controls that shut down the whole container, one DAG or one vertex, plus a
 * task runtime lifecycle.
 */
package mr3.api.worker

trait ContainerWorkerEnv {
  def containerId: String
  def shutdown(): Unit
  def shutdownDag(dagIdId: Int): Unit
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit
  def isInKubernetes: Boolean
}

trait RuntimeTaskEnv {
  def initialize(): Unit
  def close(): Unit
}
