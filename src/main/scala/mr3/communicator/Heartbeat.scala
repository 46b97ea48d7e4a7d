/*
 * Carries the traffic between a TaskAttempt in ContainerWorker and TaskCommunicator: Heartbeat
 * holds what the TaskAttempt sends, and HeartbeatReply holds the messages and stream positions
 * sent back. Each class can travel in two ways. As a Hadoop Writable, write and readFields stream
 * the fields in a fixed order. As protobuf, the companions' encode and decode map the fields onto
 * HeartbeatProto and HeartbeatReplyProto. Both forms carry the same fields, so a field added to
 * one must be added to the other. Events go through MR3Runtime.env, and metadata goes through
 * MetaData or MetaDataProtoCode.
 */
package mr3.communicator

import java.io.{DataInput, DataOutput}

import mr3.MR3Runtime
import mr3.MessageAPI
import mr3.api.{TaskAttemptID, UserCodeEvent}
import mr3.api.RuntimeEnv.RouteEvent
import mr3.api.common.{AMDestMetaData, LogicalOutputDestLogicalInputMetaData, MetaData, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import mr3.common.{Message, MetaDataProtoCode, Utils}
import mr3.communicator.{TaskCommunicatorProtocolProtobufRPC => RPC}
import mr3.dag.TaskAttemptUserCodeEvent
import mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerEventTaskStatusUpdate, TaskRunnerMessage}
import org.apache.hadoop.io.Writable

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * Sent from a TaskAttempt in ContainerWorker to TaskCommunicator. requestId increases by one with
 * each new heartbeat and is repeated when a heartbeat is resent. fromProtoId and fromEventId are
 * the indexes of the first route message and the first event message that the TaskAttempt has not
 * received yet, and maxEventsToGet bounds the number of each kind of message in the reply.
 *
 * taskAttemptId carries the proto form next to the TaskAttemptID, so it is encoded only once.
 */
class Heartbeat(
  var taskAttemptId: (TaskAttemptID, MessageAPI.IDProto),
  var requestId: Long,
  var fromProtoId: Int,
  var fromEventId: Int,
  var maxEventsToGet: Int,
  var srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
  var routeMessageGroups: Map[String, List[(RouteEvent, RouteLogicalInputMetaData)]],
  var taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]],
  var finalMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskCompleted]],
  var statusUpdateMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]],
  var duration: Option[Duration]) extends Writable {

  /**
   * taskAttemptId stays null until readFields fills it, so write may only be called on a Heartbeat
   * whose taskAttemptId is set.
   */
  def this() = this(null, 0L, 0, 0, 0, List.empty, Map.empty, List.empty, None, None, None)  // for Writable

  /**
   * The field order here is the wire format and must match readFields exactly.
   */
  override def write(out: DataOutput): Unit = {
    // Only the proto half of taskAttemptId is written, as length-prefixed bytes; readFields
    // decodes the TaskAttemptID back from it.
    Utils.writeBytes(out, taskAttemptId._2.toByteArray)
    out.writeLong(requestId)
    out.writeInt(fromProtoId)
    out.writeInt(fromEventId)
    out.writeInt(maxEventsToGet)

    // Every list is preceded by its size, so readFields knows how many entries to read with
    // List.fill. Each entry is its event followed by its metadata.
    out.writeInt(srcMessages.size)
    srcMessages.foreach { msg =>
      MR3Runtime.env.write(out, msg.event)
      MetaData.write(out, msg.info)
    }

    // For example, Map("v2" -> two messages) is written as 1, "v2", 2, then two (event bytes,
    // metadata) pairs. The order of the groups comes from iterating the map; readFields rebuilds a
    // map with the same content.
    out.writeInt(routeMessageGroups.size)
    routeMessageGroups.foreach { case (destVertexName, routeMessages) =>
      out.writeUTF(destVertexName)
      out.writeInt(routeMessages.size)
      routeMessages.foreach { case (event, info) =>
        Utils.writeBytes(out, event.toByteArray)
        MetaData.write(out, info)
      }
    }

    // Written like srcMessages; readFields casts each event back to TaskAttemptUserCodeEvent.
    out.writeInt(taskAttemptMessages.size)
    taskAttemptMessages.foreach { msg =>
      MR3Runtime.env.write(out, msg.event)
      MetaData.write(out, msg.info)
    }

    // finalMsg is written before statusUpdateMsg, and readFields reads them in the same order.
    Heartbeat.writeTaskRunnerMessage(out, finalMsg)
    Heartbeat.writeTaskRunnerMessage(out, statusUpdateMsg)

    // Written as a presence flag, then milliseconds. Anything finer than a millisecond is lost,
    // e.g. 1500 microseconds arrives as 1 ms.
    out.writeBoolean(duration.isDefined)
    duration.foreach { d => out.writeLong(d.toMillis) }
  }

  override def readFields(in: DataInput): Unit = {
    // Reads the fields in exactly the order write produced them, starting with the id bytes. Both
    // the decoded TaskAttemptID and its proto are kept in the pair.
    val idProto = MessageAPI.IDProto.parseFrom(Utils.readBytes(in))
    taskAttemptId = (mr3.common.TaskAttemptID.decode(idProto), idProto)
    requestId = in.readLong()
    fromProtoId = in.readInt()
    fromEventId = in.readInt()
    maxEventsToGet = in.readInt()

    // List.fill runs its block once per entry, in order, so each pass consumes one event and then
    // its metadata from the stream.
    srcMessages = List.fill(in.readInt()) {
      val event = MR3Runtime.env.read(in)
      Message(event, MetaData.readRuntimeTaskSourceMetaData(in))
    }

    // If two groups carry the same vertex name, toMap keeps the later one.
    routeMessageGroups = List.fill(in.readInt()) {
      val destVertexName = Utils.intern(in.readUTF())
      val routeMessages = List.fill(in.readInt()) {
        val event = MessageAPI.UserCodeEventProto.parseFrom(Utils.readBytes(in))
        (event, MetaData.readRouteLogicalInputMetaData(in))
      }
      (destVertexName, routeMessages)
    }.toMap

    taskAttemptMessages = List.fill(in.readInt()) {
      // A stream whose event is not a TaskAttemptUserCodeEvent makes this cast throw
      // ClassCastException.
      val event = MR3Runtime.env.read(in).asInstanceOf[TaskAttemptUserCodeEvent]
      Message(event, MetaData.readRuntimeTaskSourceMetaData(in))
    }

    // readTaskRunnerMessage returns only the raw proto; the typed message is built here.
    finalMsg = Heartbeat.readTaskRunnerMessage(in).map(TaskRunnerMessage.decodeTaskCompleted)
    statusUpdateMsg = Heartbeat.readTaskRunnerMessage(in).map(TaskRunnerMessage.decodeTaskStatusUpdate)

    duration = if (in.readBoolean()) Some(in.readLong().millis) else None
  }
}

object Heartbeat {
  /**
   * The requestId that TaskCommunicator regards as already answered before the first heartbeat of
   * a TaskAttempt, whose requestId is initialHeartbeatRequestId + 1.
   */
  val initialHeartbeatRequestId: Long = 0L

  /**
   * Writes a presence flag and, only when msg is defined, its encoded proto as length-prefixed
   * bytes.
   */
  private def writeTaskRunnerMessage(out: DataOutput, msg: Option[TaskRunnerMessage[_]]): Unit = {
    out.writeBoolean(msg.isDefined)
    msg.foreach { m => Utils.writeBytes(out, TaskRunnerMessage.encode(m).toByteArray) }
  }

  private def readTaskRunnerMessage(in: DataInput): Option[MessageAPI.TaskRunnerMessageProto] = {
    if (in.readBoolean()) Some(MessageAPI.TaskRunnerMessageProto.parseFrom(Utils.readBytes(in))) else None
  }

  /**
   * Shared by the encoders of Heartbeat and HeartbeatReply. The metadata builder is built together
   * with the outer message.
   */
  private[communicator] def encodeUserCodeMessage(event: MessageAPI.UserCodeEventProto,
                                                  metaData: MessageAPI.MetaDataProto.Builder): RPC.UserCodeMessageProto = {
    RPC.UserCodeMessageProto.newBuilder().setEvent(event).setMetaData(metaData).build()
  }

  /**
   * Optional fields are set only when defined, so decode can tell None from a default value by
   * checking has*. List entries are appended in their list order.
   */
  def encode(heartbeat: Heartbeat): RPC.HeartbeatProto = {
    val builder = RPC.HeartbeatProto.newBuilder()
      .setTaskAttemptId(heartbeat.taskAttemptId._2)
      .setRequestId(heartbeat.requestId)
      .setFromProtoId(heartbeat.fromProtoId)
      .setFromEventId(heartbeat.fromEventId)
      .setMaxEventsToGet(heartbeat.maxEventsToGet)
    heartbeat.srcMessages.foreach { msg =>
      builder.addSrcMessages(encodeUserCodeMessage(
        MR3Runtime.env.encodeEvent(msg.event), MetaDataProtoCode.encodeRuntimeTaskSource(msg.info)))
    }
    // Each map entry becomes one RouteMessageGroupProto, with its messages in list order.
    heartbeat.routeMessageGroups.foreach { case (destVertexName, routeMessages) =>
      val groupBuilder = RPC.RouteMessageGroupProto.newBuilder().setDestVertexName(destVertexName)
      routeMessages.foreach { case (event, info) =>
        groupBuilder.addRouteMessages(encodeUserCodeMessage(event, MetaDataProtoCode.encodeRouteLogicalInput(info)))
      }
      builder.addRouteMessageGroups(groupBuilder)
    }
    heartbeat.taskAttemptMessages.foreach { msg =>
      builder.addTaskAttemptMessages(encodeUserCodeMessage(
        MR3Runtime.env.encodeEvent(msg.event), MetaDataProtoCode.encodeRuntimeTaskSource(msg.info)))
    }
    heartbeat.finalMsg.foreach { msg => builder.setFinalMsg(TaskRunnerMessage.encode(msg)) }
    heartbeat.statusUpdateMsg.foreach { msg => builder.setStatusUpdateMsg(TaskRunnerMessage.encode(msg)) }
    heartbeat.duration.foreach { d => builder.setDurationMillis(d.toMillis) }
    builder.build()
  }

  /**
   * Mirrors encode. hasFinalMsg, hasStatusUpdateMsg and hasDurationMillis turn missing fields back
   * into None, so a duration of 0 ms stays distinct from no duration.
   */
  def decode(proto: RPC.HeartbeatProto): Heartbeat = {
    val idProto = proto.getTaskAttemptId
    val srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]] =
      proto.getSrcMessagesList.asScala.toList.map { m =>
        Message(MR3Runtime.env.decodeEvent(m.getEvent), MetaDataProtoCode.decodeRuntimeTaskSource(m.getMetaData))
      }
    val routeMessageGroups: Map[String, List[(RouteEvent, RouteLogicalInputMetaData)]] =
      proto.getRouteMessageGroupsList.asScala.map { g =>
        val destVertexName = Utils.intern(g.getDestVertexName)
        // Each message's metadata is decoded together with the name of its group's vertex.
        val routeMessages = g.getRouteMessagesList.asScala.toList.map { m =>
          (m.getEvent, MetaDataProtoCode.decodeRouteLogicalInput(destVertexName, m.getMetaData))
        }
        (destVertexName, routeMessages)
      }.toMap
    val taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]] =
      proto.getTaskAttemptMessagesList.asScala.toList.map { m =>
        // As in readFields, an event of another type throws ClassCastException here.
        Message(MR3Runtime.env.decodeEvent(m.getEvent).asInstanceOf[TaskAttemptUserCodeEvent],
          MetaDataProtoCode.decodeRuntimeTaskSource(m.getMetaData))
      }
    val finalMsg = if (proto.hasFinalMsg) Some(TaskRunnerMessage.decodeTaskCompleted(proto.getFinalMsg)) else None
    val statusUpdateMsg =
      if (proto.hasStatusUpdateMsg) Some(TaskRunnerMessage.decodeTaskStatusUpdate(proto.getStatusUpdateMsg)) else None
    val duration: Option[Duration] = if (proto.hasDurationMillis) Some(proto.getDurationMillis.millis) else None

    new Heartbeat((mr3.common.TaskAttemptID.decode(idProto), idProto),
      proto.getRequestId, proto.getFromProtoId, proto.getFromEventId, proto.getMaxEventsToGet,
      srcMessages, routeMessageGroups, taskAttemptMessages, finalMsg, statusUpdateMsg, duration)
  }
}

/**
 * The reply to a Heartbeat. lastRequestId is the requestId of the heartbeat that TaskCommunicator
 * answers. routeMessages and eventMessages are the messages from fromProtoId and fromEventId of
 * the heartbeat up to (but excluding) nextFromProtoId and nextFromEventId.
 */
class HeartbeatReply(
  var lastRequestId: Long,
  var nextFromProtoId: Int,
  var nextFromEventId: Int,
  var terminateRuntimeTask: Boolean,
  var routeMessages: List[(RouteEvent, LogicalOutputDestLogicalInputMetaData)],
  var eventMessages: List[Message[UserCodeEvent, AMDestMetaData]]) extends Writable {

  /**
   * Placeholder values that readFields overwrites.
   */
  def this() = this(0L, 0, 0, false, List.empty, List.empty)  // for Writable

  /**
   * The field order is the wire format and must match readFields. Route messages here carry
   * LogicalOutputDestLogicalInputMetaData, not the RouteLogicalInputMetaData that a Heartbeat
   * carries.
   */
  override def write(out: DataOutput): Unit = {
    out.writeLong(lastRequestId)
    out.writeInt(nextFromProtoId)
    out.writeInt(nextFromEventId)
    out.writeBoolean(terminateRuntimeTask)

    // For example, two route messages are written as 2, then bytes and metadata, then bytes and
    // metadata.
    out.writeInt(routeMessages.size)
    routeMessages.foreach { case (event, info) =>
      Utils.writeBytes(out, event.toByteArray)
      MetaData.write(out, info)
    }

    out.writeInt(eventMessages.size)
    eventMessages.foreach { msg =>
      MR3Runtime.env.write(out, msg.event)
      MetaData.write(out, msg.info)
    }
  }

  /**
   * Reads the fields in the order write produced them.
   */
  override def readFields(in: DataInput): Unit = {
    lastRequestId = in.readLong()
    nextFromProtoId = in.readInt()
    nextFromEventId = in.readInt()
    terminateRuntimeTask = in.readBoolean()

    routeMessages = List.fill(in.readInt()) {
      val event = MessageAPI.UserCodeEventProto.parseFrom(Utils.readBytes(in))
      (event, MetaData.readLogicalOutputDestLogicalInputMetaData(in))
    }

    // Event metadata is read as AMDestMetaData, matching what write produced.
    eventMessages = List.fill(in.readInt()) {
      val event = MR3Runtime.env.read(in)
      Message(event, MetaData.readAmDestMetaData(in))
    }
  }
}

object HeartbeatReply {
  def apply(lastRequestId: Long, nextFromProtoId: Int, nextFromEventId: Int, terminateRuntimeTask: Boolean,
            routeMessages: List[(RouteEvent, LogicalOutputDestLogicalInputMetaData)],
            eventMessages: List[Message[UserCodeEvent, AMDestMetaData]]): HeartbeatReply =
    new HeartbeatReply(lastRequestId, nextFromProtoId, nextFromEventId, terminateRuntimeTask, routeMessages, eventMessages)

  /**
   * Answers the heartbeat with no messages and asks the TaskAttempt to terminate.
   */
  def terminate(heartbeat: Heartbeat): HeartbeatReply =
    // The reply echoes the heartbeat's requestId and returns its from indexes as the next indexes,
    // so no stream position moves. For example, requestId 7, fromProtoId 3, fromEventId 5 gives
    // (7, 3, 5, true, empty, empty).
    HeartbeatReply(heartbeat.requestId, heartbeat.fromProtoId, heartbeat.fromEventId, true, List.empty, List.empty)

  /**
   * The four scalar fields are always set. Route and event messages are appended in list order.
   */
  def encode(reply: HeartbeatReply): RPC.HeartbeatReplyProto = {
    val builder = RPC.HeartbeatReplyProto.newBuilder()
      .setLastRequestId(reply.lastRequestId)
      .setNextFromProtoId(reply.nextFromProtoId)
      .setNextFromEventId(reply.nextFromEventId)
      .setTerminateRuntimeTask(reply.terminateRuntimeTask)
    reply.routeMessages.foreach { case (event, info) =>
      builder.addRouteMessages(Heartbeat.encodeUserCodeMessage(event, MetaDataProtoCode.encodeLogicalOutputDest(info)))
    }
    reply.eventMessages.foreach { msg =>
      builder.addEventMessages(Heartbeat.encodeUserCodeMessage(
        MR3Runtime.env.encodeEvent(msg.event), MetaDataProtoCode.encodeAmDest(msg.info)))
    }
    builder.build()
  }

  /**
   * Rebuilds the reply through apply, with the message lists in the order they appear in the
   * proto.
   */
  def decode(proto: RPC.HeartbeatReplyProto): HeartbeatReply = {
    val routeMessages: List[(RouteEvent, LogicalOutputDestLogicalInputMetaData)] =
      proto.getRouteMessagesList.asScala.toList.map { m =>
        (m.getEvent, MetaDataProtoCode.decodeLogicalOutputDest(m.getMetaData))
      }
    val eventMessages: List[Message[UserCodeEvent, AMDestMetaData]] =
      proto.getEventMessagesList.asScala.toList.map { m =>
        Message(MR3Runtime.env.decodeEvent(m.getEvent), MetaDataProtoCode.decodeAmDest(m.getMetaData))
      }
    HeartbeatReply(proto.getLastRequestId, proto.getNextFromProtoId, proto.getNextFromEventId,
      proto.getTerminateRuntimeTask, routeMessages, eventMessages)
  }
}
