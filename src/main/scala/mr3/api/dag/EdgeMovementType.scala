/*
 * Defines the closed set of edge data-movement kinds and converts the protobuf enum into them;
 * decode maps each of the four protobuf constants to its matching case object.
 */
package mr3.api.dag

import mr3.DAGAPI

sealed trait EdgeMovementType

case object EdgeMovementOneToOne extends EdgeMovementType
case object EdgeMovementBroadcast extends EdgeMovementType
case object EdgeMovementScatterGather extends EdgeMovementType
case object EdgeMovementCustom extends EdgeMovementType

private[mr3] object EdgeMovementType {
  /**
   * A protobuf constant outside the four listed cases raises a MatchError.
   */
  def decode(proto: DAGAPI.EdgeDataMovementTypeProto): EdgeMovementType =
    proto match {
      case DAGAPI.EdgeDataMovementTypeProto.ONE_TO_ONE => EdgeMovementOneToOne
      case DAGAPI.EdgeDataMovementTypeProto.BROADCAST => EdgeMovementBroadcast
      case DAGAPI.EdgeDataMovementTypeProto.SCATTER_GATHER => EdgeMovementScatterGather
      case DAGAPI.EdgeDataMovementTypeProto.CUSTOM => EdgeMovementCustom
    }
}
