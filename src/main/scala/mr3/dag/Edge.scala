/*
 * Models one DAG edge between two worker vertices, holding its current edge property and the edge
 * manager built from it, and hands routing and spec queries to that manager. Edge.apply creates
 * it, then setSrcDestVertex attaches both vertices, which must happen before a manager is built
 * because building reads vertex task counts. setEdgeProperty or setEdgeManager builds and
 * initializes a new manager, then swaps property and manager together under a write lock. Readers
 * take the read lock, and the spec and routing queries assert that a real manager has replaced the
 * uninitialized sentinel.
 */
package mr3.dag

import mr3.api.EdgeRuntime
import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.common._
import mr3.api.dag._
import mr3.api.worker.{GroupInputSpec, InputSpec, OutputSpec}
import mr3.common.Utils
import mr3.MR3Runtime
import org.slf4j.LoggerFactory

private[dag] trait EdgeMode
case object PullEdge extends EdgeMode
case object PushEdge extends EdgeMode

/**
 * Edge contract: vertices are bound once, the property and manager can be replaced at runtime, and
 * queries go to whichever manager is current.
 */
private[mr3] trait Edge extends EdgeRuntime {
  def srcVertex: WorkerVertex

  def destVertex: WorkerVertex

  def dag: DAG

  def mode: EdgeMode

  def initEdgeProperty: EdgeProperty

  def name: String

  def setSrcDestVertex(srcVertex: WorkerVertex, destVertex: WorkerVertex): Unit

  def isInitialized: Boolean

  @throws[AMEdgeManagerException]
  def setEdgeProperty(newEdgeProperty: EdgeProperty): Unit
  @throws[AMEdgeManagerException]
  def setEdgeManager(newEdgeManagerPluginDescriptor: EdgeManagerPluginDescriptor): Unit

  def getEdgeProperty: EdgeProperty

  def getInputSpecsForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec]

  def getOutputSpecsForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec]

  def sendEventToLogicalInput(srcTaskIndex: Int, msgs: Iterable[(RouteEvent, RouteLogicalInputMetaData)]): Unit

  private[dag] def canSendDefinedToRequisite(numTasks: Int): Boolean

  @throws[Exception]
  private[dag] def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int
}

object Edge {
  /**
   * Named by the simple class name, so log lines show "Edge" and not the package path.
   */
  val LOG = Logger(LoggerFactory.getLogger(classOf[Edge].getSimpleName))

  def apply(dag: DAG, mode: EdgeMode, edgeProperty: EdgeProperty, name: String): Edge =
    new EdgeImpl(dag, mode, edgeProperty, name)
}

private [dag] class EdgeImpl(val dag: DAG, val mode: EdgeMode, val initEdgeProperty: EdgeProperty, val name: String) extends Edge {

  import Edge._

  // Stays null until setSrcDestVertex runs, so the derived name and task-count accessors below
  // fail if called earlier.
  var srcVertex: WorkerVertex = _

  var destVertex: WorkerVertex = _

  def srcVertexName = srcVertex.seedName

  def destVertexName = destVertex.seedName

  def srcVertexNumTasks = srcVertex.getNumTasks

  def destVertexNumTasks = destVertex.getNumTasks

  def destVertexInitialNumTasksInDefined = destVertex.getInitialNumTasksInDefined

  def dagUgi = dag.dagUgi

  // The asserts allow calling again with the same vertices but reject binding the edge to
  // different ones.
  def setSrcDestVertex(srcVertex: WorkerVertex, destVertex: WorkerVertex): Unit = {
    assert(this.srcVertex == null || this.srcVertex == srcVertex)
    assert(this.destVertex == null || this.destVertex == destVertex)
    this.srcVertex = srcVertex
    this.destVertex = destVertex
  }

  // Guards edgeProperty and edgeManager as one pair, so a reader never sees a property next to a
  // manager built from another property.
  private[this] val emLock = Utils.createReadWriteLock()

  def isInitialized: Boolean = emLock.read { this.edgeManager != uninitializedEdgeManager }

  def setEdgeProperty(newEdgeProperty: EdgeProperty): Unit = {
    // The manager is built and initialized before taking the lock, so a failure here leaves the
    // old property and manager in place and readers are not blocked meanwhile.
    val em = createEdgeManager(newEdgeProperty)
    em.initialize()

    emLock.write {
      this.edgeProperty = newEdgeProperty
      this.edgeManager = em
    }

    LOG.info(s"Edge.setEdgeProperty(): $name ${newEdgeProperty.dataMovementType}")
  }

  def setEdgeManager(newEdgeManagerPluginDescriptor: EdgeManagerPluginDescriptor): Unit = {
    // Copies the current property with only the plugin descriptor replaced, so setEdgeProperty
    // must have run first.
    val currentEdgeProperty = emLock.read { this.edgeProperty }
    val newEdgeProperty = currentEdgeProperty.copy(edgeManagerPluginDescriptor = Some(newEdgeManagerPluginDescriptor))
    val em = createEdgeManager(newEdgeProperty)
    em.initialize()

    emLock.write {
      this.edgeProperty = newEdgeProperty
      this.edgeManager = em
    }

    LOG.info(s"Edge.setEdgeManager(): $name $newEdgeManagerPluginDescriptor")
  }

  @throws[AMEdgeManagerException]
  private def createEdgeManager(ep: EdgeProperty): EdgeManager = ep.dataMovementType match {
    case EdgeMovementOneToOne =>
      new OneToOneEdgeManager(this, ep)

    case EdgeMovementBroadcast =>
      new BroadcastEdgeManager(this, ep)

    case EdgeMovementScatterGather =>
      new ScatterGatherEdgeManager(this, ep)

    case EdgeMovementCustom =>
      // Debug-only check that the manager is created while running as the DAG's user.
      if (Edge.LOG.isDebugEnabled) {
        val currentUser = Utils.getCurrentUser()
        assert(currentUser == dagUgi)
      }

      ep.edgeManagerPluginDescriptor.map { edgeManagerPluginDescriptor =>
        try {
          edgeManagerPluginDescriptor.className match {
            // Built-in custom managers are matched by class name and constructed directly, without
            // loading a plugin.
            case className if className == classOf[MappingEdgeManager].getName =>
              new MappingEdgeManager(this, ep, srcVertexNumTasks)

            case className if className == classOf[DynamicScatterGatherEdgeManager].getName =>
              // the payload holds the number of initial tasks per destination task
              val payload = edgeManagerPluginDescriptor.userPayload.getPayload
              // Rewind makes getInt read the first four bytes whatever position earlier reads left
              // the buffer at.
              payload.rewind()
              val numInitialTasksPerDestTask = payload.getInt
              new DynamicScatterGatherEdgeManager(this, ep, srcVertexNumTasks,
                destVertexInitialNumTasksInDefined,
                destVertexNumTasks, numInitialTasksPerDestTask)

            case _ =>
              // Other class names are loaded through the runtime environment, and the plugin is
              // initialized before it is wrapped.
              val newPlugin = MR3Runtime.env.getEdgeManagerPlugin(this, edgeManagerPluginDescriptor)
              newPlugin.initialize()
              new CustomEdgeManager(this, ep, newPlugin)
          }
        } catch {
          // Any failure, including plugin loading or initialization, is rethrown with the edge
          // name and descriptor attached.
          case e: Throwable =>
            throw new AMEdgeManagerException(s"createEdgeManager(): $name $edgeManagerPluginDescriptor", e)
        }
      }.getOrElse(uninitializedEdgeManager)
  }

  private[this] var edgeProperty: EdgeProperty = _

  // Sentinel meaning no usable manager yet; isInitialized and the asserts compare against it.
  private[this] var edgeManager: EdgeManager = uninitializedEdgeManager

  def getEdgeProperty: EdgeProperty = emLock.read { edgeProperty }

  def getInputSpecsForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = emLock.read {
    assert(edgeManager != uninitializedEdgeManager)
    edgeManager.getInputSpecForDestVertex(destTaskIndexes)
  }

  def getOutputSpecsForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = emLock.read {
    assert(edgeManager != uninitializedEdgeManager)
    edgeManager.getOutputSpecForSrcVertex(srcTaskIndexes)
  }

  def sendEventToLogicalInput(srcTaskIndex: Int, msgs: Iterable[(RouteEvent, RouteLogicalInputMetaData)]): Unit = emLock.read {
    assert(edgeManager != uninitializedEdgeManager)
    // A composite metadata entry routes a range of source outputs given by a start index and a
    // count, and a unit entry routes a single output index.
    msgs.foreach { msg => msg._2 match {
      case cd: LogicalOutputCompositeMetaData =>
        edgeManager.routeRangeEventToLogicalInput(msg._1, srcTaskIndex, cd.srcOutputIndexStart, cd.count)

      case od: LogicalOutputUnitMetaData =>
        edgeManager.routeEventToLogicalInput(msg._1, srcTaskIndex, od.srcOutputIndex)
    }}
  }

  // Unlike the spec queries, this has no assert and asks whichever manager is current, the
  // sentinel included.
  def canSendDefinedToRequisite(numTasks: Int): Boolean = emLock.read {
    this.edgeManager.canSendDefinedToRequisite(numTasks)
  }

  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = emLock.read {
    this.edgeManager.getSrcTaskIndex(destTaskIndex, destInputIndex)
  }

  // Read straight from the destination vertex without taking the edge lock.
  def destVertexGroupInputSpecs: List[GroupInputSpec] = this.destVertex.groupInputSpecs
}
