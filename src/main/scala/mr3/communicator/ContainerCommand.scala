/*
 * Defines the commands sent to a worker container (run a task, stay idle, kill when finished, kill
 * now) and converts them to and from protobuf messages. Each command is sent as an EncodeWritable,
 * which writes an integer kind tag followed by the bytes of that command's own protobuf message;
 * readFields reads the tag and chooses the matching parser. The public encode and decode instead
 * wrap a command in a ContainerCommandProto that holds a type enum and one sub-message. The
 * private overloads of encode and decode convert the fields of each command type.
 */
package mr3.communicator

import java.io.{DataInput, DataOutput}
import java.net.{URI, URISyntaxException}

import org.apache.hadoop.io.Writable
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.LocalResource

import mr3.api.common.MR3UncheckedException
import mr3.api.{DAGID, TaskAttemptID, TaskSpecAPI}
import mr3.api.worker.TaskSpec
import mr3.common.{CommonUtils, OptionUtils, Utils}

import scala.collection.JavaConverters._

private[mr3] case class DeleteLocalDir(dagIdStr: String, userName: String) {
  override def toString() = {
    s"DeleteLocalDir($dagIdStr, $userName)"
  }
}

private[mr3] case class LocalResourceMetaData(uri: URI, size: Long, timestamp: Long)

private[mr3] object LocalResourceMetaData {
  /**
   * Converts every entry of the map or none. If any resource URL cannot be turned into a URI, the
   * whole result is an empty map paired with false, so callers must check the flag and not treat
   * the empty map as "no resources".
   */
  def getMetaDatas(localResources: Map[String, LocalResource]): (Map[String, LocalResourceMetaData], Boolean) = {
    try {
      (localResources.map(p => (p._1, fromYarnLocalResource(p._2))), true)
    } catch {
      case ex: URISyntaxException =>
        (Map.empty, false)
    }
  }

  @throws[URISyntaxException]
  private def fromYarnLocalResource(lr: LocalResource): LocalResourceMetaData = {
    LocalResourceMetaData(CommonUtils.getUriFromUrl(lr.getResource()), lr.getSize(), lr.getTimestamp())
  }
}

case class ContainerCommandRunTask(
  taskSpec: (TaskSpec, TaskSpecAPI.TaskSpecProto),
  taskAttemptId: TaskAttemptID,
  localResources: Map[String, LocalResourceMetaData],
  credentials: Credentials,
  taskMemoryMb: Int,
  isDaemonTask: Boolean,
  userName: String
) extends ContainerCommand  {

  def taskMemoryBytes: Long = {
    // The value is widened to Long before the shift so that large sizes do not overflow Int; for
    // example 4096 MB becomes 4096 << 20 = 4294967296 bytes, which would wrap around as an Int.
    taskMemoryMb.asInstanceOf[Long] << 20
  }

  def taskHeapMemoryBytes(heapFractionWithCommitRatio: Double): Long = {
    // The result is computed by OptionUtils from the megabyte count, truncated to a whole number
    // of bytes.
    OptionUtils.getFractionHeapMemoryBytes(taskMemoryMb, heapFractionWithCommitRatio).toLong
  }

  override def toEncodeWritable = new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandRunTask, this)

  override def toString() = {
    // Only the attempt id is printed, so log lines do not include the spec, credentials or
    // resources.
    taskAttemptId.toString
  }
}

case class ContainerCommandStayIdle(
  dagsDeparted: List[DAGID], dagsToDeleteLocalDir: List[DeleteLocalDir],
  vertexIdsFinished: List[(Int, Int)], vertexIdsDestComplete: List[(Int, Int)],
  credentials: Option[Credentials])
  extends ContainerCommand {
  // Construction requires both vertex lists to be empty, and a non-empty list fails with
  // AssertionError. This also applies to decoding, so an incoming message that carries vertex ids
  // makes decoding throw.
  assert(vertexIdsFinished.isEmpty)
  assert(vertexIdsDestComplete.isEmpty)

  override def toEncodeWritable = new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandStayIdle, this)
}

case class ContainerCommandKillWhenFinished(restart: Boolean) extends ContainerCommand {
  override def toEncodeWritable = new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKillWhenFinished, this)
}

case class ContainerCommandKill(restart: Boolean, detached: Boolean) extends ContainerCommand {
  override def toEncodeWritable = new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKill, this)
}

/**
 * The trait is sealed, so every command type is declared in this file and the matches in encode
 * can list all four cases.
 */
sealed private[mr3] trait ContainerCommand {
  def toEncodeWritable: ContainerCommand.EncodeWritable
}

private[mr3] object ContainerCommand {
  /**
   * These integers are written to the stream by write and matched by readFields, so each value
   * must stay the same on both sides and must not be shared by two kinds.
   */
  object Kind {
    val ContainerCommandRunTask = 0
    val ContainerCommandStayIdle = 1
    val ContainerCommandKillWhenFinished = 2
    val ContainerCommandKill = 3
  }

  private[mr3] class EncodeWritable(var kind: Int, var command: ContainerCommand) extends Writable {
    /**
     * The no-argument constructor lets a Writable be created empty and filled later by readFields,
     * which overwrites both kind and command.
     */
    def this() = this(0, null)  // for Writable

    def toContainerCommand: ContainerCommand = command

    override def write(out: DataOutput) = {
      out.writeInt(kind)

      // The command is cast to the type that kind names, so kind and command must agree; a
      // mismatch throws ClassCastException, and an unknown kind throws MatchError.
      val message = kind match {
        case Kind.ContainerCommandRunTask => encode(command.asInstanceOf[ContainerCommandRunTask])
        case Kind.ContainerCommandStayIdle => encode(command.asInstanceOf[ContainerCommandStayIdle])
        case Kind.ContainerCommandKillWhenFinished => encode(command.asInstanceOf[ContainerCommandKillWhenFinished])
        case Kind.ContainerCommandKill => encode(command.asInstanceOf[ContainerCommandKill])
      }
      val bytes = message.toByteArray
      // Utils.writeBytes writes the bytes so that Utils.readBytes in readFields can read them
      // back, which means write and readFields must keep the same order: kind first, then the
      // bytes.
      Utils.writeBytes(out, bytes)
    }

    override def readFields(in: DataInput) = {
      kind = in.readInt()
      val bytes = Utils.readBytes(in)
      import mr3.communicator.{TaskCommunicatorProtocolProtobufRPC => RPC}
      command = kind match {
        // Each kind is parsed with its own proto class, because write stored the sub-message
        // directly and not the ContainerCommandProto wrapper.
        case Kind.ContainerCommandRunTask => decode(RPC.ContainerCommandRunTaskProto.parseFrom(bytes))
        case Kind.ContainerCommandStayIdle => decode(RPC.ContainerCommandStayIdleProto.parseFrom(bytes))
        case Kind.ContainerCommandKillWhenFinished => decode(RPC.ContainerCommandKillWhenFinishedProto.parseFrom(bytes))
        case Kind.ContainerCommandKill => decode(RPC.ContainerCommandKillProto.parseFrom(bytes))
      }
    }
  }

  import mr3.communicator.{TaskCommunicatorProtocolProtobufRPC => RPC}
  import TaskCommunicatorServerClient.LOG
  import mr3.api.common.MR3Exception

  def encode(containerCommand: ContainerCommand): RPC.ContainerCommandProto = {
    val builder = RPC.ContainerCommandProto.newBuilder()
    import RPC.ContainerCommandProto.ContainerCommandType._
    // In each case t has the concrete type, so encode(t) calls the matching private overload and
    // does not call this method again.
    containerCommand match {
      case t: ContainerCommandStayIdle =>
        builder.setContainerCommandType(CONTAINER_COMMAND_STAY_IDLE)
          .setContainerCommandStayIdle(encode(t))
      case t: ContainerCommandRunTask =>
        builder.setContainerCommandType(CONTAINER_COMMAND_RUN_TASK)
          .setContainerCommandRunTask(encode(t))
      case t: ContainerCommandKillWhenFinished =>
        builder.setContainerCommandType(CONTAINER_COMMAND_KILL_WHEN_FINISHED)
          .setContainerCommandKillWhenFinished(encode(t))
      case t: ContainerCommandKill =>
        builder.setContainerCommandType(CONTAINER_COMMAND_KILL)
          .setContainerCommandKill(encode(t))
    }
    builder.build()
  }

  def decode(proto: RPC.ContainerCommandProto): ContainerCommand = {
    import RPC.ContainerCommandProto.ContainerCommandType._
    // If an enum value has no case here, a MatchError is thrown.
    proto.getContainerCommandType match {
      case CONTAINER_COMMAND_STAY_IDLE => decode(proto.getContainerCommandStayIdle)
      case CONTAINER_COMMAND_RUN_TASK => decode(proto.getContainerCommandRunTask)
      case CONTAINER_COMMAND_KILL_WHEN_FINISHED => decode(proto.getContainerCommandKillWhenFinished)
      case CONTAINER_COMMAND_KILL => decode(proto.getContainerCommandKill)
    }
  }

  private def encode(cmd: ContainerCommandStayIdle): RPC.ContainerCommandStayIdleProto = {
    val builder = RPC.ContainerCommandStayIdleProto.newBuilder()
    // DAG ids are sent as strings and turned back into ids with DAGID.fromString when decoded.
    for (dagId <- cmd.dagsDeparted) {
      builder.addDagsDeparted(dagId.toString)
    }
    for (dag <- cmd.dagsToDeleteLocalDir) {
      val b = RPC.DeleteLocalDirProto.newBuilder()
      b.setDagId(dag.dagIdStr)
      b.setUserName(dag.userName)
      builder.addDagsDeleteLocalDir(b)
    }
    for (p <- cmd.vertexIdsFinished) {
      val b = RPC.VertexIDFinishedProto.newBuilder()
      b.setDagIdId(p._1)
      b.setVertexIdId(p._2)
      builder.addVertexIdsFinished(b)
    }
    for (p <- cmd.vertexIdsDestComplete) {
      val b = RPC.VertexIDDestCompleteProto.newBuilder()
      b.setDagIdId(p._1)
      b.setVertexIdId(p._2)
      builder.addVertexIdsDestComplete(b)
    }
    // The credentials field is set only when credentials are present; on decode, hasCredentials
    // tells Some from None.
    for (credentials <- cmd.credentials) {
      builder.setCredentials(Utils.writableToByteString(credentials))
    }
    builder.build()
  }

  private def encode(cmd: ContainerCommandRunTask): RPC.ContainerCommandRunTaskProto = {
    val builder = RPC.ContainerCommandRunTaskProto.newBuilder()
    // Only the proto half of the taskSpec pair is sent, so the TaskSpec object has to be rebuilt
    // from it on the receiving side.
    builder.setTaskSpec(cmd.taskSpec._2)
    builder.setTaskAttemptId(mr3.common.TaskAttemptID.encode(cmd.taskAttemptId))
    for (p <- cmd.localResources) {
      builder.addLocalResources(toMetaDataProto(p._1, p._2))
    }
    // Unlike in the stay-idle command, the credentials here are not optional and are always
    // serialized.
    builder.setCredentials(Utils.writableToByteString(cmd.credentials))
    builder.setTaskMemory(cmd.taskMemoryMb)
    builder.setIsDaemonTask(cmd.isDaemonTask)
    builder.setUserName(cmd.userName)
    builder.build()
  }

  private def toMetaDataProto(resourceName: String, metaData: LocalResourceMetaData): RPC.LocalResourceMetaDataProto = {
    RPC.LocalResourceMetaDataProto.newBuilder()
      .setResourceName(resourceName)
      .setUri(metaData.uri.toString)
      .setSize(metaData.size)
      .setTimestamp(metaData.timestamp)
      .build()
  }

  private def encode(cmd: ContainerCommandKillWhenFinished): RPC.ContainerCommandKillWhenFinishedProto = {
    val builder = RPC.ContainerCommandKillWhenFinishedProto.newBuilder()
    builder.setRestart(cmd.restart)
    builder.build()
  }

  private def encode(cmd: ContainerCommandKill): RPC.ContainerCommandKillProto = {
    val builder = RPC.ContainerCommandKillProto.newBuilder()
    builder.setRestart(cmd.restart)
    builder.setDetached(cmd.detached)
    builder.build()
  }

  private def decode(proto: RPC.ContainerCommandStayIdleProto): ContainerCommandStayIdle = {
    // If any one id string fails to parse, the whole list is dropped and logged, not just the bad
    // entries; for example, with ids a, b and a malformed c, the result is an empty list.
    val dagsDeparted = try {
      proto.getDagsDepartedList.asScala.toList.map(dagIdStr => mr3.common.DAGID.fromString(dagIdStr))
    } catch {
      case ex: MR3Exception =>
        val wrongDagIds = proto.getDagsDepartedList.asScala
        LOG.error(s"Ignoring invalid DAGIDs in dagsDeparted: ${wrongDagIds}", ex)
        List.empty[DAGID]
    }
    val dagsToDeleteLocalDir = proto.getDagsDeleteLocalDirList.asScala.toList.map(p => DeleteLocalDir(p.getDagId, p.getUserName))
    val vertexIdsFinished = proto.getVertexIdsFinishedList.asScala.toList.map(p => (p.getDagIdId, p.getVertexIdId))
    val vertexIdsDestComplete = proto.getVertexIdsDestCompleteList.asScala.toList.map(p => (p.getDagIdId, p.getVertexIdId))
    val credentials = if (proto.hasCredentials) {
      // A new Credentials object is filled from the bytes that writableToByteString produced.
      Some(Utils.readFieldsFromByteString(new Credentials(), proto.getCredentials))
    } else {
      None
    }
    ContainerCommandStayIdle(dagsDeparted, dagsToDeleteLocalDir, vertexIdsFinished, vertexIdsDestComplete, credentials)
  }

  private def decode(proto: RPC.ContainerCommandRunTaskProto): ContainerCommandRunTask = {
    // Only the TaskSpec is rebuilt, and the proto half of the pair is left null, so code on the
    // receiving side must not read taskSpec._2.
    val taskSpec: (TaskSpec, TaskSpecAPI.TaskSpecProto) = (TaskSpec.decode(proto.getTaskSpec), null)
    val taskAttemptId = mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId)
    val localResources = proto.getLocalResourcesList().asScala.map {
      resourceProto => toLocalResourceMetaData(resourceProto)
    }.toMap
    val credentials = Utils.readFieldsFromByteString(new Credentials(), proto.getCredentials)
    val taskMemory = proto.getTaskMemory
    val isDaemonTask = proto.getIsDaemonTask
    val userName = proto.getUserName

    ContainerCommandRunTask(taskSpec, taskAttemptId, localResources, credentials, taskMemory, isDaemonTask, userName)
  }

  private def toLocalResourceMetaData(resourceProto: RPC.LocalResourceMetaDataProto): (String, LocalResourceMetaData) = {
    val uri = try {
      // The URI string was written by toMetaDataProto using URI.toString, so it is parsed with the
      // plain URI constructor and not with the URL conversion used in fromYarnLocalResource.
      new URI(resourceProto.getUri)
    } catch {
      // The checked URISyntaxException is wrapped in an unchecked exception, so a malformed URI
      // stops decoding of the whole command.
      case ex: URISyntaxException => throw new MR3UncheckedException("ContainerCommand.decodeRouteLogicalInput()", ex)
    }
    (resourceProto.getResourceName, LocalResourceMetaData(uri, resourceProto.getSize, resourceProto.getTimestamp))
  }

  private def decode(proto: RPC.ContainerCommandKillWhenFinishedProto): ContainerCommandKillWhenFinished = {
    ContainerCommandKillWhenFinished(proto.getRestart)
  }

  private def decode(proto: RPC.ContainerCommandKillProto): ContainerCommandKill = {
    // Both flags are copied unchanged; a field that was never set reads as false under proto
    // defaults.
    ContainerCommandKill(proto.getRestart, proto.getDetached)
  }
}
