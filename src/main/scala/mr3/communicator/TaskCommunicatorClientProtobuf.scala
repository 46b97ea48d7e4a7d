/*
 * Sends the same container-side calls over Hadoop's ProtobufRpcEngine, using a blocking protobuf
 * proxy. Each call encodes its arguments into a protobuf request, passes it to the proxy and
 * decodes the protobuf response into the returned value, Booleans included. The proxy is created
 * once under ugi at construction and is used by every call until stop() releases it. Only
 * ServiceException from a call is rewrapped, as MR3Exception or, for canCommit, as IOException;
 * other exceptions propagate unchanged.
 */
package mr3.communicator

import mr3.api.common.MR3Exception
import mr3.api.TaskAttemptID
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{ProtobufRpcEngine, RPC}
import org.apache.hadoop.security.UserGroupInformation
import java.io.IOException
import java.net.InetSocketAddress
import java.security.PrivilegedExceptionAction
import com.google.protobuf.ServiceException

// ----------------------------------------------------------------------
// TaskCommunicatorClientProtobuf
//
// input requests: PROTOBUF encoded
// output responses: PROTOBUF decoded
// ----------------------------------------------------------------------

private[mr3] class TaskCommunicatorClientProtobuf @throws[MR3Exception]() (
    val ugi: UserGroupInformation, 
    conf: Configuration, 
    host: String,
    port: Int)
  extends TaskCommunicatorClient {

  // the RPC proxy is created as ugi
  private[this] val proxy: TaskCommunicatorProtocolProtobufBlocking = try {
    // Setup runs as ugi, so the connection is made with that user's identity.
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolProtobufBlocking] {
      override def run(): TaskCommunicatorProtocolProtobufBlocking = {
        // ProtobufRpcEngine must be registered for the protocol in conf before getProxy, which
        // reads the engine choice from conf.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtobufBlocking], classOf[ProtobufRpcEngine])
        RPC.getProxy(classOf[TaskCommunicatorProtocolProtobufBlocking], 0, new InetSocketAddress(host, port), conf).asInstanceOf[TaskCommunicatorProtocolProtobufBlocking]
      }    
    })
  } catch {
    // Construction failures are tagged with the name TaskCommunicatorClient.proxy, not this
    // class's name.
    case ex: InterruptedException => throw new MR3Exception("TaskCommunicatorClient.proxy", ex)
    case ex: IOException => throw new MR3Exception("TaskCommunicatorClient.proxy", ex)
  }

  def stop(): Unit = {
    RPC.stopProxy(proxy)
  }

  /**
   * Encoding happens before the call, so an error there is not a ServiceException and escapes the
   * catch unwrapped.
   */
  @throws[MR3Exception]
  def getContainerCommand(
      containerIdStr: String,
      requestId: Long,
      idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand = {
    try {
      // 1. PROTOBUF encode Request
      val request = GetContainerCommand.Request.encode(
        containerIdStr, 
        requestId, 
        idleTimeout, 
        needMoreTask, 
        stopNewTaskKillWaitingTask, 
        sleepTaskMemoryMb)

      // 2. invoke RPC
      val response = proxy.getContainerCommand(null, request)

      // 3. PROTOBUF decode Response
      GetContainerCommand.Response.decode(response)
    } catch {
      // Only ServiceException is converted; decode errors pass through as thrown.
      case ex: ServiceException => throw new MR3Exception("getContainerCommand()", ex)
    }
  }

  @throws[IOException]
  override def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val request = CanCommit.Request.encode(containerIdStr, taskAttemptId)

      // 2. invoke RPC      
      val response = proxy.canCommit(null, request)

      // 3. PROTOBUF decode Response
      CanCommit.Response.decode(response)
    } catch {
      // Wrapped as IOException to match the declared throws, with a message prefixed by
      // TaskCommunicator.
      case ex: ServiceException => throw new IOException("TaskCommunicator.canCommit()", ex)
    }
  }

  @throws[MR3Exception]
  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val request = NotifyTaskLaunchFailed.Request.encode(containerIdStr, taskAttemptId)

      // 2. invoke RPC      
      val response = proxy.notifyTaskLaunchFailed(null, request)

      // 3. PROTOBUF decode Response
      NotifyTaskLaunchFailed.Response.decode(response)
    } catch {
      // Same pattern as canCommit, but the failure surfaces as MR3Exception.
      case ex: ServiceException => throw new MR3Exception("notifyTaskLaunchFailed()", ex)
    }
  }

  @throws[MR3Exception]
  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      // 1. PROTOBUF encode Request
      val request = HandleHeartbeat.Request.encode(containerIdStr, heartbeat)

      // 2. invoke RPC      
      val response = proxy.handleHeartbeat(null, request)

      // 3. PROTOBUF decode Response
      HandleHeartbeat.Response.decode(response)
    } catch {
      // Heartbeat failures reported by the RPC layer reach the caller as MR3Exception.
      case ex: ServiceException => throw new MR3Exception("handleHeartbeat()", ex)
    }
  }

  @throws[MR3Exception]
  override def notifyReadyToRestart(containerIdStr: String): Boolean = {
    try {
      // 1. PROTOBUF encode Request
      val request = NotifyReadyToRestart.Request.encode(containerIdStr)

      // 2. invoke RPC      
      val response = proxy.notifyReadyToRestart(null, request)

      // 3. PROTOBUF decode Response
      NotifyReadyToRestart.Response.decode(response)
    } catch {
      // Converted like the other calls; encode and decode errors are not caught.
      case ex: ServiceException => throw new MR3Exception("notifyReadyToRestart()", ex)
    }
  }

}
