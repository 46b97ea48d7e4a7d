/*
 * Adapts a DAGAPI.VertexProto to WorkerVertexSeed by decoding fields on demand. Each accessor
 * reads the proto again on every call and caches nothing. Root inputs and leaf outputs become maps
 * keyed by their interned names, and an input initializer or output committer is present only when
 * the proto carries one.
 */
package mr3.dag

import mr3._
import mr3.api.dag._
import mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor, ProcessorDescriptor}
import mr3.common.Utils

import scala.collection.JavaConverters._

private[dag] class WorkerVertexProtoSeed(vertexProto: DAGAPI.VertexProto) extends WorkerVertexSeed {

  def vertexName: String =
    vertexProto.getName

  def processorDescriptor: ProcessorDescriptor = 
    ProcessorDescriptor.decode(vertexProto.getProcessor)

  def vertexManagerPluginDescriptor: VertexManagerPluginDescriptor = 
    VertexManagerPluginDescriptor.decode(vertexProto.getVertexManagerPlugin)

  def taskResource: Utils.MR3Resource = 
    Utils.toMr3Resource(vertexProto.getResource)

  def numTasks: Int =
    vertexProto.getNumTasks

  /**
   * Yields one decoded hint per proto entry, in proto order, and an empty array when the proto
   * lists none.
   */
  def taskLocationHints: Array[TaskLocationHintHostRack] = {
    vertexProto.getTaskLocationHintsList.asScala.map { taskLocationHintHostRackProto =>
      TaskLocationHint.decode(taskLocationHintHostRackProto)
    }.toArray
  }
  // may be empty

  def rootInputDescriptors: Map[String, RootInput] = {
    // When the count is zero the list conversion is skipped and an empty map is returned.
    if (vertexProto.getRootInputsCount > 0) // can be empty
      getRootInputDescriptors(vertexProto.getRootInputsList.asScala.toList)
    else
      Map.empty
  }

  def leafOutputDescriptors: Map[String, LeafOutput] = {
    if (vertexProto.getLeafOutputsCount > 0)  // can be empty
      getLeafOutputDescriptors(vertexProto.getLeafOutputsList.asScala.toList)
    else
      Map.empty
  }

  /**
   * toMap keeps the last entry for a repeated name, so two inputs both named "a" leave only the
   * second one in the map.
   */
  private def getRootInputDescriptors(inputs: List[DAGAPI.RootInputProto]): Map[String, RootInput] = {
    inputs.map { input =>
      // The interned name serves as both the map key and the name stored inside RootInput.
      val inputName = Utils.intern(input.getName)
      val rootInputDescriptor = RootInput(
        inputName,
        LogicalInputDescriptor.decode(input.getLogicalInput),
        if (input.hasInputInitializer) 
          Some(InputInitializerDescriptor.decode(input.getInputInitializer))
        else
          None
      )
      (inputName, rootInputDescriptor)
    }.toMap
  }

  /**
   * Mirrors getRootInputDescriptors: a repeated output name also keeps only its last LeafOutput.
   */
  private def getLeafOutputDescriptors(outputs: List[DAGAPI.LeafOutputProto]): Map[String, LeafOutput] = {
    outputs.map { output =>
      val outputName = Utils.intern(output.getName)
      val leafOutputDescriptor = LeafOutput(
        outputName,
        LogicalOutputDescriptor.decode(output.getLogicalOutput),
        if (output.hasOutputCommitter) 
          Some(OutputCommitterDescriptor.decode(output.getOutputCommitter))
        else 
          None
      )
      (outputName, leafOutputDescriptor)
    }.toMap
  }
  
  /**
   * The value is read straight from the proto on each call, with no default applied here.
   */
  def priority: Int = vertexProto.getPriority
}
