package mr3.api.worker

import java.nio.ByteBuffer

import com.google.protobuf.ByteString
import mr3.api.TaskSpecAPI
import mr3.common.Utils

import scala.collection.JavaConverters._

/**
 * The LogicalInput of a task that reads from srcVertexName (a source vertex or a root input), with
 * numDestTaskPhysicalInputs physical inputs.
 */
case class InputSpec(
  srcVertexName: String,
  inputDescriptor: LogicalInputDescriptor,
  numDestTaskPhysicalInputs: Int)

/**
 * The LogicalOutput of a task that writes to destVertexName (a destination vertex or a leaf output),
 * with numSrcTaskPhysicalOutputs physical outputs.
 */
case class OutputSpec(
  destVertexName: String,
  outputDescriptor: LogicalOutputDescriptor,
  numSrcTaskPhysicalOutputs: Int)

/**
 * The inputs from the vertices in vertexNames are merged into a single MergedLogicalInput named
 * groupName.
 */
case class GroupInputSpec(
  groupName: String,
  vertexNames: List[String],
  mergedInputDescriptor: MergedInputDescriptor)

/**
 * The part of a TaskSpec that is common to all tasks of a vertex.
 */
case class VertexCommonTaskSpec(
  dagName: String,
  vertexName: String,
  numTasks: Int,
  processorDescriptor: ProcessorDescriptor,
  groupInputSpecs: List[GroupInputSpec])

/**
 * payload is a ByteBuffer shared by all attempts of the task, so readers should rewind it first.
 */
case class TaskSpec(
  vertexCommonTaskSpec: VertexCommonTaskSpec,
  inputSpecs: List[InputSpec],
  outputSpecs: List[OutputSpec],
  payload: Option[ByteBuffer])

private[mr3] object InputSpec {
  def encode(spec: InputSpec): TaskSpecAPI.InputSpecProto = {
    TaskSpecAPI.InputSpecProto.newBuilder()
      .setSrcVertexName(spec.srcVertexName)
      .setInputDescriptor(spec.inputDescriptor.encode)
      .setNumPhysicalInputs(spec.numDestTaskPhysicalInputs)
      .build()
  }

  def decode(proto: TaskSpecAPI.InputSpecProto): InputSpec = {
    InputSpec(Utils.intern(proto.getSrcVertexName),
      LogicalInputDescriptor.decode(proto.getInputDescriptor),
      proto.getNumPhysicalInputs)
  }
}

private[mr3] object OutputSpec {
  def encode(spec: OutputSpec): TaskSpecAPI.OutputSpecProto = {
    TaskSpecAPI.OutputSpecProto.newBuilder()
      .setDestVertexName(spec.destVertexName)
      .setOutputDescriptor(spec.outputDescriptor.encode)
      .setNumPhysicalOutputs(spec.numSrcTaskPhysicalOutputs)
      .build()
  }

  def decode(proto: TaskSpecAPI.OutputSpecProto): OutputSpec = {
    OutputSpec(Utils.intern(proto.getDestVertexName),
      LogicalOutputDescriptor.decode(proto.getOutputDescriptor),
      proto.getNumPhysicalOutputs)
  }
}

private[mr3] object GroupInputSpec {
  def encode(spec: GroupInputSpec): TaskSpecAPI.GroupInputSpecProto = {
    TaskSpecAPI.GroupInputSpecProto.newBuilder()
      .setGroupName(spec.groupName)
      .addAllVertexNames(spec.vertexNames.asJava)
      .setMergedInputDescriptor(spec.mergedInputDescriptor.encode)
      .build()
  }

  def decode(proto: TaskSpecAPI.GroupInputSpecProto): GroupInputSpec = {
    GroupInputSpec(Utils.intern(proto.getGroupName),
      proto.getVertexNamesList.asScala.toList.map(Utils.intern),
      MergedInputDescriptor.decode(proto.getMergedInputDescriptor))
  }
}

private[mr3] object VertexCommonTaskSpec {
  def encode(spec: VertexCommonTaskSpec): TaskSpecAPI.VertexCommonTaskSpecProto = {
    val builder = TaskSpecAPI.VertexCommonTaskSpecProto.newBuilder()
      .setDagName(spec.dagName)
      .setVertexName(spec.vertexName)
      .setNumTasks(spec.numTasks)
      .setProcessorDescriptor(spec.processorDescriptor.encode)
    spec.groupInputSpecs.foreach { gis => builder.addGroupInputSpecs(GroupInputSpec.encode(gis)) }
    builder.build()
  }

  def decode(proto: TaskSpecAPI.VertexCommonTaskSpecProto): VertexCommonTaskSpec = {
    VertexCommonTaskSpec(Utils.intern(proto.getDagName), Utils.intern(proto.getVertexName), proto.getNumTasks,
      ProcessorDescriptor.decode(proto.getProcessorDescriptor),
      proto.getGroupInputSpecsList.asScala.toList.map(GroupInputSpec.decode))
  }
}

private[mr3] object TaskSpec {
  /**
   * The VertexCommonTaskSpecProto is encoded once per vertex by the caller and shared by the
   * TaskSpecProtos of all its tasks. The payload is read through a duplicate, so its position is
   * left unchanged.
   */
  def encode(vertexCommonTaskSpecProto: TaskSpecAPI.VertexCommonTaskSpecProto,
             inputSpecs: List[InputSpec],
             outputSpecs: List[OutputSpec],
             payload: Option[ByteBuffer]): TaskSpecAPI.TaskSpecProto = {
    val builder = TaskSpecAPI.TaskSpecProto.newBuilder()
      .setVertexCommonTaskSpec(vertexCommonTaskSpecProto)
    inputSpecs.foreach { is => builder.addInputSpecs(InputSpec.encode(is)) }
    outputSpecs.foreach { os => builder.addOutputSpecs(OutputSpec.encode(os)) }
    payload.foreach { buffer => builder.setPayload(ByteString.copyFrom(buffer.duplicate())) }
    builder.build()
  }

  def decode(proto: TaskSpecAPI.TaskSpecProto): TaskSpec = {
    val payload = if (proto.hasPayload) Some(ByteBuffer.wrap(proto.getPayload.toByteArray)) else None
    TaskSpec(VertexCommonTaskSpec.decode(proto.getVertexCommonTaskSpec),
      proto.getInputSpecsList.asScala.toList.map(InputSpec.decode),
      proto.getOutputSpecsList.asScala.toList.map(OutputSpec.decode),
      payload)
  }
}
