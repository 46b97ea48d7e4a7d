/*
 * Defines the runtime contract for a vertex whose tasks run in a container group: its root inputs,
 * its task event dispatcher, edge maps to neighbouring worker vertices, output committers split
 * into shared (per group) and unshared, task lookup, a priority that can change, and ancestor and
 * descendant ids. The companion's apply builds such a vertex from a DAGAPI.VertexProto by wrapping
 * the proto in a WorkerVertexProtoSeed and handing that seed to WorkerVertexImpl.
 */
package mr3.dag

import mr3._
import mr3.api.dag.OutputCommitter
import mr3.common.AsyncHandling
import mr3.api.{VertexID, WorkerVertexRuntime}
import mr3.api.dag.RootInput
import mr3.api.worker.GroupInputSpec

private[mr3] trait WorkerVertex extends Vertex with WorkerVertexRuntime {
  def rootInputDescriptors: Map[String, RootInput]
  def taskEventDispatcher: TaskEventDispatcher
  private[dag] def inputVertices: Map[WorkerVertex, Edge]
  private[dag] def outputVertices: Map[WorkerVertex, Edge]
  /**
   * The neighbour maps are keyed by the adjacent WorkerVertex and hold the connecting Edge; apply
   * does not take them, so they are assigned through these setters.
   */
  def setInputVertices(inputVertices: Map[WorkerVertex, Edge]): Unit
  def setOutputVertices(outputVertices: Map[WorkerVertex, Edge]): Unit

  def addSharedOutputs(outputs: List[String]): Unit

  def inputVerticesCount: Int

  // no lock held
  def getTaskWithoutLock(taskIndex: Int): WorkerTask

  /**
   * Shared committers are selected by group name and a list of output names, and are returned as
   * name and committer pairs like the unshared ones.
   */
  def getSharedOutputCommitters(groupName: String, outputNames: List[String]): List[(String, OutputCommitter)]
  def getUnsharedOutputCommitters: List[(String, OutputCommitter)]

  def getTask(taskIndex: Int): WorkerTask

  def defaultContainerContext: ContainerContext

  // may change over time
  def priority: Int

  private[dag] def updatePriority(newPriority: Int): Unit

  private[dag] def hasUniqueOneToOneInputEdge: Boolean

  def allAncestorVertexIds: Set[VertexID]

  def allDescendentVertexIds: Set[VertexID]

  private[dag] def isClosing: Boolean
}

private[dag] object WorkerVertex {
  def apply(
    vertexId: VertexID,
    vertexProto: DAGAPI.VertexProto,
    appContext: AppContext,
    dag: DAG,
    containerGroup: ContainerGroup,
    commitVertexOutputs: Boolean,
    groupInputSpecs: List[GroupInputSpec]
  ) : WorkerVertex = {
    val workerVertexSeed = new WorkerVertexProtoSeed(vertexProto)
    // AsyncHandling is mixed in here at the creation site, so every vertex that apply returns
    // carries AsyncHandling typed on VertexEvent.
    val vertex = new WorkerVertexImpl(vertexId, workerVertexSeed, appContext, dag, containerGroup, commitVertexOutputs, groupInputSpecs) with AsyncHandling[VertexEvent]
    vertex
  }
}
