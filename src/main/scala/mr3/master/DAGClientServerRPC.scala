package mr3.master

import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import mr3.AppContext
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.client.DAGClientHandlerProtocolRPC
import mr3.MR3PolicyProvider
import org.apache.hadoop.ipc.{ProtobufRpcEngine, RPC, Server}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId
import org.apache.hadoop.yarn.security.client.ClientToAMTokenSecretManager

/**
 * DAGClientServer backed by org.apache.hadoop.ipc.RPC.Server.
 * It accepts requests from clients and relays them to DAGClientHandlerProtocolServer, 
 * which in turn sends requests to DAGClientHandler in order to handle the requests properly.
 * start() sets the SecretManager of org.apache.hadoop.ipc.RPC.Server, 
 * whose masterKey is set in setClientAmSecretKey().
 */
@coop.plausible.nx.UncheckedExceptions
private[mr3] 
class DAGClientServerRPC(
  appContext: AppContext,
  appAttemptId: ApplicationAttemptId, 
  dagClientHandler: DAGClientHandler,
  dagClientServerPort: Int,
  mr3Conf: MR3Conf) 
extends Service(classOf[DAGClientServerRPC].getSimpleName) with DAGClientServer {

  import DAGClientServerRPC._

  // no need to call setMasterKey() because it will be set soon in setClientAmSecretKey()
  private[this] val secretManager = new ClientToAMTokenSecretManager(appAttemptId, null)

  private[this] var server: RPC.Server = _
  private[this] var bindAddr: InetSocketAddress = _

  /**
   * Hadoop Server does not publicly expose its connections or their RPC counts, so both are read
   * by reflection. If either member is absent, construction of this class fails here.
   */
  private[this] val getConnectionsMethod: Method = classOf[Server].getDeclaredMethod("getConnections")
  getConnectionsMethod.setAccessible(true)

  private[this] val rpcCountField = classOf[Server#Connection].getDeclaredField("rpcCount")
  rpcCountField.setAccessible(true)

  override def initialize(): Unit = {
    // do nothing because all the work is done in start()
  }

  @throws[MR3Exception]
  override def start(): Unit = {
    try {
      LOG.info("Trying to create DAGClientServer: port " + dagClientServerPort)

      val initAddr = new InetSocketAddress(dagClientServerPort)
      val service = new DAGClientHandlerProtocolServer(appContext, dagClientHandler)
      val blockingService = DAGClientHandlerProtocolRPC.DAGClientHandlerProtocol.newReflectiveBlockingService(service)

      val numHandlers: Int = mr3Conf.getAmClientThreadCount
      val pbProtocol: Class[DAGClientHandlerProtocolBlocking] = classOf[DAGClientHandlerProtocolBlocking]
      // setPortRangeConfig takes the name of a configuration key, not the range itself.
      val portRange: String = MR3Conf.MR3_AM_CLIENT_PORT_RANGE

      val conf = mr3Conf.toHadoopConf()

      RPC.setProtocolEngine(conf, pbProtocol, classOf[ProtobufRpcEngine])

      // This local shadows the field. The field is assigned right after build(), so stop() can
      // shut the server down even if a later step throws.
      val server = new RPC.Builder(conf)
        .setProtocol(pbProtocol).setInstance(blockingService)
        .setBindAddress(initAddr.getHostName).setPort(initAddr.getPort)
        .setNumHandlers(numHandlers).setVerbose(false)
        .setPortRangeConfig(portRange)
        /* client-to-AM tokens are checked against the secretManager */
        .setSecretManager(secretManager)
        .build()

      this.server = server

      // Registers blockingService for the protocol-buffer RPC kind alongside the protocol set in
      // the builder.
      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER, pbProtocol, blockingService)

      /* service ACLs are refreshed only if hadoop.security.authorization is set to true */
      if (conf.getBoolean("hadoop.security.authorization", false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()

      val connectAddr = NetUtils.getConnectAddress(server)
      // Port 0 lets the system pick any free port. A fixed port that the server did not actually
      // bind is an error.
      if (dagClientServerPort != 0 && dagClientServerPort != connectAddr.getPort) {
        throw new MR3Exception("Failed to open on port " + dagClientServerPort)
      }
      // The resolved canonical host name is used rather than the wildcard bind host, so clients
      // receive a reachable address.
      bindAddr = NetUtils.createSocketAddrForHost(connectAddr.getAddress.getCanonicalHostName, connectAddr.getPort)

      LOG.info("Instantiated DAGClientHandlerProtocolServer at " + bindAddress)
    } catch {
      // Every failure, including the port mismatch above, is rethrown as a new MR3Exception that
      // wraps the cause.
      case ex: Exception => throw new MR3Exception("Failed to start DAGClientHandlerProtocolServer", ex)
    }
  }

  override def stop(): Unit = {
    if (server != null) {
      server.stop()
    }
  }

  @coop.plausible.nx.UncheckedExceptions
  override def getNumActiveRpcs: Int = {
    // Requires a successful start(); while server is null the reflective invoke fails. Sums the
    // in-flight RPCs over all open connections.
    val connections = getConnectionsMethod.invoke(server).asInstanceOf[Array[Server#Connection]]
    connections.map(connection => {
      val rpcCount = rpcCountField.get(connection)
      try {
        // rpcCount may be declared as AtomicInteger
        rpcCount.asInstanceOf[AtomicInteger].get()
      } catch {
        case _: ClassCastException =>
          // otherwise rpcCount is expected to be an Integer
          LOG.error("Connection.rpcCount is not AtomicInteger, trying Integer")
          rpcCount.asInstanceOf[Int]
      }
    }).sum
  }

  override def bindAddress: InetSocketAddress = {
    // bindAddr is set only at the end of a successful start().
    assert(bindAddr != null)
    bindAddr
  }

  override def setClientAmSecretKey(key: ByteBuffer): Unit = {
    // key may be null or empty, in which case the master key is not set
    if (key != null && key.hasRemaining) {
      LOG.info("Set master key: " + key.remaining + " bytes")
      secretManager.setMasterKey(key.array)
    } else {
      LOG.warn("Skip setting master key")
    }
  }
}

private[master] object DAGClientServerRPC {
  val LOG = Logger(org.slf4j.LoggerFactory.getLogger(classOf[DAGClientServerRPC].getSimpleName))
}
