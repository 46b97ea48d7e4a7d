/*
 * Converts metadata values between the Scala API types and protobuf `MetaDataProto` messages, in
 * both directions. Each of the four public encoders matches on a variant, sets an `InfoType` tag
 * and, for variants with fields, attaches a nested message. That nested message is built by one of
 * the private overloaded `encodeMeta` methods. The matching public decoder switches on the same
 * tag and rebuilds the value through the overloaded `decodeMeta`. Encoding and decoding must use
 * the same family, for example `encodeAmDest` with `decodeAmDest`, because each decoder matches
 * only its own tags.
 */
package mr3.common

import mr3.MessageAPI
import mr3.MessageAPI.MetaDataProto.InfoType
import mr3.api.common._

/**
 * Private `encodeMeta`/`decodeMeta` overloads are chosen at compile time by parameter type, so
 * each metadata class needs its own pair and its own nested proto message.
 */
private[mr3] object MetaDataProtoCode {
  // RootInputMetaData

  private def encodeMeta(meta: RootInputMetaData): MessageAPI.RootInputMetaDataProto = {
    // Only the input name is carried; a fresh builder per call means no state is shared between
    // encodings.
    val builder = MessageAPI.RootInputMetaDataProto.newBuilder()
    builder.setInputName(meta.inputName)
    builder.build()
  }

  private def decodeMeta(proto: MessageAPI.RootInputMetaDataProto): RootInputMetaData = {
    // The decoded name goes through `Utils.intern`, as do all names read from a proto in this
    // object; the route-logical-input decoders instead take their name from the caller.
    RootInputMetaData(Utils.intern(proto.getInputName))
  }

  // LogicalOutputMetaData

  private def encodeMeta(meta: LogicalOutputMetaData): MessageAPI.LogicalOutputMetaDataProto = {
    val builder = MessageAPI.LogicalOutputMetaDataProto.newBuilder()
    builder.setVertexName(meta.vertexName)
    builder.setSrcOutputIndex(meta.srcOutputIndex)
    builder.setDestInputIndex(meta.destInputIndex)
    builder.build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalOutputMetaDataProto): LogicalOutputMetaData = {
    // Constructor arguments follow the proto getters in order: vertex name, source output index,
    // destination input index.
    LogicalOutputMetaData(Utils.intern(proto.getVertexName), proto.getSrcOutputIndex, proto.getDestInputIndex)
  }

  // ExpandLogicalOutputMetaData

  private def encodeMeta(meta: ExpandLogicalOutputMetaData): MessageAPI.ExpandLogicalOutputMetaDataProto = {
    val builder = MessageAPI.ExpandLogicalOutputMetaDataProto.newBuilder()
    builder.setVertexName(meta.vertexName)
    builder.setSrcOutputIndexStart(meta.srcOutputIndexStart)
    builder.setDestInputIndexStart(meta.destInputIndexStart)
    builder.setCount(meta.count)
    builder.build()
  }

  private def decodeMeta(proto: MessageAPI.ExpandLogicalOutputMetaDataProto): ExpandLogicalOutputMetaData = {
    // All four fields are copied unchanged; count is stored as given, so decoding yields the same
    // start indices and count that were encoded.
    ExpandLogicalOutputMetaData(Utils.intern(proto.getVertexName), proto.getSrcOutputIndexStart, proto.getDestInputIndexStart,
      proto.getCount)
  }

  // LogicalInputSourceMetaData

  private def encodeMeta(meta: LogicalInputSourceMetaData): MessageAPI.LogicalInputSourceMetaDataProto = {
    val builder = MessageAPI.LogicalInputSourceMetaDataProto.newBuilder()
    builder.setInputName(meta.inputName)
    builder.build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalInputSourceMetaDataProto): LogicalInputSourceMetaData = {
    LogicalInputSourceMetaData(Utils.intern(proto.getInputName))
  }

  // LogicalOutputSourceMetaData

  private def encodeMeta(meta: LogicalOutputSourceMetaData): MessageAPI.LogicalOutputSourceMetaDataProto = {
    val builder = MessageAPI.LogicalOutputSourceMetaDataProto.newBuilder()
    builder.setOutputName(meta.outputName)
    builder.build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalOutputSourceMetaDataProto): LogicalOutputSourceMetaData = {
    LogicalOutputSourceMetaData(Utils.intern(proto.getOutputName))
  }

  // LogicalOutputUnitMetaData

  private def encodeMeta(meta: LogicalOutputUnitMetaData): MessageAPI.LogicalOutputUnitMetaDataProto = {
    // The output name of this metadata is not written, only the source output index.
    val builder = MessageAPI.LogicalOutputUnitMetaDataProto.newBuilder()
    builder.setSrcOutputIndex(meta.srcOutputIndex)
    builder.build()
  }

  /**
   * `outputName` is absent from the proto, so the caller must pass it in; it is used exactly as
   * given, without `Utils.intern`.
   */
  private def decodeMeta(outputName: String, proto: MessageAPI.LogicalOutputUnitMetaDataProto): LogicalOutputUnitMetaData = {
    LogicalOutputUnitMetaData(outputName, proto.getSrcOutputIndex)
  }

  // LogicalOutputCompositeMetaData

  private def encodeMeta(meta: LogicalOutputCompositeMetaData): MessageAPI.LogicalOutputCompositeMetaDataProto = {
    // As with the unit variant, only the start index and count are written and the output name is
    // left out.
    val builder = MessageAPI.LogicalOutputCompositeMetaDataProto.newBuilder()
    builder.setSrcOutputIndexStart(meta.srcOutputIndexStart)
    builder.setCount(meta.count)
    builder.build()
  }

  /**
   * The output name comes from the caller, while the start index and count come from the proto.
   */
  private def decodeMeta(outputName: String, proto: MessageAPI.LogicalOutputCompositeMetaDataProto): LogicalOutputCompositeMetaData = {
    LogicalOutputCompositeMetaData(outputName, proto.getSrcOutputIndexStart, proto.getCount)
  }

  // encodeAmDest/encodeLogicalOutputDest/encodeRuntimeTaskSource/encodeRouteLogicalInput

  def encodeAmDest(info: AMDestMetaData): MessageAPI.MetaDataProto.Builder = {
    info match {
      case ToProcessorMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.TO_PROCESSOR_META_DATA)
        builder

      case d: RootInputMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.ROOT_INPUT_META_DATA)
        builder.setRootInputMetaData(encodeMeta(d))
        builder
    }

  }

  /**
   * Each case pairs one `InfoType` tag with the matching nested setter; the tag is what the
   * decoder later switches on.
   */
  def encodeLogicalOutputDest(info: LogicalOutputDestLogicalInputMetaData): MessageAPI.MetaDataProto.Builder = {
    info match {
      case d: LogicalOutputMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_META_DATA)
        builder.setLogicalOutputMetaData(encodeMeta(d))
        builder

      case d: ExpandLogicalOutputMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.EXPAND_LOGICAL_OUTPUT_META_DATA)
        builder.setExpandLogicalOutputMetaData(encodeMeta(d))
        builder
    }
  }

  /**
   * Three variants map to three tags; `ProcessorSourceMetaData`, like `ToProcessorMetaData`,
   * carries only its tag.
   */
  def encodeRuntimeTaskSource(info: RuntimeTaskSourceMetaData): MessageAPI.MetaDataProto.Builder = {
    info match {
      case ProcessorSourceMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.PROCESSOR_SOURCE_META_DATA)
        builder

      case d: LogicalInputSourceMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.LOGICAL_INPUT_SOURCE_META_DATA)
        builder.setLogicalInputSourceMetaData(encodeMeta(d))
        builder

      case d: LogicalOutputSourceMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_SOURCE_META_DATA)
        builder.setLogicalOutputSourceMetaData(encodeMeta(d))
        builder
    }
  }

  /**
   * The encoded message holds no output name, so `decodeRouteLogicalInput` needs that name
   * supplied again to rebuild the value.
   */
  def encodeRouteLogicalInput(info: RouteLogicalInputMetaData): MessageAPI.MetaDataProto.Builder = {
    info match {
      case d: LogicalOutputUnitMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_UNIT_META_DATA)
        builder.setLogicalOutputUnitMetaData(encodeMeta(d))
        builder

      case d: LogicalOutputCompositeMetaData =>
        val builder = MessageAPI.MetaDataProto.newBuilder
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_COMPOSITE_META_DATA)
        builder.setLogicalOutputCompositeMetaData(encodeMeta(d))
        builder
    }
  }

  // decodeAmDest/decodeLogicalOutputDest/decodeRuntimeTaskSource/decodeRouteLogicalInput

  def decodeAmDest(proto: MessageAPI.MetaDataProto): AMDestMetaData = {
    // There is no default case, so any other tag, such as one written by
    // `encodeRuntimeTaskSource`, throws a `MatchError` here.
    proto.getInfoType match {
      case InfoType.TO_PROCESSOR_META_DATA =>
        // The singleton object is returned directly; no nested message is read for this tag.
        ToProcessorMetaData

      case InfoType.ROOT_INPUT_META_DATA =>
        decodeMeta(proto.getRootInputMetaData)
    }
  }

  def decodeLogicalOutputDest(proto: MessageAPI.MetaDataProto): LogicalOutputDestLogicalInputMetaData = {
    // Only the two logical-output tags are accepted; any other tag raises a `MatchError`.
    proto.getInfoType match {
      case InfoType.LOGICAL_OUTPUT_META_DATA =>
        decodeMeta(proto.getLogicalOutputMetaData)

      case InfoType.EXPAND_LOGICAL_OUTPUT_META_DATA =>
        decodeMeta(proto.getExpandLogicalOutputMetaData)
    }
  }

  def decodeRuntimeTaskSource(proto: MessageAPI.MetaDataProto): RuntimeTaskSourceMetaData = {
    // Each tag selects which nested getter is read; the other nested fields of the proto are
    // ignored.
    proto.getInfoType match {
      case InfoType.PROCESSOR_SOURCE_META_DATA =>
        ProcessorSourceMetaData

      case InfoType.LOGICAL_INPUT_SOURCE_META_DATA =>
        decodeMeta(proto.getLogicalInputSourceMetaData)

      case InfoType.LOGICAL_OUTPUT_SOURCE_META_DATA =>
        decodeMeta(proto.getLogicalOutputSourceMetaData)
    }
  }

  /**
   * Example: `decodeRouteLogicalInput("out", p)` with a unit-tagged `p` holding source index 2
   * gives `LogicalOutputUnitMetaData("out", 2)`.
   */
  def decodeRouteLogicalInput(outputName: String, proto: MessageAPI.MetaDataProto): RouteLogicalInputMetaData = {
    proto.getInfoType match {
      case InfoType.LOGICAL_OUTPUT_UNIT_META_DATA =>
        decodeMeta(outputName, proto.getLogicalOutputUnitMetaData)

      case InfoType.LOGICAL_OUTPUT_COMPOSITE_META_DATA =>
        decodeMeta(outputName, proto.getLogicalOutputCompositeMetaData)
    }
  }
}
