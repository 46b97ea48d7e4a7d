/*
 * Sends container-side calls to a remote endpoint through Hadoop's WritableRpcEngine while
 * carrying protobuf payloads. Each call encodes its arguments into a protobuf message, wraps the
 * serialized bytes in a ByteArrayWritable and invokes the matching proxy method. Calls with a
 * structured result parse the returned bytes back into a protobuf response and decode it, while
 * Boolean calls return the proxy's value as is. The proxy is built once at construction under ugi
 * and is used by every call until stop() releases it.
 */
package mr3.communicator

import mr3.api.common.MR3Exception
import mr3.api.TaskAttemptID
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{RPC, WritableRpcEngine}
import org.apache.hadoop.security.UserGroupInformation
import java.io.IOException
import java.net.InetSocketAddress
import java.security.PrivilegedExceptionAction

// ----------------------------------------------------------------------
// TaskCommunicatorClientProtoWritable
//
// input requests: PROTOBUF encoded
// output responses: PROTOBUF decoded
// ----------------------------------------------------------------------

private[mr3] class TaskCommunicatorClientProtoWritable @throws[MR3Exception]() (
    val ugi: UserGroupInformation, 
    conf: Configuration, 
    host: String,
    port: Int)
  extends TaskCommunicatorClient {
  
  // the RPC proxy is created as ugi
  private[this] val proxy: TaskCommunicatorProtocolProtoWritable = try {
    // Running setup inside doAs makes the proxy act as ugi instead of the calling thread's user;
    // checked exceptions from run() come out of doAs and are caught below.
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolProtoWritable] {
      override def run(): TaskCommunicatorProtocolProtoWritable = {
        // The engine must be registered for this protocol class in conf before getProxy, which
        // picks the engine from conf; this changes the conf instance that was passed in.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtoWritable], classOf[WritableRpcEngine])
        // The InetSocketAddress is built from host and port here, so the target is fixed for the
        // life of this client.
        RPC.getProxy(classOf[TaskCommunicatorProtocolProtoWritable], 0, new InetSocketAddress(host, port), conf).asInstanceOf[TaskCommunicatorProtocolProtoWritable]
      }   
    })
  } catch {
    // Either failure leaves no usable proxy, so the constructor itself fails with an MR3Exception
    // tagged with the field name.
    case ex: InterruptedException => throw new MR3Exception("TaskCommunicatorClientProtoWritable.proxy", ex)
    case ex: IOException => throw new MR3Exception("TaskCommunicatorClientProtoWritable.proxy", ex)
  }
  
  /**
   * Only cleanup in the class; it releases the single proxy shared by all calls.
   */
  def stop(): Unit = {
    RPC.stopProxy(proxy)
  }

  @throws[MR3Exception]
  def getContainerCommand(
      containerIdStr: String,
      requestId: Long,
      idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand = {
    // Catching Throwable means encoding errors, RPC failures and unparsable response bytes all
    // reach the caller as MR3Exception.
    try {
      // 1. PROTOBUF encode Request
      val requestProto = GetContainerCommand.Request.encode(
        containerIdStr,
        requestId,
        idleTimeout,
        needMoreTask,
        stopNewTaskKillWaitingTask,
        sleepTaskMemoryMb)

      // 2. convert Request to WritableRequest
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray())

      // 3. invoke RPC
      val responseBytes = proxy.getContainerCommand(requestBytes)

      // 4. PROTOBUF decode Response
      val responseProto = TaskCommunicatorProtocolProtobufRPC.GetContainerCommandResponseProto.parseFrom(responseBytes.getBytes())
      // The response mirrors the request: the Writable's raw bytes are parsed as
      // GetContainerCommandResponseProto and then turned into a ContainerCommand.
      GetContainerCommand.Response.decode(responseProto)
    } catch {
      case th: Throwable => throw new MR3Exception("getContainerCommand()", th)
    }
  }

  /**
   * Unlike the other calls, failures here surface as IOException, as the annotation declares.
   */
  @throws[IOException]
  override def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val requestProto = CanCommit.Request.encode(containerIdStr, taskAttemptId)

      // 2. convert Request to WritableRequest
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray())

      // 3. invoke RPC
      val response = proxy.canCommit(requestBytes)

      // The proxy returns the Boolean directly, so no protobuf response is parsed.
      response
    } catch {
      case th: Throwable => throw new IOException("canCommit()", th)
    }
  }

  @throws[MR3Exception]
  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val requestProto = NotifyTaskLaunchFailed.Request.encode(containerIdStr, taskAttemptId)

      // 2. convert Request to WritableRequest
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray())

      // 3. invoke RPC
      val response = proxy.notifyTaskLaunchFailed(requestBytes)

      // The Boolean comes straight from the proxy, as in canCommit.
      response
    } catch {
      case th: Throwable => throw new MR3Exception("notifyTaskLaunchFailed()", th)
    }
  }

  /**
   * Same four steps as getContainerCommand, with the reply parsed as HandleHeartbeatResponseProto.
   */
  @throws[MR3Exception]
  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      // 1. PROTOBUF encode Request
      val requestProto = HandleHeartbeat.Request.encode(containerIdStr, heartbeat)

      // 2. convert Request to WritableRequest
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray())

      // 3. invoke RPC
      val responseBytes = proxy.handleHeartbeat(requestBytes)

      // 4. convert WritableResponse to Response
      val responseProto = TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatResponseProto.parseFrom(responseBytes.getBytes())
      HandleHeartbeat.Response.decode(responseProto)
    } catch {
      case th: Throwable => throw new MR3Exception("handleHeartbeat()", th)
    }
  }

  @throws[MR3Exception]
  override def notifyReadyToRestart(containerIdStr: String): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val requestProto = NotifyReadyToRestart.Request.encode(containerIdStr)

      // 2. convert Request to WritableRequest
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray())

      // 3. invoke RPC
      val response = proxy.notifyReadyToRestart(requestBytes)

      // Returned as the proxy delivered it; any failure above becomes an MR3Exception.
      response
    } catch {
      case th: Throwable => throw new MR3Exception("notifyReadyToRestart()", th)
    }
  }
}
