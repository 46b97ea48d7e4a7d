/*
 * Converts TezCounters and local-resource maps to and from the protobuf messages of
 * DAGClientHandlerProtocol. Counters are copied group by group, carrying each counter's name,
 * display name and value. Decoding rebuilds them through addGroup and findCounter. Local resources
 * are encoded through CommonUtils and decoded entry by entry, with the protobuf enums for type and
 * visibility mapped onto YARN's.
 */
package mr3.common

import mr3.DAGAPI.{LocalResourceProto, LocalResourceTypeProto, LocalResourceVisibilityProto}
import mr3.client.DAGClientHandlerProtocolRPC.{LocalResourcesProto, TezCounterGroupProto, TezCounterProto, TezCountersProto}
import org.apache.hadoop.fs.Path
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility, URL}
import org.apache.tez.common.counters.TezCounters

import scala.collection.JavaConverters._

/**
 * Conversions between the messages of DAGClientHandlerProtocol and the types they carry.
 */
private[mr3] object DAGClientHandlerProtoConverters {

  //
  // TezCounters
  //

  def convertToTezCountersProto(counters: TezCounters): TezCountersProto = {
    val builder = TezCountersProto.newBuilder()
    counters.asScala.foreach { group =>
      val groupBuilder = TezCounterGroupProto.newBuilder()
        .setName(group.getName)
        .setDisplayName(group.getDisplayName)
      group.asScala.foreach { counter =>
        groupBuilder.addCounters(
          TezCounterProto.newBuilder()
            .setName(counter.getName)
            .setDisplayName(counter.getDisplayName)
            .setValue(counter.getValue))
      }
      builder.addCounterGroups(groupBuilder)
    }
    builder.build()
  }

  /**
   * Inverse of convertToTezCountersProto. A group named after a counter enum (e.g. TaskCounter)
   * becomes the group of that enum again.
   */
  def convertFromTezCountersProto(proto: TezCountersProto): TezCounters = {
    val counters = new TezCounters()
    proto.getCounterGroupsList.asScala.foreach { groupProto =>
      val group = counters.addGroup(groupProto.getName, groupProto.getDisplayName)
      groupProto.getCountersList.asScala.foreach { counterProto =>
        // findCounter returns the counter of that name, creating it when needed, and setValue
        // overwrites it, so a name repeated within a group keeps its last value.
        group.findCounter(counterProto.getName, counterProto.getDisplayName).setValue(counterProto.getValue)
      }
    }
    counters
  }

  //
  // LocalResources
  //

  def convertToLocalResourcesProto(localResources: java.util.Map[String, LocalResource]): LocalResourcesProto =
    CommonUtils.createLocalResourcesProto(localResources.asScala.toMap)

  /**
   * Inverse of convertToLocalResourcesProto.
   */
  def convertFromLocalResourcesProto(proto: LocalResourcesProto): java.util.Map[String, LocalResource] = {
    val localResources = new java.util.HashMap[String, LocalResource]()
    proto.getLocalResourcesList.asScala.foreach { lrProto =>
      // Entries are keyed by name, so a later entry with the same name replaces an earlier one.
      localResources.put(lrProto.getName, convertFromLocalResourceProto(lrProto))
    }
    localResources
  }

  private def convertFromLocalResourceProto(proto: LocalResourceProto): LocalResource = {
    val url = URL.fromPath(new Path(proto.getUri))
    // An unset pattern is passed as null.
    val pattern = if (proto.hasPattern) proto.getPattern else null
    LocalResource.newInstance(url, convertFromProto(proto.getType), convertFromProto(proto.getVisibility),
      proto.getSize, proto.getTimestamp, pattern)
  }

  private def convertFromProto(lrType: LocalResourceTypeProto): LocalResourceType = {
    // Only these three values are mapped; any other enum value throws MatchError, as does an
    // unmapped visibility below.
    lrType match {
      case LocalResourceTypeProto.ARCHIVE => LocalResourceType.ARCHIVE
      case LocalResourceTypeProto.FILE => LocalResourceType.FILE
      case LocalResourceTypeProto.PATTERN => LocalResourceType.PATTERN
    }
  }

  private def convertFromProto(lrVisibility: LocalResourceVisibilityProto): LocalResourceVisibility = {
    lrVisibility match {
      case LocalResourceVisibilityProto.PUBLIC => LocalResourceVisibility.PUBLIC
      case LocalResourceVisibilityProto.PRIVATE => LocalResourceVisibility.PRIVATE
      case LocalResourceVisibilityProto.APPLICATION => LocalResourceVisibility.APPLICATION
    }
  }
}
