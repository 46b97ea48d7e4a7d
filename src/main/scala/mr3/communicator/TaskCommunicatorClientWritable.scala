/*
 * Sends the same container-side calls through Hadoop's WritableRpcEngine, passing request objects
 * to the proxy directly with no protobuf step. Each call builds a request object, invokes the
 * proxy and returns the result. Only getContainerCommand converts its response, via
 * toContainerCommand. canCommit and notifyTaskLaunchFailed build the same request type and differ
 * only in which proxy method receives it.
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
// TaskCommunicatorClientWritable
//
// use WritableRpcEngine
// ----------------------------------------------------------------------

private[mr3] class TaskCommunicatorClientWritable @throws[MR3Exception]() (
    val ugi: UserGroupInformation, 
    conf: Configuration, 
    host: String,
    port: Int)
  extends TaskCommunicatorClient {
  
  // the RPC proxy is created as ugi
  private[this] val proxy: TaskCommunicatorProtocolWritable = try {
    // Creating the proxy inside doAs makes its connection act as ugi.
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolWritable] {
      override def run(): TaskCommunicatorProtocolWritable = {
        // Selects WritableRpcEngine for this protocol in conf; this has to happen before getProxy
        // reads it.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolWritable], classOf[WritableRpcEngine])
        RPC.getProxy(classOf[TaskCommunicatorProtocolWritable], 0, new InetSocketAddress(host, port), conf).asInstanceOf[TaskCommunicatorProtocolWritable]
      }     
    })
  } catch {
    // A failed setup makes construction throw MR3Exception.
    case ex: InterruptedException => throw new MR3Exception("TaskCommunicatorClientWritable.proxy", ex)
    case ex: IOException => throw new MR3Exception("TaskCommunicatorClientWritable.proxy", ex)
  }
  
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
    // Any Throwable, including one thrown while building the request, is rewrapped as
    // MR3Exception.
    try {
      // 1. create Request
      val request = new GetContainerCommand.Request(
        containerIdStr,
        requestId, 
        idleTimeout, 
        needMoreTask, 
        stopNewTaskKillWaitingTask,
        sleepTaskMemoryMb)

      // 2. invoke RPC
      val response = proxy.getContainerCommand(request)

      // 3. convert Response to ContainerCommand
      response.toContainerCommand
    } catch {
      // The cause is kept, so the original RPC or conversion error stays available to the caller.
      case th: Throwable => throw new MR3Exception("getContainerCommand()", th)
    }
  }

  @throws[IOException]
  override def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    // A failure here becomes IOException, as declared, rather than MR3Exception.
    try {
      // 1. create Request
      val request = new CanCommitNotifyTaskLaunchFailedRequest(containerIdStr, taskAttemptId)

      // 2. invoke RPC      
      val response = proxy.canCommit(request)

      response
    } catch {
      case th: Throwable => throw new IOException("canCommit()", th)
    }
  }

  @throws[MR3Exception]
  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // 1. create Request
      val request = new CanCommitNotifyTaskLaunchFailedRequest(containerIdStr, taskAttemptId)

      // 2. invoke RPC      
      val response = proxy.notifyTaskLaunchFailed(request)

      response
    } catch {
      case th: Throwable => throw new MR3Exception("notifyTaskLaunchFailed()", th)
    }
  }

  @throws[MR3Exception]
  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      // 1. create Request
      val request = new HandleHeartbeat.Request(containerIdStr, heartbeat)

      // 2. invoke RPC      
      val response = proxy.handleHeartbeat(request)

      // The proxy's reply is returned as the HeartbeatReply with no conversion.
      response
    } catch {
      case th: Throwable => throw new MR3Exception("handleHeartbeat()", th)
    }
  }

  @throws[MR3Exception]
  override def notifyReadyToRestart(containerIdStr: String): Boolean = {
    try {
      // 1. create Request
      val request = new NotifyReadyToRestartRequest(containerIdStr)

      // 2. invoke RPC
      val response = proxy.notifyReadyToRestart(request)

      response
    } catch {
      // Every error, from building the request to the RPC itself, reaches the caller as
      // MR3Exception.
      case th: Throwable => throw new MR3Exception("notifyReadyToRestart()", th)
    }
  }
}
