/*
 * Defines the messages and endpoints that container workers use to talk to a task-communicator
 * server. TaskCommunicatorType names four transport kinds and converts them to and from
 * configuration strings. TaskCommunicatorServer keeps a concurrent map from a container id string
 * to that container's communicator, so containers must be registered before any lookup succeeds.
 * Each of the five calls has a Writable request class for Hadoop serialization plus encode/decode
 * pairs that convert requests and responses to and from protobuf messages. TaskCommunicatorClient
 * declares the calls a worker makes, with arguments in the same order as the request fields.
 */
package mr3.communicator

import java.io.{DataInput, DataOutput, IOException}
import java.util.concurrent.ConcurrentHashMap

import mr3.MessageAPI
import mr3.api.TaskAttemptID
import mr3.api.common.{Logger, MR3Constants, MR3Exception}
import mr3.common.{TaskAttemptID => CommonTaskAttemptID}
import mr3.common.Utils
import mr3.container.ContainerID
import mr3.master.Service
import org.apache.hadoop.io.Writable
import org.apache.hadoop.security.UserGroupInformation
import org.slf4j.LoggerFactory

/**
 * Sealed, so the match in encode is checked by the compiler to cover all four case objects.
 */
sealed private[mr3] trait TaskCommunicatorType
case object TaskCommunicatorTypeProtobuf extends TaskCommunicatorType
case object TaskCommunicatorTypeProtoWritable extends TaskCommunicatorType
case object TaskCommunicatorTypeWritable extends TaskCommunicatorType
case object TaskCommunicatorTypeDirect extends TaskCommunicatorType

private[mr3] object TaskCommunicatorType {
  val values = Seq(TaskCommunicatorTypeProtobuf, TaskCommunicatorTypeProtoWritable,
    TaskCommunicatorTypeWritable, TaskCommunicatorTypeDirect)

  /**
   * Maps each type to its MR3Constants string; decode reverses the mapping for the first three
   * types.
   */
  def encode(tcType: TaskCommunicatorType): String = tcType match {
    case TaskCommunicatorTypeProtobuf => MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF
    case TaskCommunicatorTypeProtoWritable => MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE
    case TaskCommunicatorTypeWritable => MR3Constants.MR3_TASKCOMMUNICATORTYPE_WRITABLE
    case TaskCommunicatorTypeDirect => MR3Constants.MR3_TASKCOMMUNICATORTYPE_DIRECT
  }

  // any other string falls back to TaskCommunicatorTypeDirect
  def decode(str: String): TaskCommunicatorType = str match {
    case MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF => TaskCommunicatorTypeProtobuf
    case MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE => TaskCommunicatorTypeProtoWritable
    case MR3Constants.MR3_TASKCOMMUNICATORTYPE_WRITABLE => TaskCommunicatorTypeWritable
    // Direct needs no explicit case: encode(TaskCommunicatorTypeDirect) yields
    // MR3_TASKCOMMUNICATORTYPE_DIRECT, which reaches this default and decodes back to Direct, so
    // the round trip still holds.
    case _ => TaskCommunicatorTypeDirect
  }
}

private[communicator] object TaskCommunicatorServerClient {
  /**
   * Logger shared by the server class below through its import.
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

private[mr3] abstract class TaskCommunicatorServer(name: String) extends Service(name) {

  import TaskCommunicatorServerClient.LOG

  /**
   * Keyed by containerId.toString so a request that carries only containerIdStr can find its
   * entry; the ContainerID is stored beside the communicator so callers get the typed id back.
   * ConcurrentHashMap lets lookups and (un)registrations run on different threads without extra
   * locking.
   */
  private[this] val tcMap = new ConcurrentHashMap[String, (TaskCommunicatorForContainerWorker, ContainerID)]()

  def initialize(): Unit

  @throws[MR3Exception]
  def start(): Unit

  def stop(): Unit

  def getAddress: java.net.InetSocketAddress

  @throws[MR3Exception]
  protected def getTaskCommunicator(containerIdStr: String): (TaskCommunicatorForContainerWorker, ContainerID) = {
    val tc = tcMap.get(containerIdStr)
    if (tc != null) {
      tc
    } else {
      val msg = s"getTaskCommunicator fails: ${containerIdStr}"
      LOG.error(msg)
      throw new MR3Exception(msg)
    }
  }

  def registerContainer(containerId: ContainerID, taskCommunicator: TaskCommunicator): Unit = {
    // put runs before the assert, so a duplicate registration replaces the old entry and then
    // fails the assert on the non-null previous value.
    val prev = tcMap.put(containerId.toString, (taskCommunicator, containerId))
    assert(prev == null, s"${containerId}")
  }

  def unregisterContainer(containerId: ContainerID): Unit = {
    // remove returns null for an unknown id, so unregistering a container twice, or one never
    // registered, fails the assert.
    val prev = tcMap.remove(containerId.toString)
    assert(prev != null, s"${containerId}")
  }
}

// GetContainerCommand

private[communicator] object GetContainerCommand {

  /**
   * Fields are vars because the Writable pattern builds an empty instance with the no-arg
   * constructor and then fills it in readFields.
   */
  class Request(
    var containerIdStr: String,
    var requestId: Long,
    var idleTimeout: Boolean,
    var needMoreTask: Boolean,
    var stopNewTaskKillWaitingTask: Boolean,
    var sleepTaskMemoryMb: Int) extends Writable {

    def this() = this(null, 0, false, false, false, 0)  // for Writable

    /**
     * The order of writes must match readFields exactly. Example: a 10-character ASCII
     * containerIdStr takes 2 length bytes plus 10 bytes, then 8 for the long, 3 for the booleans
     * and 4 for the int, 27 bytes in all.
     */
    override def write(out: DataOutput): Unit = {
      out.writeUTF(containerIdStr)
      out.writeLong(requestId)
      out.writeBoolean(idleTimeout)
      out.writeBoolean(needMoreTask)
      out.writeBoolean(stopNewTaskKillWaitingTask)
      out.writeInt(sleepTaskMemoryMb)
    }

    override def readFields(in: DataInput): Unit = {
      containerIdStr = in.readUTF()
      requestId = in.readLong()
      idleTimeout = in.readBoolean()
      needMoreTask = in.readBoolean()
      stopNewTaskKillWaitingTask = in.readBoolean()
      sleepTaskMemoryMb = in.readInt()
    }
  }

  object Request {
    /**
     * Builds the protobuf form with the same six fields; decode below copies them back into a
     * Request.
     */
    def encode(containerIdStr: String, requestId: Long, idleTimeout: Boolean, needMoreTask: Boolean, stopNewTaskKillWaitingTask: Boolean, sleepTaskMemoryMb: Int): TaskCommunicatorProtocolProtobufRPC.GetContainerCommandRequestProto = {
      TaskCommunicatorProtocolProtobufRPC.GetContainerCommandRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .setRequestId(requestId)
        .setIdleTimeout(idleTimeout)
        .setNeedMoreTask(needMoreTask)
        .setStopNewTaskKillWaitingTask(stopNewTaskKillWaitingTask)
        .setSleepTaskMemoryMb(sleepTaskMemoryMb)
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.GetContainerCommandRequestProto): Request = {
      new Request(proto.getContainerIdStr, proto.getRequestId, proto.getIdleTimeout, proto.getNeedMoreTask, proto.getStopNewTaskKillWaitingTask, proto.getSleepTaskMemoryMb)
    }
  }

  object Response {
    /**
     * The response carries only the ContainerCommand, converted by ContainerCommand.encode; decode
     * reverses it with ContainerCommand.decode.
     */
    def encode(containerCommand: ContainerCommand): TaskCommunicatorProtocolProtobufRPC.GetContainerCommandResponseProto = {
      TaskCommunicatorProtocolProtobufRPC.GetContainerCommandResponseProto.newBuilder()
        .setContainerCommand(ContainerCommand.encode(containerCommand))
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.GetContainerCommandResponseProto): ContainerCommand = {
      ContainerCommand.decode(proto.getContainerCommand)
    }
  }
}

// CanCommit

class CanCommitNotifyTaskLaunchFailedRequest(
  var containerIdStr: String,
  var taskAttemptId: TaskAttemptID) extends Writable {

  def this() = this(null, null)  // for Writable

  /**
   * The task attempt id is first turned into an IDProto and then written as a length-framed byte
   * array by Utils.writeBytes; readFields reads the same bytes back with Utils.readBytes and
   * parses them. CanCommit and NotifyTaskLaunchFailed both use this class since they send the same
   * two fields.
   */
  override def write(out: DataOutput): Unit = {
    out.writeUTF(containerIdStr)
    val idProto: MessageAPI.IDProto = CommonTaskAttemptID.encode(taskAttemptId)
    val bytes = idProto.toByteArray()
    Utils.writeBytes(out, bytes)
  }

  override def readFields(in: DataInput): Unit = {
    containerIdStr = in.readUTF()
    val bytes = Utils.readBytes(in)
    val idProto = MessageAPI.IDProto.parseFrom(bytes)
    taskAttemptId = CommonTaskAttemptID.decode(idProto)
  }
}

/**
 * Carries only the container id string, written and read as a single UTF field.
 */
class NotifyReadyToRestartRequest(var containerIdStr: String) extends Writable {
  def this() = this(null)  // for Writable

  override def write(out: DataOutput): Unit = {
    out.writeUTF(containerIdStr)
  }

  override def readFields(in: DataInput): Unit = {
    containerIdStr = in.readUTF()
  }
}

private[communicator] object CanCommit {
  /**
   * Alias to the shared request class so callers can write CanCommit.Request.
   */
  type Request = CanCommitNotifyTaskLaunchFailedRequest

  object Request {
    def encode(containerIdStr: String, taskAttemptId: TaskAttemptID): TaskCommunicatorProtocolProtobufRPC.CanCommitRequestProto = {
      TaskCommunicatorProtocolProtobufRPC.CanCommitRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .setTaskAttemptId(CommonTaskAttemptID.encode(taskAttemptId))
        .build()
    }

    /**
     * Returns a plain tuple rather than a Request instance, unlike
     * GetContainerCommand.Request.decode.
     */
    def decode(proto: TaskCommunicatorProtocolProtobufRPC.CanCommitRequestProto): (String, TaskAttemptID) = {
      (proto.getContainerIdStr, CommonTaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }

  object Response {
    /**
     * The response is a single boolean in the proto's boolean field; decode reads it back
     * unchanged.
     */
    def encode(boolean: Boolean): TaskCommunicatorProtocolProtobufRPC.CanCommitResponseProto = {
      TaskCommunicatorProtocolProtobufRPC.CanCommitResponseProto.newBuilder()
        .setBoolean(boolean)
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.CanCommitResponseProto): Boolean = {
      proto.getBoolean
    }
  }
}

// NotifyTaskLaunchFailed

private[communicator] object NotifyTaskLaunchFailed {
  /**
   * Same shared request class as CanCommit; only the protobuf message types differ.
   */
  type Request = CanCommitNotifyTaskLaunchFailedRequest

  object Request {
    def encode(containerIdStr: String, taskAttemptId: TaskAttemptID): TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedRequestProto = {
      TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .setTaskAttemptId(CommonTaskAttemptID.encode(taskAttemptId))
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedRequestProto): (String, TaskAttemptID) = {
      (proto.getContainerIdStr, CommonTaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }

  object Response {
    def encode(boolean: Boolean): TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedResponseProto = {
      TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedResponseProto.newBuilder()
        .setBoolean(boolean)
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedResponseProto): Boolean = {
      proto.getBoolean
    }
  }
}

// HandleHeartbeat

object HandleHeartbeat {

  /**
   * The string comes first and the Heartbeat writes its own fields right after it, so readFields
   * must follow the same order.
   */
  private[mr3] class Request(var containerIdStr: String, var heartbeat: Heartbeat) extends Writable {
    def this() = this(null, null)  // for Writable

    override def write(out: DataOutput): Unit = {
      out.writeUTF(containerIdStr)
      heartbeat.write(out)
    }

    override def readFields(in: DataInput): Unit = {
      containerIdStr = in.readUTF()
      // A fresh Heartbeat is created on each read, so the no-arg constructor's null heartbeat is
      // never used by readFields.
      heartbeat = new Heartbeat()
      heartbeat.readFields(in)
    }
  }

  object Request {

    def encode(containerIdStr: String, heartbeat: Heartbeat): TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatRequestProto = {
      TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .setHeartbeat(Heartbeat.encode(heartbeat))
        .build()
    }

    /**
     * Returns the container id string together with the Heartbeat rebuilt by Heartbeat.decode.
     */
    def decode(proto: TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatRequestProto): (String, Heartbeat) = {
      (proto.getContainerIdStr, Heartbeat.decode(proto.getHeartbeat))
    }
  }

  object Response {
    def encode(heartbeatReply: HeartbeatReply): TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatResponseProto = {
      TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatResponseProto.newBuilder()
        .setHeartbeatReply(HeartbeatReply.encode(heartbeatReply))
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatResponseProto): HeartbeatReply = {
      // HeartbeatReply.decode rebuilds the reply from the nested protobuf message.
      HeartbeatReply.decode(proto.getHeartbeatReply)
    }
  }
}

// NotifyReadyToRestart

private[communicator] object NotifyReadyToRestart {
  /**
   * Alias to NotifyReadyToRestartRequest, whose only field is the container id string.
   */
  type Request = NotifyReadyToRestartRequest

  object Request {
    def encode(containerIdStr: String): TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartRequestProto = {
      TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartRequestProto): String = {
      proto.getContainerIdStr
    }
  }

  object Response {
    def encode(boolean: Boolean): TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartResponseProto = {
      TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartResponseProto.newBuilder()
        .setBoolean(boolean)
        .build()
    }

    def decode(proto: TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartResponseProto): Boolean = {
      proto.getBoolean
    }
  }
}

// TaskCommunicatorClient

private[mr3] trait TaskCommunicatorClient {
  /**
   * User identity held by the client implementation.
   */
  def ugi: UserGroupInformation

  def stop(): Unit

  /**
   * Parameters follow the field order of GetContainerCommand.Request, and requestId goes into that
   * request unchanged.
   */
  @throws[MR3Exception]
  def getContainerCommand(containerIdStr: String, requestId: Long, idleTimeout: Boolean, needMoreTask: Boolean, stopNewTaskKillWaitingTask: Boolean, sleepTaskMemoryMb: Int): ContainerCommand

  /**
   * Declares IOException, whereas the other calls here declare MR3Exception.
   */
  @throws[IOException]
  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean

  @throws[MR3Exception]
  def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean

  @throws[MR3Exception]
  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply

  @throws[MR3Exception]
  def notifyReadyToRestart(containerIdStr: String): Boolean
}
