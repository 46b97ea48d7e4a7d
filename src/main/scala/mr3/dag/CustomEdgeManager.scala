/*
 * Adapts a pluggable edge plugin to the edge manager interface. Task specs are built from the
 * plugin's per-task counts of physical inputs and outputs, and they are cached by that count. An
 * event from one source output is routed in one of two ways. If the plugin supports on-demand
 * routing, it is asked once per destination task. Otherwise it hands back a routing table. Each
 * route becomes (event, metadata) messages naming the source vertex, source output and destination
 * input, which are registered on the destination task. Input read failures are mapped back to a
 * source task through the same plugin.
 */
package mr3.dag

import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.common.LogicalOutputMetaData
import mr3.api.dag.EdgeManagerPlugin
import mr3.api.dag.EdgeProperty
import mr3.api.worker.InputSpec
import mr3.api.worker.OutputSpec
import mr3.common.Utils
import mr3.dag.EdgeManager.LOG
import scala.collection.mutable

private[dag] class CustomEdgeManager(edge: Edge, edgeProperty: EdgeProperty,
                                     plugin: EdgeManagerPlugin) extends EdgeManager(edge) {
  // specs are shared among tasks with the same number of physical inputs/outputs
  private[this] val inputSpecMap = mutable.Map.empty[Int, InputSpec]
  private[this] val outputSpecMap = mutable.Map.empty[Int, OutputSpec]

  def initialize(): Unit = {
    // The user check runs only when debug logging is enabled, because the disjunction
    // short-circuits otherwise.
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == edge.dagUgi)
    // Requires the edge property to hold a plugin descriptor; here it is fetched only to be
    // logged.
    val descriptor = edgeProperty.edgeManagerPluginDescriptor.get
    LOG.info(s"CustomEdgeManager: ${edge.srcVertexName} to ${edge.destVertexName} $descriptor")
  }

  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int,InputSpec] =
    destTaskIndexes.map { index =>
      val numDestTaskInputs: Int = plugin.getNumDestTaskPhysicalInputs(index)
      // The key is the input count, not the task index, so tasks 0 and 1 that both report 3 inputs
      // get the same InputSpec instance. A new spec is built only on a cache miss. Repeated
      // indexes in destTaskIndexes collapse into one entry in the result.
      val inputSpec = inputSpecMap.getOrElseUpdate(numDestTaskInputs, {
        new InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor,
          numDestTaskInputs)
      })
      (index, inputSpec)
    }.toMap

  override def getOutputSpecForSrcVertex(srcTaskIndexes: List[Int]): Map[Int,OutputSpec] =
    srcTaskIndexes.map { index =>
      val numSrcTaskOutputs: Int = plugin.getNumSrcTaskPhysicalOutputs(index)
      // Mirrors the input side, keyed by output count, so source tasks with equal output counts
      // share one OutputSpec.
      val outputSpec = outputSpecMap.getOrElseUpdate(numSrcTaskOutputs, {
        new OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor,
          numSrcTaskOutputs)
      })
      (index, outputSpec)
    }.toMap

  def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    LOG.debug(s"routeEventToLogicalInput() ${edge.srcVertex.seedName} to ${edge.destVertex.seedName}: $srcTaskIndex $srcOutputIndex")
    // The on-demand branch makes one plugin call for every destination task. Only the second
    // element of the route metadata, the input indexes, is used. A task with no matching inputs
    // still gets a call with an empty message list.
    if (plugin.supportOnDemand) {
      // ask the plugin for the route to every destination task
      val numDestTasks: Int = edge.destVertex.getNumTasks
      var destTaskIndex = 0
      while (destTaskIndex < numDestTasks) {
        val routeMetaData = plugin.getRouteMetaDataForEventToLogicalInput(srcTaskIndex, srcOutputIndex, destTaskIndex)
        val destInputIndexes = routeMetaData._2
        routeMessagesToDestTask(event, srcOutputIndex, (destTaskIndex, destInputIndexes))
        destTaskIndex += 1
      }
    } else {
      // The table lists only the (destination task, input indexes) pairs that receive this
      // output's event.
      val destTaskIndexInputIndexes =
        plugin.getRoutingTableForEventToLogicalInput(srcTaskIndex, srcOutputIndex)
      destTaskIndexInputIndexes.foreach {
        destTaskIndexInputIndex =>
          routeMessagesToDestTask(event, srcOutputIndex, destTaskIndexInputIndex)
      }
    }
  }

  def routeRangeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int,
                                    srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    LOG.debug(s"routeRangeEventToLogicalInput() ${edge.srcVertex.seedName} to ${edge.destVertex.seedName}: $srcTaskIndex $srcOutputIndexStart $srcOutputCount")
    if (plugin.supportOnDemand) {
      val numDestTasks: Int = edge.destVertex.getNumTasks
      var destTaskIndex = 0
      // The loop is task-major. For example, start 2, count 3 and 4 destination tasks give outputs
      // 2, 3 and 4 for each task, which is 12 plugin calls. A count of 0 routes nothing.
      while (destTaskIndex < numDestTasks) {
        var srcOutputIndex = srcOutputIndexStart
        while (srcOutputIndex < srcOutputIndexStart + srcOutputCount) {
          val routeMetaData = plugin.getRouteMetaDataForEventToLogicalInput(srcTaskIndex, srcOutputIndex, destTaskIndex)
          val destInputIndexes = routeMetaData._2
          routeMessagesToDestTask(event, srcOutputIndex, (destTaskIndex, destInputIndexes))
          srcOutputIndex += 1
        }
        destTaskIndex += 1
      }
    } else {
      // One routing table is fetched per source output, in output order.
      var srcOutputIndex = srcOutputIndexStart
      while (srcOutputIndex < srcOutputIndexStart + srcOutputCount) {
        val destTaskIndexInputIndexes =
          plugin.getRoutingTableForEventToLogicalInput(srcTaskIndex, srcOutputIndex)
        destTaskIndexInputIndexes.foreach {
          destTaskIndexInputIndex =>
            routeMessagesToDestTask(event, srcOutputIndex, destTaskIndexInputIndex)
        }
        srcOutputIndex += 1
      }
    }
  }

  /**
   * Builds one message per destination input index. All the messages carry the same event and
   * differ only in their metadata.
   */
  private def routeMessagesToDestTask(event: RouteEvent, srcOutputIndex: Int,
                                      destTaskIndexInputIndexes: (Int,Iterable[Int])): Unit = {
    val (destTaskIndex, destInputIndexes) = destTaskIndexInputIndexes
    val destTask = destVertex.getTaskWithoutLock(destTaskIndex)
    val messages = destInputIndexes.map {
      case destInputIndex =>
        val outputMetaData = new LogicalOutputMetaData(srcVertexName, srcOutputIndex,
          destInputIndex)
        (event, outputMetaData)
    }
    destTask.registerRangeEventToLogicalInput(messages)
  }

  /**
   * Read-failure recovery relies entirely on the plugin's inverse mapping from a destination input
   * to its source task.
   */
  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int =
    plugin.getSrcTaskIndexForInputReadFailure(destTaskIndex, destInputIndex)

  /**
   * Returns true for any task count.
   */
  def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}
