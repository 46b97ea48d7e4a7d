/*
 * Gives the client side a way to talk to a running DAGAppMaster over Hadoop protobuf RPC. Each
 * public call encodes a request with a codec object from mr3.master, sends it through a cached
 * proxy and decodes the reply. The proxy is built lazily from the YARN application report (host,
 * RPC port, optional client-to-AM token), and only while the application is RUNNING. It lives in a
 * field guarded by the instance lock and is dropped after a ServiceException when the framework
 * client allows it, so the next call reconnects. setupProxy has to run before the first RPC,
 * because createProxy uses the user and configuration it stores.
 */
package mr3.client

import java.io.IOException
import java.net.InetSocketAddress

import com.google.protobuf.ServiceException
import mr3.DAGAPI
import mr3.api.client._
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.master._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{ProtobufRpcEngine, RPC}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource, YarnApplicationState}
import org.apache.hadoop.yarn.exceptions.YarnException
import org.apache.hadoop.yarn.util.ConverterUtils
import org.slf4j.LoggerFactory

private[client] object DAGClientRPC {
  val LOG = Logger(LoggerFactory.getLogger(s"client.${classOf[DAGClientRPC].getSimpleName}"))
}

private[client] class DAGClientRPC(appId: ApplicationId, mr3Conf: MR3Conf, frameworkClient: FrameworkClient)
  extends RemoteDAGClientHandler {

  import DAGClientRPC._

  /**
   * Filled in by setupProxy and read by createProxy; until setupProxy runs, both stay null.
   */
  private[this] var proxyUgi: UserGroupInformation = null
  private[this] var proxyConf: Configuration = null
  /**
   * The cached connection, where null means none is open. It is only read or replaced while
   * holding this instance's lock.
   */
  private[this] var proxy: DAGClientHandlerProtocolBlocking = null

  LOG.info(s"CreatedDAGClientRPC for $appId")

  /**
   * Captures the calling user and a copy of the Hadoop configuration, so later protocol-engine
   * settings go into proxyConf only. An IOException from the user lookup becomes an MR3Exception.
   * Calling this again replaces both values but leaves an already open proxy in place.
   */
  def setupProxy(): Unit = synchronized {
    try {
      proxyUgi = UserGroupInformation.getCurrentUser
      proxyConf = new Configuration(mr3Conf.toHadoopConf)
    } catch {
      case ex: IOException => throw new MR3Exception("Cannot get UserGroupInformation for DAGClientRPC", ex)
    }
    LOG.info(s"DAGClientRPC running under user ${proxyUgi.getUserName}")
  }

  def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus = {
    rpc { proxy =>
      val request = GetDagStatus.Request.encode(dagIdStr, includeCounters)
      // The first argument is the RPC controller slot, which every call in this class passes as
      // null.
      val response = proxy.getDagStatus(null, request)
      GetDagStatus.Response.decode(response)
    }
  }

  /**
   * Unlike getDagStatus, this call needs a DAG id, and it forwards timeoutMillis to the master
   * inside the request.
   */
  def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus = {
    rpc { proxy =>
      val request = GetDagStatusWait.Request.encode(dagIdStr, includeCounters, timeoutMillis)
      val response = proxy.getDagStatusWait(null, request)
      GetDagStatusWait.Response.decode(response)
    }
  }

  def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): VertexStatus = {
    rpc { proxy =>
      val request = GetVertexStatus.Request.encode(dagIdStr, vertexName, includeCounters)
      val response = proxy.getVertexStatus(null, request)
      GetVertexStatus.Response.decode(response)
    }
  }

  def acknowledgeDagFinished(dagIdStr: Option[String]): Unit = {
    rpc { proxy =>
      val request = AcknowledgeDagFinished.Request.encode(dagIdStr)
      val response = proxy.acknowledgeDagFinished(null, request)
      AcknowledgeDagFinished.Response.decode(response)
    }
  }

  def tryKillDag(dagIdStr: Option[String]): Unit = {
    rpc { proxy =>
      val request = TryKillDag.Request.encode(dagIdStr)
      val response = proxy.tryKillDag(null, request)
      TryKillDag.Response.decode(response)
    }
  }

  def getAllDags(): List[String] = {
    rpc { proxy =>
      val request = GetAllDags.Request.encode()
      val response = proxy.getAllDags(null, request)
      GetAllDags.Response.decode(response)
    }
  }

  def getAllRunningDags(): List[String] = {
    rpc { proxy =>
      // Reuses the GetAllDags request and response codecs; only the proxy method differs from
      // getAllDags.
      val request = GetAllDags.Request.encode()
      val response = proxy.getAllRunningDags(null, request)
      GetAllDags.Response.decode(response)
    }
  }

  def submitDag(dagProto: DAGAPI.DAGProto,
                dagUserName: String,
                amLocalResources: Map[String, LocalResource],
                amCredentials: Option[Credentials]): String = {
    // When assertions are enabled, a client not in session mode fails here with an AssertionError,
    // before any connection is attempted.
    assert(mr3Conf.getAmSessionMode)
    rpc { proxy =>
      val request = SubmitDag.Request.encode(dagProto, dagUserName, amLocalResources, amCredentials)
      val response = proxy.submitDag(null, request)
      SubmitDag.Response.decode(response)
    }
  }

  /**
   * If the RPC path fails with an MR3Exception, the application is killed through the framework
   * client instead. That covers an application that is not RUNNING, a failed connection and a
   * wrapped ServiceException. Any other exception propagates.
   */
  def shutdownAppMasterToTerminateApplication(): Unit = {
    try {
      LOG.info(s"Closing ApplicationID $appId via DAGClientRPC")
      rpc { proxy =>
        val request = ShutdownDagAppMaster.Request.encode()
        val response = proxy.shutdownDagAppMaster(null, request)
        ShutdownDagAppMaster.Response.decode(response)
      }
    } catch {
      case ex: MR3Exception =>
        LOG.error(s"Trying to close ApplicationID $appId via FrameworkClient", ex)
        frameworkClient.killApplication(appId)
    }
  }

  def getSessionStatus(): SessionStatus.Value = {
    rpc { proxy =>
      val request = GetSessionStatus.Request.encode()
      val response = proxy.getSessionStatus(null, request)
      GetSessionStatus.Response.decode(response)
    }
  }

  /**
   * Only releases the cached proxy; a later call through rpc reconnects lazily.
   */
  def close(): Unit = {
    stopProxyIfNotNull()
  }

  @throws[MR3Exception]
  def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    rpc { proxy =>
      val request = GetNumContainerWorkers.Request.encode(taskMemoryInMb)
      val response = proxy.getNumContainerWorkers(null, request)
      GetNumContainerWorkers.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  def stopContainerWorkers(): Unit = {
    rpc { proxy =>
      val request = StopContainerWorkers.Request.encode()
      val response = proxy.stopContainerWorkers(null, request)
      StopContainerWorkers.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  def closeDagAppMaster(): Unit = {
    rpc { proxy =>
      val request = CloseDagAppMaster.Request.encode()
      val response = proxy.closeDagAppMaster(null, request)
      CloseDagAppMaster.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit = {
    rpc { proxy =>
      val request = UpdateResourceLimit.Request.encode(maxMemoryGb, maxCpuCores)
      val response = proxy.updateResourceLimit(null, request)
      UpdateResourceLimit.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  def updateAutoScaling(autoScaleOutThresholdPercent: Int,
                        autoScaleInThresholdPercent: Int,
                        autoScaleInMinHosts: Int,
                        autoScaleOutNumInitialContainers: Int): Unit = {
    rpc { proxy =>
      val request = UpdateAutoScaling.Request.encode(autoScaleOutThresholdPercent,
                                                     autoScaleInThresholdPercent,
                                                     autoScaleInMinHosts,
                                                     autoScaleOutNumInitialContainers)
      val response = proxy.updateAutoScaling(null, request)
      UpdateAutoScaling.Response.decode(response)
    }
  }

  /*
   * implementation
   */

  @throws[MR3Exception]
  private def rpc[T](action: DAGClientHandlerProtocolBlocking => T): T = {
    // Declared outside the try so the catch knows which proxy the failed call used. Only a
    // ServiceException from the action is handled here; an MR3Exception from setProxyIfNecessary
    // and any other exception pass through unchanged.
    var currentProxy: DAGClientHandlerProtocolBlocking = null
    try {
      currentProxy = setProxyIfNecessary()
      action(currentProxy)
    } catch {
      case ex: ServiceException =>
        // Reports the underlying cause when the ServiceException carries one, and the exception
        // itself otherwise.
        val cause = Option(ex.getCause).getOrElse(ex)
        if (frameworkClient.canStopProxy) {
          LOG.warn(s"Trying to stop Proxy because of RPC failure", cause)
          // stopProxy compares by identity, so a proxy that another thread has already replaced is
          // left alone.
          stopProxy(currentProxy)
        }
        throw new MR3Exception(s"DAGClientRPC failure", cause)
    }
  }

  @throws[MR3Exception]
  private def setProxyIfNecessary(): DAGClientHandlerProtocolBlocking = DAGClientRPC.this.synchronized {
    if (proxy == null) {
      proxy = getProxy()
    }
    proxy
  }

  @throws[MR3Exception]
  private def getProxy(): DAGClientHandlerProtocolBlocking = {
    try {
      val appReport: ApplicationReport = frameworkClient.getApplicationReport(appId)
      val appState = appReport.getYarnApplicationState
      // Any other state, such as ACCEPTED or FINISHED, fails without caching anything, so the next
      // call fetches a fresh report and tries again.
      if (appState != YarnApplicationState.RUNNING) {
        val msg = s"getProxy(): DAGAppMaster in state $appState"
        LOG.info(msg)
        // do not stop Proxy
        throw new MR3Exception(msg)
      }
      createProxy(appReport)
    } catch {
      case e: InterruptedException =>
        // None of these failures stop a proxy, because no proxy was stored yet.
        throw new MR3Exception("getProxy(): interrupted", e) // do not stop Proxy
      case e: IOException =>
        throw new MR3Exception("getProxy(): connection failed", e) // do not stop Proxy
      case e: YarnException =>
        throw new MR3Exception("getProxy(): error in Yarn", e) // do not stop Proxy
    }
  }

  @throws[InterruptedException]
  @throws[IOException]
  private def createProxy(appReport: ApplicationReport): DAGClientHandlerProtocolBlocking = {
    val amHost: String = appReport.getHost
    val amRpcPort: Int = appReport.getRpcPort
    // The report may carry no token, so it is wrapped in Option and the connection goes ahead
    // without one.
    val clientToAmToken: Option[org.apache.hadoop.yarn.api.records.Token] = Option(appReport.getClientToAMToken)
    val serverAddr: InetSocketAddress = NetUtils.createSocketAddrForHost(amHost, amRpcPort)
    LOG.info(s"Creating Proxy: ${appReport.getHost} ${appReport.getRpcPort}")
    if (clientToAmToken.nonEmpty) {
      // The token is converted for the AM address and added to proxyUgi, so the RPC layer can
      // present it when connecting as that user.
      val token: Token[_] = ConverterUtils.convertFromYarn(clientToAmToken.get, serverAddr)
      proxyUgi.addToken(token)
      // Logs only the password length, never its bytes.
      LOG.info(s"Set clientToAmToken: ${token.getPassword.length} bytes")
    } else {
      LOG.warn(s"Skip setting clientToAmToken")
    }
    // The protobuf engine must be registered on proxyConf before RPC.getProxy, which reads it from
    // the same configuration. The client asks for protocol version 0.
    RPC.setProtocolEngine(proxyConf, classOf[DAGClientHandlerProtocolBlocking], classOf[ProtobufRpcEngine])
    RPC.getProxy(classOf[DAGClientHandlerProtocolBlocking], 0, serverAddr, proxyUgi, proxyConf,
      NetUtils.getDefaultSocketFactory(proxyConf)).asInstanceOf[DAGClientHandlerProtocolBlocking]
  }

  /**
   * Called from rpc after a failure; stops the given proxy only if it is still the cached one.
   */
  private def stopProxy(proxyToStop: DAGClientHandlerProtocolBlocking): Unit = synchronized {
    if (proxyToStop eq proxy) {
      RPC.stopProxy(proxyToStop)
      proxy = null
    }
  }

  /**
   * Called from close; stops whatever proxy is cached, if any.
   */
  private def stopProxyIfNotNull(): Unit = this.synchronized {
    if (proxy != null) {
      RPC.stopProxy(proxy)
      proxy = null
    }
  }
}

/**
 * The operations the client layer invokes on a remote master, implemented by DAGClientRPC. Apart
 * from close, each one declares MR3Exception for failures of the connection or of the call itself.
 */
private[mr3] trait RemoteDAGClientHandler {

  @throws[MR3Exception]
  def setupProxy(): Unit

  @throws[MR3Exception]
  def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus

  @throws[MR3Exception]
  def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus

  @throws[MR3Exception]
  def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): VertexStatus

  @throws[MR3Exception]
  def acknowledgeDagFinished(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def tryKillDag(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def getAllDags(): List[String]

  @throws[MR3Exception]
  def getAllRunningDags(): List[String]

  @throws[MR3Exception]
  def submitDag(dagProto: DAGAPI.DAGProto,
                dagUserName: String,
                amLocalResources: Map[String, LocalResource],
                amCredentials: Option[Credentials]): String

  @throws[MR3Exception]
  def shutdownAppMasterToTerminateApplication(): Unit

  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  /**
   * The only operation with no MR3Exception declared; it releases local connection state.
   */
  def close(): Unit

  @throws[MR3Exception]
  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  @throws[MR3Exception]
  def stopContainerWorkers(): Unit

  @throws[MR3Exception]
  def closeDagAppMaster(): Unit

  @throws[MR3Exception]
  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit

  @throws[MR3Exception]
  def updateAutoScaling(autoScaleOutThresholdPercent: Int,
                        autoScaleInThresholdPercent: Int,
                        autoScaleInMinHosts: Int,
                        autoScaleOutNumInitialContainers: Int): Unit
}
