/*
 * Serves the task-communicator RPC protocol over Hadoop IPC with protocol-buffer encoding. start
 * builds an RPC.Server on an OS-chosen port, secured by the given job-token secret manager. Each
 * of the five handler methods decodes its request proto, resolves the task communicator and
 * container id from the request's container id string through getTaskCommunicator, delegates the
 * call and encodes the reply. The expected order is start, then getAddress, then stop at shutdown;
 * getAddress fails its assertion until start has succeeded.
 */
package mr3.communicator

import java.net.InetSocketAddress

import coop.plausible.nx.UncheckedExceptions
import com.google.protobuf.RpcController
import mr3.api.common.{MR3Conf, MR3Exception}
import mr3.MR3PolicyProvider
import mr3.common.security.JobTokenSecretManager
import org.apache.hadoop.fs.CommonConfigurationKeysPublic
import org.apache.hadoop.ipc.{ProtobufRpcEngine, ProtocolInfo, RPC}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo
import TaskCommunicatorProtocolProtobufRPC._

private[mr3] class TaskCommunicatorServerProtobuf(
  jobTokenSecretManager: JobTokenSecretManager,
  mr3Conf: MR3Conf
) extends TaskCommunicatorServer(classOf[TaskCommunicatorServerProtobuf].getSimpleName)
                                       with TaskCommunicatorProtocolProtobufBlocking {

  import TaskCommunicatorServerClient.LOG

  /**
   * Both fields stay null until start runs; server is set once built, and address only after the
   * server has started.
   */
  private[this] var server: RPC.Server = _
  private[this] var address: InetSocketAddress = _

  def initialize(): Unit = {}

  def start(): Unit = {
    try {
      val blockingService =
        // Wraps this object, which implements the generated blocking interface, so the RPC server
        // can dispatch incoming calls to the handler methods below.
        TaskCommunicatorProtocolProtobuf.newReflectiveBlockingService(this)
      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount

      val pbProtocol = classOf[TaskCommunicatorProtocolProtobufBlocking]
      val conf = mr3Conf.toHadoopConf
      // The engine has to be registered in conf before the builder runs, so that calls for this
      // protocol are decoded as protocol buffers rather than with the default engine.
      RPC.setProtocolEngine(conf, pbProtocol, classOf[ProtobufRpcEngine])

      server = new RPC.Builder(conf)
                 .setProtocol(pbProtocol)
                 .setInstance(blockingService)
                 .setBindAddress("0.0.0.0")
                 .setPort(0)
                 .setNumHandlers(numHandlers)
                 .setSecretManager(jobTokenSecretManager).build()

      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER, pbProtocol, blockingService)

      // Service-level ACLs from MR3PolicyProvider are loaded only when Hadoop security
      // authorization is on; here it defaults to false.
      if (conf.getBoolean(
        CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHORIZATION, false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()
      // Turns the wildcard bind address into one that clients can connect to, carrying the port
      // picked at bind time.
      address = NetUtils.getConnectAddress(server)
      LOG.info(s"Instantiated TaskCommunicatorServerProtobuf at $address")
    }
    catch {
      // Any failure while building or starting the server is logged and rethrown wrapped in
      // MR3Exception, and address stays null.
      case ex: Exception =>
        LOG.error("Failed to start TaskCommunicatorServerProtobuf", ex)
        throw new MR3Exception("Failed to start TaskCommunicatorServerProtobuf", ex)
    }
  }

  def stop(): Unit = {
    // The null check lets stop run even when start never built the server.
    if (server ne null)
      server.stop()
  }

  def getAddress: InetSocketAddress = {
    // Fails when start has not completed.
    assert(address != null)
    address
  }

  @UncheckedExceptions
  def getContainerCommand(controller: RpcController, requestProto: GetContainerCommandRequestProto)
    : GetContainerCommandResponseProto = {
    try {
      val request = GetContainerCommand.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      GetContainerCommand.Response.encode(response)
    } catch {
      // the requesting container cannot be served, so it is told to kill itself
      case e: MR3Exception =>
        GetContainerCommand.Response.encode(ContainerCommandKill(false, true))
    }
  }

  @UncheckedExceptions
  def canCommit(controller: RpcController, requestProto: CanCommitRequestProto)
    : CanCommitResponseProto = {
    // Unlike getContainerCommand, this handler and the three after it let any exception from
    // lookup or delegation reach the RPC layer, which returns it to the caller.
    val (requestContainerIdStr, taskAttemptId) = CanCommit.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.canCommit(requestContainerId, taskAttemptId)
    CanCommit.Response.encode(response)
  }

  @UncheckedExceptions
  def notifyTaskLaunchFailed(
      controller: RpcController, requestProto: NotifyTaskLaunchFailedRequestProto)
    : NotifyTaskLaunchFailedResponseProto = {
    val (requestContainerIdStr, taskAttemptId) = NotifyTaskLaunchFailed.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.notifyTaskLaunchFailed(requestContainerId, taskAttemptId)
    NotifyTaskLaunchFailed.Response.encode(response)
  }

  @UncheckedExceptions
  def handleHeartbeat(controller: RpcController, requestProto: HandleHeartbeatRequestProto)
    : HandleHeartbeatResponseProto = {
    val (requestContainerIdStr, heartbeat) = HandleHeartbeat.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.handleHeartbeat(requestContainerId, heartbeat)
    HandleHeartbeat.Response.encode(response)
  }

  @UncheckedExceptions
  def notifyReadyToRestart(controller: RpcController, requestProto: NotifyReadyToRestartRequestProto)
    : NotifyReadyToRestartResponseProto = {
    val requestContainerIdStr = NotifyReadyToRestart.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.notifyReadyToRestart(requestContainerId)
    NotifyReadyToRestart.Response.encode(response)
  }
}

/**
 * Hadoop IPC reads these annotations: TokenInfo names the selector clients use to pick a job
 * token, and ProtocolInfo fixes the protocol name and version 1 that client and server must match.
 */
@TokenInfo(classOf[mr3.common.security.JobTokenSelector])
@ProtocolInfo(protocolName = "mr3.communicator.TaskCommunicatorProtocolProtobufBlocking", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolProtobufBlocking
  extends TaskCommunicatorProtocolProtobufRPC.TaskCommunicatorProtocolProtobuf.BlockingInterface
