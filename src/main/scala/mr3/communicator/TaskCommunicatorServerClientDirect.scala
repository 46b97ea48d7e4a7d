/*
 * Gives task-side callers an in-process channel to this same server object: each call resolves the
 * container ID string through getTaskCommunicator into a communicator and a typed container ID,
 * then invokes that communicator directly instead of going over a network connection. Lifecycle
 * methods do nothing, and the reported address is a fixed localhost endpoint. getContainerCommand
 * turns an MR3Exception into a kill command, canCommit rethrows it as an IOException, and the
 * other calls let exceptions propagate unchanged.
 */
package mr3.communicator

import java.io.IOException
import java.net.InetSocketAddress

import mr3.api.common.{MR3Conf, MR3Exception, MR3UncheckedException}
import mr3.api.TaskAttemptID
import org.apache.hadoop.security.UserGroupInformation

/** This interacts directly with TaskCommunicatorServer
  * without serialization.
  */
private[mr3] class TaskCommunicatorServerClientDirect(mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerClientDirect].getSimpleName) with TaskCommunicatorClient {

  /**
   * No socket is ever bound to this address; getAddress only returns it.
   */
  private[this] val address: InetSocketAddress = new InetSocketAddress("localhost", 0)

  /**
   * Any access throws, so callers must not need a UGI from this client.
   */
  def ugi: UserGroupInformation = throw new MR3UncheckedException("TaskCommunicatorServerClientDirect.ugi")

  /**
   * Nothing to set up or tear down, because no listener or connection exists.
   */
  def initialize() = {}
  def start() = {}
  def stop() = {}
  def getAddress: InetSocketAddress = address

  def getContainerCommand(containerIdStr: String,
                          requestId: Long,
                          idleTimeout: Boolean,
                          needMoreTask: Boolean,
                          stopNewTaskKillWaitingTask: Boolean,
                          sleepTaskMemoryMb: Int): ContainerCommand = {
    try {
      // An MR3Exception from either the lookup or the handling lands in the catch below.
      val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
      taskCommunicator.getContainerCommand(containerId,
        new GetContainerCommand.Request(containerIdStr, requestId,
          idleTimeout, needMoreTask, stopNewTaskKillWaitingTask, sleepTaskMemoryMb))
    } catch {
      case _: MR3Exception =>
        // A container that cannot be resolved is told to terminate, without restart and detached,
        // rather than see an error.
        ContainerCommandKill(restart = false, detached = true)
    }
  }

  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
      taskCommunicator.canCommit(containerId, taskAttemptId)
    } catch {
      case ex: MR3Exception =>
        // Wraps the failure as a checked IOException, keeping the original as its cause.
        throw new IOException("canCommit()", ex)
    }
  }

  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    // No catch here, so an MR3Exception from the lookup reaches the caller as is.
    val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
    taskCommunicator.notifyTaskLaunchFailed(containerId, taskAttemptId)
  }

  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
    taskCommunicator.handleHeartbeat(containerId, heartbeat)
  }

  def notifyReadyToRestart(containerIdStr: String): Boolean = {
    val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
    taskCommunicator.notifyReadyToRestart(containerId)
  }
}
