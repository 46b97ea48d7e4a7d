/*
 * Edge managers turn a routing event from a source-vertex task into registrations on
 * destination-vertex tasks, and tell each task how many physical inputs or outputs it has on one
 * edge. The abstract base builds one InputSpec and one OutputSpec on first request and hands that
 * same instance to every requested task index. Subclasses supply those specs, or override the
 * per-task lookup when tasks differ. The routing methods compute a destination task and input
 * index for each source output and call registerEventToLogicalInput on that task, while
 * getSrcTaskIndex maps a destination input back to its source task.
 */
package mr3.dag

import java.nio.ByteBuffer

import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.common.{ExpandLogicalOutputMetaData, Logger, LogicalOutputMetaData, MR3UncheckedException}
import mr3.api.dag.EdgeProperty
import mr3.api.worker.{InputSpec, OutputSpec}
import org.slf4j.LoggerFactory

object EdgeManager {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[EdgeManager].getSimpleName))
}

/**
 * The edge-derived fields fall back to null or 0 when edge is null, which lets
 * uninitializedEdgeManager construct this class without an edge.
 */
private[dag] abstract class EdgeManager(edge: Edge) {

  protected val srcVertex: WorkerVertex = if (edge != null) edge.srcVertex else null
  protected val destVertex: WorkerVertex = if (edge != null) edge.destVertex else null
  protected val srcVertexName: String = if (edge != null) edge.srcVertexName else null
  protected val destVertexName: String = if (edge != null) edge.destVertexName else null
  protected val srcVertexNumTasks: Int = if (edge != null) edge.srcVertexNumTasks else 0
  protected val destVertexNumTasks: Int = if (edge != null) edge.destVertexNumTasks else 0

  // created lazily and shared by all tasks
  private var commonInputSpec: Option[InputSpec] = None
  /**
   * Each cache is filled by the first getInputSpecForDestVertex or getOutputSpecForSrcVertex call
   * and reused afterwards. If the create method throws, the cache stays None and the next call
   * tries again.
   */
  private var commonOutputSpec: Option[OutputSpec] = None

  def initialize(): Unit

  /**
   * The spec is created before the list is mapped, so even an empty list triggers
   * createCommonInputSpec. Duplicate indexes collapse into one map key.
   */
  def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    val inputSpec = commonInputSpec.getOrElse {
      val newCommonInputSpec = createCommonInputSpec
      commonInputSpec = Some(newCommonInputSpec)
      newCommonInputSpec
    }
    destTaskIndexes.map { index => (index, inputSpec) }.toMap
  }

  def getOutputSpecForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    val outputSpec = commonOutputSpec.getOrElse {
      val newCommonOutputSpec = createCommonOutputSpec
      commonOutputSpec = Some(newCommonOutputSpec)
      newCommonOutputSpec
    }
    srcTaskIndexes.map { index => (index, outputSpec) }.toMap
  }

  // protected methods

  // called from getInputSpecForDestVertex()
  // default implementation throws an exception because it should never be called
  protected def createCommonInputSpec: InputSpec =
    throw new MR3UncheckedException("EdgeManager.createCommonInputSpec")

  // called from getOutputSpecForSrcVertex()
  // override to return appropriate outputDescriptor
  protected def createCommonOutputSpec: OutputSpec =
    throw new MR3UncheckedException("EdgeManager.createCommonOutputSpec")

  /**
   * Declared without a result type, so this is an abstract method returning Unit that
   * implementations fill in.
   */
  def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int)

  def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
      srcOutputIndexStart: Int, srcOutputCount: Int)

  /**
   * Inverse of the routing: given a destination task and one of its physical input indexes,
   * returns the source task that feeds that input.
   */
  @throws[Exception]
  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int

  def canSendDefinedToRequisite(numTasks: Int): Boolean
}

/**
 * Source task i feeds destination task i only, with exactly one physical input and one physical
 * output per task.
 */
private[dag] class OneToOneEdgeManager(edge: Edge, edgeProperty: EdgeProperty) extends EdgeManager(edge) {

  private[this] val numDestTaskPhysicalInputs = 1
  private[this] val numSrcTaskPhysicalOutputs = 1

  override def initialize(): Unit = {
    EdgeManager.LOG.info("OneToOneEdgeManager.initialize(): " + edge.srcVertexNumTasks + ", " + edge.destVertexNumTasks)
  }

  /** create the common InputSpec to all destination tasks */
  override protected def createCommonInputSpec: InputSpec =
    InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, numDestTaskPhysicalInputs)

  override protected def createCommonOutputSpec: OutputSpec =
    OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor, numSrcTaskPhysicalOutputs)

  /**
   * With a single physical input the destination input index is always 0, and the destination task
   * shares the source task's index. For example, source task 3 goes to destination task 3, input
   * 0.
   */
  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val destInputIndex = 0
    val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))
    val destTaskIndex = srcTaskIndex
    val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
      srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    val destInputIndex = 0
    // Every output in the range goes to the same destination task and input 0, so that task
    // receives one registration per output index.
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))
      val destTaskIndex = srcTaskIndex
      val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    // The destination index is returned unchanged as the source index, so it is checked against
    // the source vertex's task count.
    assert(0 <= destTaskIndex && destTaskIndex < edge.srcVertex.getNumTasks, edge.name + " " + destTaskIndex + " " + edge.srcVertex.getNumTasks)
    destTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}

/**
 * Source output index selects the destination task, and source task index becomes the destination
 * input index. Each destination task therefore has one input per source task, and each source task
 * has one output per destination task.
 */
private[dag] class ScatterGatherEdgeManager(edge: Edge, edgeProperty: EdgeProperty) extends EdgeManager(edge) {

  override def initialize(): Unit = {
    EdgeManager.LOG.info("ScatterGatherEdgeManager.initialize(): " + edge.srcVertexNumTasks + ", " + edge.destVertexNumTasks)
  }

  override protected def createCommonInputSpec: InputSpec =
    InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, edge.srcVertexNumTasks)

  override protected def createCommonOutputSpec: OutputSpec = {
    // The destination task count must already be known, meaning non-negative, because it fixes the
    // number of physical outputs per source task.
    assert(edge.destVertexInitialNumTasksInDefined >= 0, edge.name + " " + edge.destVertexInitialNumTasksInDefined)
    OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor, edge.destVertexInitialNumTasksInDefined)
  }

  /**
   * Example: source task 2, output 5 registers on destination task 5 at input index 2.
   */
  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
    val destTaskIndex = srcOutputIndex
    val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
    srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
      val destTaskIndex = srcOutputIndex
      val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    // Each physical input of a destination task corresponds to the source task with the same
    // index.
    assert(0 <= destInputIndex && destInputIndex < edge.srcVertex.getNumTasks, edge.name + " " + destTaskIndex + " " + edge.srcVertex.getNumTasks)
    destInputIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = {
    numTasks != Vertex.unknownNumTasks
  }
}

/**
 * Every destination task receives every source output, so each destination task has one input per
 * source task, while each source task writes a single physical output.
 */
private[dag] class BroadcastEdgeManager(edge: Edge, edgeProperty: EdgeProperty) extends EdgeManager(edge) {

  private[this] val numSrcTaskPhysicalOutputs = 1

  override def initialize(): Unit = {
    EdgeManager.LOG.info("BroadcastEdgeManager.initialize(): " + edge.srcVertexNumTasks + ", " + edge.destVertexNumTasks)
  }

  override def createCommonInputSpec: InputSpec = {
    InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, edge.srcVertexNumTasks)
  }

  override def createCommonOutputSpec: OutputSpec =
    OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor, numSrcTaskPhysicalOutputs)

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
    // The same message tuple is registered on each destination task in turn. If the destination
    // has zero tasks, nothing is registered.
    for (destTaskIndex <- 0 until edge.destVertexNumTasks) {
      val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)
    }
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
      srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
      for (destTaskIndex <- 0 until edge.destVertexNumTasks) {
        val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
        destTask.registerEventToLogicalInput(msg)
      }
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    assert(0 <= destInputIndex && destInputIndex < edge.srcVertex.getNumTasks, edge.name + " " + destInputIndex + " " + edge.srcVertex.getNumTasks)
    destInputIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}

/**
 * Placeholder built with a null edge, so its inherited fields are null or 0. Routing and
 * getSrcTaskIndex throw, and because the default create methods also throw, any spec request fails
 * too.
 */
private[dag] object uninitializedEdgeManager extends EdgeManager(null) {

  override def initialize(): Unit = {}

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    throw new MR3UncheckedException("uninitializedEdgeManager.routeEventToLogicalInput")
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
      srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    throw new MR3UncheckedException("uninitializedEdgeManager.routeRangeEventToLogicalInput")
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    throw new MR3UncheckedException("uninitializedEdgeManager.getSrcTaskIndex")
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = {
    numTasks != Vertex.unknownNumTasks
  }
}

/**
 * Merges runs of k consecutive initial destination tasks, where k is numInitialTasksPerDestTask,
 * into one final destination task; the last final task takes whatever remains. Inside a final
 * task, input indexes are laid out source-major as srcTaskIndex * groupSize + offset within the
 * group.
 */
private[dag] class DynamicScatterGatherEdgeManager(
  edge: Edge,
  edgeProperty: EdgeProperty,
  srcVertexNumTasks: Int,
  destVertexInitialNumTasks: Int,
  destVertexNumTasks: Int,
  numInitialTasksPerDestTask: Int) extends EdgeManager(edge) {

  /**
   * Example: 10 initial tasks, 4 final tasks and k = 3 leave 10 - 3 * 3 = 1 initial task for the
   * last group.
   */
  private[this] val numInitialTasksForLastDestTask = destVertexInitialNumTasks - (destVertexNumTasks - 1) * numInitialTasksPerDestTask
  /**
   * Spec shared by all final tasks except the last: for example, 5 source tasks with k = 3 give 15
   * physical inputs.
   */
  private[this] val commonInputSpecExceptLast = InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, edge.srcVertexNumTasks * numInitialTasksPerDestTask)

  override def initialize(): Unit = {
    EdgeManager.LOG.info("DynamicScatterGatherEdgeManager.initialize(): " + srcVertexNumTasks + " " + destVertexInitialNumTasks + " " + destVertexNumTasks + " " + numInitialTasksPerDestTask)
  }

  override protected def createCommonOutputSpec: OutputSpec = {
    assert(edge.destVertexInitialNumTasksInDefined >= 0, edge.name + " " + edge.destVertexInitialNumTasksInDefined)
    OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor, edge.destVertexInitialNumTasksInDefined)
  }

  /**
   * Replaces the cached base behaviour because the last task's input count differs. Any index at
   * or beyond destVertexNumTasks - 1 takes the last-task branch.
   */
  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    destTaskIndexes.map { index: Int =>
      if (index < destVertexNumTasks - 1)
        (index, commonInputSpecExceptLast)
      else {
        val numInitialTasksForLastDestTask = destVertexInitialNumTasks - (destVertexNumTasks - 1) * numInitialTasksPerDestTask
        val inputSpecForLast = InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, edge.srcVertexNumTasks * numInitialTasksForLastDestTask)
        (index, inputSpecForLast)
      }
    }.toMap
  }

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val (destTaskIndex, destInputIndex) = getDestTaskInputIndex(srcTaskIndex, srcOutputIndex)

    val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))
    val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
    srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    // Splits the output range into chunks at group boundaries and sends one
    // ExpandLogicalOutputMetaData per chunk. Example with k = 3, 10 initial tasks, source task 1
    // and outputs 2 to 6: output 2 goes to destination 0 with count 1 at input 5; outputs 3 to 5
    // go to destination 1 with count 3 at input 3; output 6 goes to destination 2 with count 1 at
    // input 3.
    val srcOutputIndexLimit = srcOutputIndexStart + srcOutputCount
    var currentSrcOutputIndex = srcOutputIndexStart
    while (currentSrcOutputIndex < srcOutputIndexLimit) {
      // After the first chunk, every chunk must begin exactly on a group boundary.
      assert(currentSrcOutputIndex == srcOutputIndexStart || currentSrcOutputIndex % numInitialTasksPerDestTask == 0)

      val (destTaskIndex, destInputIndexStart) = getDestTaskInputIndex(srcTaskIndex, currentSrcOutputIndex)
      // Clipping to destVertexInitialNumTasks keeps the boundary for the shorter last group inside
      // the valid output range.
      val currentSrcOutputBoundary = ((destTaskIndex + 1) * numInitialTasksPerDestTask) min destVertexInitialNumTasks
      val count = currentSrcOutputBoundary.min(srcOutputIndexLimit) - currentSrcOutputIndex
      val msg = (event, ExpandLogicalOutputMetaData(srcVertexName, currentSrcOutputIndex, destInputIndexStart, count))

      val destTask: WorkerTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)

      currentSrcOutputIndex += count
    }
    // The chunk counts must add up exactly to srcOutputCount.
    assert(currentSrcOutputIndex == srcOutputIndexLimit)
  }

  /**
   * Example with k = 3 and a last group of 1: source task 2, output 7 gives destination 2 and
   * input 2 * 3 + 1 = 7. Source task 2, output 9 gives destination 3 and input 2 * 1 + 0 = 2.
   */
  private def getDestTaskInputIndex(srcTaskIndex: Int, srcOutputIndex: Int): (Int, Int) = {
    val destTaskIndex = srcOutputIndex / numInitialTasksPerDestTask

    val numInitialTasks = getNumInitialTasks(destTaskIndex)
    val offsetForSrcOutputIndex = srcOutputIndex % numInitialTasksPerDestTask
    // The offset must fall inside the group; an output index past the end of the short last group
    // fails here.
    assert(offsetForSrcOutputIndex < numInitialTasks)
    val destInputIndex = srcTaskIndex * numInitialTasks + offsetForSrcOutputIndex
    (destTaskIndex, destInputIndex)
  }

  private def getNumInitialTasks(destTaskIndex: Int): Int = {
    if (destTaskIndex < destVertexNumTasks - 1) numInitialTasksPerDestTask else numInitialTasksForLastDestTask
  }

  /**
   * Reverses the source-major layout: input 7 in a group of 3 belongs to source task 7 / 3 = 2.
   */
  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    val numInitialTasks = getNumInitialTasks(destTaskIndex)
    val srcTaskIndex = destInputIndex / numInitialTasks
    assert(0 <= srcTaskIndex && srcTaskIndex < edge.srcVertex.getNumTasks, edge.name + " " + srcTaskIndex + " " + edge.srcVertex.getNumTasks)
    srcTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = {
    numTasks != Vertex.unknownNumTasks
  }
}

/**
 * Remaps original destination tasks onto final ones using a payload. Each final task lists the
 * original tasks it absorbs, and its inputs are laid out as position in that list *
 * srcVertexNumTasks + srcTaskIndex.
 */
class MappingEdgeManager(edge: Edge, edgeProperty: EdgeProperty, srcVertexNumTasks: Int) extends EdgeManager(edge) {

  /**
   * Both arrays stay null until initialize runs, so routing and input-spec requests need
   * initialize to run first.
   */
  var mapping: Array[Int] = null      // Array(orgDestTaskIndex) = finalDestTaskIndex
  var indexes: Array[Array[Int]] = null    // Array(finalDestTaskIndex)(numPredecessors) = orgDestTaskIndex

  /**
   * Payload layout: an int count followed by that many mapping ints, then an int count of final
   * tasks, then for each final task an int n followed by n original indexes. Calling get on the
   * descriptor throws NoSuchElementException when no plugin descriptor is set.
   */
  override def initialize(): Unit = {
    val payload: ByteBuffer = edgeProperty.edgeManagerPluginDescriptor.get.userPayload.getPayload
    // Rewinding starts reading at position 0 even if the buffer was read before.
    payload.rewind()

    val mappingLength = payload.getInt()
    mapping = Array.ofDim(mappingLength)
    for (i <- 0 until mappingLength) mapping(i) = payload.getInt()

    val indexesLength = payload.getInt()
    // The number of index lists must equal the destination task count, otherwise initialize throws
    // IllegalArgumentException.
    require(indexesLength == edge.destVertexNumTasks, s"indexesLength: ${indexesLength} != ${edge.destVertexNumTasks}")
    indexes = Array.ofDim(indexesLength)
    for (i <- 0 until indexesLength) {
      val numIndexes = payload.getInt()
      indexes(i) = Array.ofDim(numIndexes)
      for (j <- 0 until numIndexes) {
        indexes(i)(j) = payload.getInt()
      }
    }

    EdgeManager.LOG.info("MappingEdgeManager.initialize(): " + edge.srcVertexNumTasks + ", " + edge.destVertexNumTasks)
  }

  override protected def createCommonOutputSpec: OutputSpec =
    OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor, edge.destVertexInitialNumTasksInDefined)

  /**
   * A final task with m original tasks gets source task count * m inputs. An index with no entry
   * in indexes throws ArrayIndexOutOfBoundsException.
   */
  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    destTaskIndexes map { index: Int =>
      val inputSpec = InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor, edge.srcVertexNumTasks * indexes(index).length)
      (index, inputSpec)
    } toMap
  }

  /**
   * Example: with 4 source tasks, mapping(5) = 2 and indexes(2) = Array(4, 5), output 5 from
   * source task 3 lands on final task 2 at input 1 * 4 + 3 = 7.
   */
  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val orgDestTaskIndex = srcOutputIndex
    val finalDestTaskIndex = mapping(orgDestTaskIndex)
    // A linear search that yields -1 when the original task is absent from its final task's list,
    // which the assertion rejects.
    val numPredecessors = indexes(finalDestTaskIndex).indexOf(orgDestTaskIndex)
    assert(numPredecessors != -1)

    val destInputIndex = numPredecessors * srcVertexNumTasks + srcTaskIndex
    assert(destInputIndex % srcVertexNumTasks == srcTaskIndex)
    val msg = (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))

    val destTask: WorkerTask = destVertex.getTaskWithoutLock(finalDestTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
    srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    // Each output is routed on its own, because consecutive outputs can map to different final
    // tasks.
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      routeEventToLogicalInput(event, srcTaskIndex, srcOutputIndex)
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    // Reverses the layout: input 7 with 4 source tasks gives 7 % 4 = 3.
    val srcTaskIndex = destInputIndex % srcVertexNumTasks

    assert(0 <= srcTaskIndex && srcTaskIndex < edge.srcVertex.getNumTasks, edge.name + " " + srcTaskIndex + " " + edge.srcVertex.getNumTasks)
    srcTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = {
    numTasks != Vertex.unknownNumTasks
  }
}
