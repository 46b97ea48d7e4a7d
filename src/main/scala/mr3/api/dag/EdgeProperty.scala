/*
 * Holds the settings of one DAG edge and builds them from an EdgeProto. decode converts the
 * movement type, source output descriptor and destination input descriptor through their own
 * decoders, and adds the plugin descriptor only when the message carries one.
 */
package mr3.api.dag

import mr3.DAGAPI
import mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor}

case class EdgeProperty(
  dataMovementType: EdgeMovementType,
  srcLogicalOutputDescriptor: LogicalOutputDescriptor,
  destLogicalInputDescriptor: LogicalInputDescriptor,
  edgeManagerPluginDescriptor: Option[EdgeManagerPluginDescriptor]
)

private[mr3] object EdgeProperty {
  def decode(proto: DAGAPI.EdgeProto): EdgeProperty = {
    val dataMovementType = EdgeMovementType.decode(proto.getDataMovementType)
    val srcLogicalOutputDescriptor = LogicalOutputDescriptor.decode(proto.getSrcLogicalOutput)
    val destLogicalInputDescriptor = LogicalInputDescriptor.decode(proto.getDestLogicalInput)
    val edgeManagerPluginDescriptor =
      // Checking hasEdgeManagerPlugin turns an absent plugin into None instead of decoding
      // protobuf's default instance.
      if (proto.hasEdgeManagerPlugin)
        Some(EdgeManagerPluginDescriptor.decode(proto.getEdgeManagerPlugin))
      else
        None
    EdgeProperty(dataMovementType, srcLogicalOutputDescriptor, destLogicalInputDescriptor, edgeManagerPluginDescriptor)
  }
}
