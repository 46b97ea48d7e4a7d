/*
 * Defines the events a task runner reports and converts them to and from the protobuf
 * TaskRunnerMessageProto. The events are a status update carrying counters and statistics, a
 * success, and a failure carrying a diagnostic and a fatal flag. Each event travels with the
 * vertex name and task attempt id. encode chooses the proto event type from the event's runtime
 * class and fills only the matching sub-message, and the decoders dispatch back on that event
 * type. Two narrower decoders return typed messages for callers that already know which kind they
 * received.
 */
package mr3.worker

import mr3.MessageAPI.{TaskRunnerEventTaskFailedProto, TaskRunnerEventTaskStatusUpdateProto, TaskRunnerMessageProto}
import mr3.MessageAPI.TaskRunnerMessageProto.EventType
import mr3.api.{TaskAttemptID => APITaskAttemptID}
import mr3.common.Utils
import mr3.dag.TaskStatistics
import org.apache.tez.common.counters.TezCounters

/**
 * Sealed, so the matches in encode can be checked for exhaustiveness over the three concrete
 * events.
 */
private[mr3] sealed trait TaskRunnerEvent
/**
 * isSuccess lets callers tell success from failure without pattern matching on the subtype.
 */
sealed trait TaskRunnerEventTaskCompleted extends TaskRunnerEvent {
  def isSuccess: Boolean
}
case class TaskRunnerEventTaskStatusUpdate(counters: TezCounters, taskStatistics: TaskStatistics) extends TaskRunnerEvent
/**
 * A singleton with no payload, so on the wire it is only an event type with no sub-message.
 */
object TaskRunnerEventTaskSucceeded extends TaskRunnerEventTaskCompleted {
  def isSuccess: Boolean = true
}
case class TaskRunnerEventTaskFailed(diagnostic: String, isFatal: Boolean) extends TaskRunnerEventTaskCompleted {
  def isSuccess: Boolean = false
}

private[mr3] case class TaskRunnerMetaData(vertexName: String, taskAttemptId: APITaskAttemptID)

private[mr3] case class TaskRunnerMessage[T <: TaskRunnerEvent](event: T, info: TaskRunnerMetaData)

private[mr3] object TaskRunnerMessage {

  /**
   * The metadata sub-message is set on every message, after the event-specific field.
   */
  def encode(msg: TaskRunnerMessage[_]): TaskRunnerMessageProto = {
    val builder = TaskRunnerMessageProto.newBuilder()
    msg.event match {
      case x: TaskRunnerEventTaskStatusUpdate =>
        builder.setEventType(EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE)
               .setTaskRunnerEventTaskStatusUpdate(TaskRunnerEvent.encode(x))
      case TaskRunnerEventTaskSucceeded =>
        builder.setEventType(EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED)
      case x: TaskRunnerEventTaskFailed =>
        builder.setEventType(EventType.TASK_RUNNER_EVENT_TASK_FAILED)
               .setTaskRunnerEventTaskFailed(TaskRunnerEvent.encode(x))
    }
    builder.setTaskRunnerMetaData(MetaData.encode(msg.info))
    builder.build()
  }

  /**
   * An event type other than the three matched here throws a scala.MatchError.
   */
  def decode(proto: TaskRunnerMessageProto): TaskRunnerMessage[_] = {
    val event =  
      proto.getEventType match {
      case EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE => TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskStatusUpdate)
      case EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED => TaskRunnerEventTaskSucceeded
      case EventType.TASK_RUNNER_EVENT_TASK_FAILED => TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskFailed)
    }
    val info = MetaData.decode(proto.getTaskRunnerMetaData)
    TaskRunnerMessage(event, info)
  }

  /**
   * Only succeeded or failed event types are accepted, so a status-update proto throws MatchError
   * and callers must route by event type first.
   */
  def decodeTaskCompleted(proto: TaskRunnerMessageProto): TaskRunnerMessage[TaskRunnerEventTaskCompleted] = {
    val event =
      proto.getEventType match {
        case EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED => TaskRunnerEventTaskSucceeded
        case EventType.TASK_RUNNER_EVENT_TASK_FAILED => TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskFailed)
      }
    val info = MetaData.decode(proto.getTaskRunnerMetaData)
    TaskRunnerMessage(event, info)
  }

  /**
   * Only the status-update event type is matched, so any other type throws MatchError.
   */
  def decodeTaskStatusUpdate(proto: TaskRunnerMessageProto): TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate] = {
    proto.getEventType match {
      case EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE =>
        val event = TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskStatusUpdate)
        val info = MetaData.decode(proto.getTaskRunnerMetaData)
        TaskRunnerMessage(event, info)
    }
  }

  object TaskRunnerEvent {
    def encode(event: TaskRunnerEventTaskStatusUpdate): TaskRunnerEventTaskStatusUpdateProto = {
      val builder = TaskRunnerEventTaskStatusUpdateProto.newBuilder()
      // Counters are serialized as a Hadoop Writable into a ByteString, while statistics use
      // TaskStatistics' own encoder.
      builder.setCounters(Utils.writableToByteString(event.counters))
             .setTaskStatistics(TaskStatistics.encode(event.taskStatistics))
             .build()
    }

    def decode(proto: TaskRunnerEventTaskStatusUpdateProto): TaskRunnerEventTaskStatusUpdate = {
      // Counters are rebuilt by reading the stored bytes into a fresh TezCounters, which mirrors
      // writableToByteString in encode.
      TaskRunnerEventTaskStatusUpdate(
        Utils.readFieldsFromByteString(new TezCounters(), proto.getCounters),
        TaskStatistics.decode(proto.getTaskStatistics)
      )
    }

    def encode(event: TaskRunnerEventTaskFailed): TaskRunnerEventTaskFailedProto = {
      val builder = TaskRunnerEventTaskFailedProto.newBuilder()
      builder.setDiagnostic(event.diagnostic)
             .setIsFatal(event.isFatal)
             .build()
    }

    def decode(proto: TaskRunnerEventTaskFailedProto): TaskRunnerEventTaskFailed = {
      TaskRunnerEventTaskFailed(
        proto.getDiagnostic,
        proto.getIsFatal
      )
    }
  }

  object MetaData {
    def encode(meta: TaskRunnerMetaData): mr3.MessageAPI.TaskRunnerMetaDataProto = {
      mr3.MessageAPI.TaskRunnerMetaDataProto.newBuilder()
                                            .setVertexName(meta.vertexName)
                                            .setTaskAttemptId(mr3.common.TaskAttemptID.encode(meta.taskAttemptId))
                                            .build()
    }
  
    def decode(proto: mr3.MessageAPI.TaskRunnerMetaDataProto): TaskRunnerMetaData = {
      // The vertex name passes through Utils.intern before it is stored, and the attempt id uses
      // the decoder paired with the encoder above.
      TaskRunnerMetaData(Utils.intern(proto.getVertexName), mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }
}
