/*
 * Tracks per-edge I/O counts (data size and item count) for a task. A TaskStatisticsWrite holds
 * one mutable IOStatisticsWrite per edge name, filled in through its setters.
 * TaskStatistics.encode turns each entry into a protobuf map entry, and decode rebuilds an
 * immutable TaskStatisticsRead from it.
 */
package mr3.dag

import mr3.MessageAPI
import mr3.common.Utils
import scala.collection.JavaConverters._

private[mr3] case class VertexStatistics(ioStatisticsMap: Map[String, IOStatisticsRead])

private[mr3] object TaskStatistics {
  def encode(taskStatistics: TaskStatistics): MessageAPI.TaskStatisticsProto = {
    val builder = MessageAPI.TaskStatisticsProto.newBuilder()
    taskStatistics.ioStatisticsMap.foreach { case (edgeName, ioStatistics) =>
      builder.addIoStatisticsMap(IOStatistics.encode(edgeName, ioStatistics))
    }
    builder.build()
  }

  def decode(proto: MessageAPI.TaskStatisticsProto): TaskStatisticsRead = {
    // If an edge name appears twice in the proto list, toMap keeps the last entry.
    TaskStatisticsRead(proto.getIoStatisticsMapList.asScala.map(IOStatistics.decode).toMap)
  }
}

private[mr3] trait TaskStatistics {
  def ioStatisticsMap: Map[String, IOStatistics]
  def apply(edgeName: String): IOStatistics
}

private[mr3] class TaskStatisticsWrite(edgeNames: List[String]) extends TaskStatistics {
  /**
   * The key set is fixed at construction, so apply on a name not in edgeNames throws
   * NoSuchElementException.
   */
  val ioStatisticsMap: Map[String, IOStatisticsWrite] =
    edgeNames.map { edgeName =>
      edgeName -> new IOStatisticsWrite
    }.toMap
  def apply(edgeName: String): IOStatisticsWrite = ioStatisticsMap(edgeName)
}

private[mr3] case class TaskStatisticsRead(ioStatisticsMap: Map[String, IOStatisticsRead]) extends TaskStatistics {
  def apply(edgeName: String): IOStatisticsRead = ioStatisticsMap(edgeName)
}

private[mr3] object IOStatistics {
  def encode(edgeName: String, ioStatistics: IOStatistics): MessageAPI.IOStatisticsMapEntryProto = {
    MessageAPI.IOStatisticsMapEntryProto.newBuilder()
      .setEdgeName(edgeName)
      .setDataSize(ioStatistics.dataSize)
      .setNumItems(ioStatistics.numItems)
      .build()
  }

  /**
   * The edge name is interned so that decoded maps can share one String instance per name.
   */
  def decode(proto: MessageAPI.IOStatisticsMapEntryProto): (String, IOStatisticsRead) = {
    (Utils.intern(proto.getEdgeName), IOStatisticsRead(proto.getDataSize, proto.getNumItems))
  }
}

private[mr3] trait IOStatistics {
  def dataSize: Long
  def numItems: Long
  /**
   * Sums field by field into an immutable value, e.g. (100, 3) + (50, 2) gives (150, 5); Long
   * addition wraps silently on overflow.
   */
  def +(that: IOStatistics): IOStatisticsRead =
    IOStatisticsRead(dataSize + that.dataSize, numItems + that.numItems)
}

private[mr3] class IOStatisticsWrite extends IOStatistics {
  /**
   * Both fields are volatile so that other threads see the latest writes, but they are set
   * separately, so a reader may see one field updated before the other.
   */
  @volatile var dataSize: Long = 0L
  @volatile var numItems: Long = 0L
  def setDataSize(dataSize: Long) = this.dataSize = dataSize
  def setNumItems(numItems: Long) = this.numItems = numItems
}

private[mr3] case class IOStatisticsRead(dataSize: Long, numItems: Long) extends IOStatistics
