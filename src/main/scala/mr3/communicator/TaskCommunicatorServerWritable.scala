/*
 * Serves the same task-communicator calls as the protobuf server, but over Hadoop's Writable RPC
 * engine, with this object itself as the handler instance. start builds and starts an RPC.Server
 * on an OS-chosen port, after which getAddress reports a connectable address, and stop shuts the
 * server down. Each handler receives an already deserialized request and resolves the task
 * communicator and container id through getTaskCommunicator. It returns the communicator's answer
 * unchanged, except getContainerCommand, which converts the command to its Writable encoding.
 */
package mr3.communicator

import java.net.InetSocketAddress

import mr3.api.common.{MR3Conf, MR3Exception}
import mr3.MR3PolicyProvider
import mr3.common.security.JobTokenSecretManager
import org.apache.hadoop.fs.CommonConfigurationKeysPublic
import org.apache.hadoop.ipc.{ProtocolInfo, RPC, WritableRpcEngine}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo

private[mr3] class TaskCommunicatorServerWritable(
  jobTokenSecretManager: JobTokenSecretManager,
  mr3Conf: MR3Conf
) extends TaskCommunicatorServer(classOf[TaskCommunicatorServerWritable].getSimpleName)
                                      with TaskCommunicatorProtocolWritable {

  import TaskCommunicatorServerClient.LOG

  private[this] var server: RPC.Server = _
  private[this] var address: InetSocketAddress = _

  def initialize(): Unit = {}

  def start(): Unit = {
    try {
      // No generated service wrapper is needed, because the Writable engine invokes the methods of
      // TaskCommunicatorProtocolWritable on this object by reflection.
      val blockingService = this
      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount

      val protocol = classOf[TaskCommunicatorProtocolWritable]
      val conf = mr3Conf.toHadoopConf
      // Registering the Writable engine for the protocol before build makes the server expect
      // Writable-serialized calls for it.
      RPC.setProtocolEngine(conf, protocol, classOf[WritableRpcEngine])

      // Port 0 and the wildcard address mean the actual listening port is known only after start;
      // clients authenticate with job tokens checked by the secret manager.
      server = new RPC.Builder(conf)
        .setProtocol(protocol)
        .setInstance(blockingService)
        .setBindAddress("0.0.0.0")
        .setPort(0)
        .setNumHandlers(numHandlers)
        .setSecretManager(jobTokenSecretManager).build()

      // Registers this instance under the Writable RPC kind that matches the engine set above.
      server.addProtocol(RPC.RpcKind.RPC_WRITABLE, protocol, blockingService)

      if (conf.getBoolean(
        CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHORIZATION, false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()
      // Read only after start so that the address carries the bound port instead of 0.
      address = NetUtils.getConnectAddress(server)
      LOG.info(s"Instantiated TaskCommunicatorServerWritable at $address")
    }
    catch {
      case ex: Exception =>
        LOG.error("Failed to start TaskCommunicatorServerWritable", ex)
        throw new MR3Exception("Failed to start TaskCommunicatorServerWritable", ex)
    }
  }

  def stop(): Unit = {
    if (server ne null)
      server.stop()
  }

  def getAddress: InetSocketAddress = {
    // Fails when start has not completed.
    assert(address != null)
    address
  }

  override def getContainerCommand(request: GetContainerCommand.Request): ContainerCommand.EncodeWritable = {
    // Only this handler catches MR3Exception; in the four handlers below, any exception reaches
    // the RPC layer and is sent back to the caller.
    try {
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      response.toEncodeWritable
    } catch {
      // the requesting container cannot be served, so it is told to kill itself
      case e: MR3Exception =>
        ContainerCommandKill(false, true).toEncodeWritable
    }
  }

  override def canCommit(request: CanCommit.Request): Boolean = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    val response = taskCommunicator.canCommit(requestContainerId, request.taskAttemptId)
    response
  }

  override def notifyTaskLaunchFailed(request: NotifyTaskLaunchFailed.Request): Boolean = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    val response = taskCommunicator.notifyTaskLaunchFailed(requestContainerId, request.taskAttemptId)
    response
  }

  override def handleHeartbeat(request: HandleHeartbeat.Request): HeartbeatReply = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    val response = taskCommunicator.handleHeartbeat(requestContainerId, request.heartbeat)
    response
  }

  override def notifyReadyToRestart(request: NotifyReadyToRestart.Request): Boolean = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    val response = taskCommunicator.notifyReadyToRestart(requestContainerId)
    response
  }
}

/**
 * TokenInfo and ProtocolInfo tell Hadoop IPC which job-token selector clients use and which
 * protocol name and version 1 both sides must match.
 */
@TokenInfo(classOf[mr3.common.security.JobTokenSelector])
@ProtocolInfo(protocolName = "mr3.communicator.TaskCommunicatorProtocolWritable", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolWritable {
  @throws[Throwable]
  def getContainerCommand(request: GetContainerCommand.Request): ContainerCommand.EncodeWritable
  @throws[Throwable]
  def canCommit(request: CanCommit.Request): Boolean
  @throws[Throwable]
  def notifyTaskLaunchFailed(request: NotifyTaskLaunchFailed.Request): Boolean
  @throws[Throwable]
  def handleHeartbeat(request: HandleHeartbeat.Request): HeartbeatReply
  @throws[Throwable]
  def notifyReadyToRestart(request: NotifyReadyToRestart.Request): Boolean
}
