/*
 * Serves task-side calls over Hadoop RPC, with each call carrying a protobuf message packed as raw
 * bytes inside a ByteArrayWritable. start builds and starts the RPC server and records its connect
 * address, which getAddress then returns, so start must run first. Each handler parses its request
 * proto and decodes it. It then uses getTaskCommunicator to pick the communicator for the sender's
 * container id string and forwards the call. Byte-array results are encoded back into protobuf
 * bytes, while Boolean results pass through unchanged.
 */
package mr3.communicator

import java.net.InetSocketAddress

import mr3.api.common.MR3Conf
import mr3.api.common.MR3Exception
import mr3.MR3PolicyProvider
import mr3.common.security.JobTokenSecretManager
import mr3.common.security.JobTokenSelector
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.CanCommitRequestProto
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.GetContainerCommandRequestProto
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatRequestProto
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.NotifyReadyToRestartRequestProto
import mr3.communicator.TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedRequestProto
import org.apache.hadoop.ipc.RPC
import org.apache.hadoop.ipc.{ProtocolInfo, WritableRpcEngine}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo

private[mr3] class TaskCommunicatorServerProtoWritable(jobTokenSecretManager: JobTokenSecretManager, mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerProtoWritable].getSimpleName)
    with TaskCommunicatorProtocolProtoWritable {

  /**
   * Null until start builds the server, which is why stop checks for null before stopping it.
   */
  private[this] var server: RPC.Server = _

  /**
   * Assigned only after the server has started, so it stays null if start throws.
   */
  private[this] var address: InetSocketAddress = _

  override def initialize() = {}

  override def start(): Unit = {
    try {
      val blockingService = this
      // Number of handler threads the server uses to serve calls concurrently.
      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount()
      val pbProtocol = classOf[TaskCommunicatorProtocolProtoWritable]
      val conf = mr3Conf.toHadoopConf()

      // Binds this protocol to WritableRpcEngine in the configuration, so the server built from it
      // handles the protocol with Writable serialization.
      RPC.setProtocolEngine(conf, pbProtocol, classOf[WritableRpcEngine])
      this.server = (new RPC.Builder(conf))
        .setProtocol(pbProtocol)
        .setInstance(blockingService)
        .setBindAddress("0.0.0.0")
        .setPort(0)
        .setNumHandlers(numHandlers)
        .setSecretManager(jobTokenSecretManager)
        .build()

      // The instance is registered under the Writable RPC kind, the kind its client calls with.
      this.server.addProtocol(RPC.RpcKind.RPC_WRITABLE, pbProtocol, blockingService)

      // Service ACLs are loaded only when Hadoop service authorization is switched on, and the
      // setting defaults to off.
      if (conf.getBoolean("hadoop.security.authorization", false)) {
        // refreshServiceAcl is required to enable service-level authorization (SLA)
        this.server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      this.server.start();
      // Turns the wildcard bind address into one a client can connect to, carrying the port that
      // was actually assigned.
      this.address = NetUtils.getConnectAddress(this.server)

      TaskCommunicatorServerClient.LOG.info("Instantiated TaskCommunicatorServerProtoWritable at " + this.address)
    } catch {
      // Any startup exception is logged and rethrown as MR3Exception, which leaves address null.
      case ex: Exception =>
        TaskCommunicatorServerClient.LOG.error("Failed to start TaskCommunicatorServerProtoWritable", ex)
        throw new MR3Exception("Failed to start TaskCommunicatorServerProtoWritable", ex)
    }
  }

  override def stop(): Unit = {
    if (this.server != null) {
      this.server.stop()
    }
  }

  override def getAddress: InetSocketAddress = {
    // Fails if start has not completed successfully.
    assert (this.address != null)
    this.address
  }

  /**
   * Flow: the request bytes become a GetContainerCommandRequestProto and then a Request. The
   * Request's containerIdStr selects the communicator, and the communicator's response is encoded
   * back into bytes.
   */
  override def getContainerCommand(requestBytes: ByteArrayWritable): ByteArrayWritable = {
    try {
      val requestProto = GetContainerCommandRequestProto.parseFrom(requestBytes.getBytes)
      val request = GetContainerCommand.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      new ByteArrayWritable(GetContainerCommand.Response.encode(response).toByteArray)
    } catch {
      // Only MR3Exception is turned into a kill command, so protobuf parse errors and other
      // exceptions still reach the RPC caller.
      case e: MR3Exception =>
        // instead of failing, return ContainerCommandKill (restart = false, detached = true)
        new ByteArrayWritable(GetContainerCommand.Response.encode(ContainerCommandKill(false, true)).toByteArray)
    }
  }

  /**
   * Unlike getContainerCommand, this handler and the ones below catch nothing. Any exception from
   * parsing, decoding or getTaskCommunicator therefore goes back to the caller.
   */
  override def canCommit(requestBytes: ByteArrayWritable): Boolean = {
    val requestProto = CanCommitRequestProto.parseFrom(requestBytes.getBytes)
    val (requestContainerIdStr, taskAttemptId) = CanCommit.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    taskCommunicator.canCommit(requestContainerId, taskAttemptId)
  }

  override def notifyTaskLaunchFailed(requestBytes: ByteArrayWritable): Boolean = {
    val requestProto = NotifyTaskLaunchFailedRequestProto.parseFrom(requestBytes.getBytes)
    val (requestContainerIdStr, taskAttemptId) = NotifyTaskLaunchFailed.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    taskCommunicator.notifyTaskLaunchFailed(requestContainerId, taskAttemptId)
  }

  /**
   * The only handler besides getContainerCommand that returns encoded protobuf bytes instead of a
   * Boolean.
   */
  override def handleHeartbeat(requestBytes: ByteArrayWritable): ByteArrayWritable = {
    val requestProto = HandleHeartbeatRequestProto.parseFrom(requestBytes.getBytes)
    val (requestContainerIdStr, heartbeat) = HandleHeartbeat.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.handleHeartbeat(requestContainerId, heartbeat)
    new ByteArrayWritable(HandleHeartbeat.Response.encode(response).toByteArray)
  }
  
  override def notifyReadyToRestart(requestBytes: ByteArrayWritable): Boolean = {
    val requestProto = NotifyReadyToRestartRequestProto.parseFrom(requestBytes.getBytes)
    // This request decodes to just the container id string, with no task attempt id.
    val requestContainerIdStr = NotifyReadyToRestart.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    taskCommunicator.notifyReadyToRestart(requestContainerId)
  }
}

// interface to be handled by Hadoop RPC
@TokenInfo(value = classOf[JobTokenSelector])
@ProtocolInfo(protocolName = "mr3.communicator.TaskCommunicatorProtocolProtoWritable", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolProtoWritable {

  /**
   * Every method takes and returns serialized protobuf bytes or a Boolean, so the Writable RPC
   * layer only carries byte arrays and booleans.
   */
  @throws(classOf[java.lang.Throwable])
  def getContainerCommand(requestBytes: ByteArrayWritable): ByteArrayWritable

  @throws(classOf[java.lang.Throwable])
  def canCommit(requestBytes: ByteArrayWritable): Boolean

  @throws(classOf[java.lang.Throwable])
  def notifyTaskLaunchFailed(requestBytes: ByteArrayWritable): Boolean

  @throws(classOf[java.lang.Throwable])
  def handleHeartbeat(requestBytes: ByteArrayWritable): ByteArrayWritable

  @throws(classOf[java.lang.Throwable])
  def notifyReadyToRestart(requestBytes: ByteArrayWritable): Boolean
}
