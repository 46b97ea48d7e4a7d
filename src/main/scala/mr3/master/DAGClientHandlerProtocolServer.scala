/*
 * Serves the client-to-master DAG RPC protocol: each handler method checks the caller's rights,
 * decodes the request protobuf with the matching companion object's Request.decode, delegates to a
 * DAGClientHandlerInterface, and encodes the result with Response.encode. Requests that name a DAG
 * are checked against that DAG's own ACLManager, which aclManagerWith finds among running DAGs or
 * finished-DAG summaries. Requests with no DAG id are checked against the AM-wide ACLManager held
 * by the AppContext. The codec objects pair encode and decode for every message, and the trait at
 * the end binds the generated blocking interface to a Hadoop RPC protocol name.
 */
package mr3.master

import java.security.AccessControlException

import com.google.protobuf.RpcController
import coop.plausible.nx.UncheckedExceptions
import mr3.DAGAPI.DAGProto
import mr3._
import mr3.api.client._
import mr3.api.common.MR3Exception
import mr3.api.security.ACLManager
import mr3.client.DAGClientHandlerProtocolRPC
import mr3.client.DAGClientHandlerProtocolRPC._
import mr3.common.{DAGClientHandlerProtoConverters, DAGID, Utils}
import org.apache.hadoop.ipc.ProtocolInfo
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.LocalResource

/**
 * The order is the same in every handler: the access check runs before the handler call, so a
 * denied caller never reaches dagClientHandler. The rpcController argument is not read by any
 * handler here.
 */
private[master] class DAGClientHandlerProtocolServer(
      appContext: AppContext,
      dagClientHandler: DAGClientHandlerInterface) extends DAGClientHandlerProtocolBlocking {

  /**
   * A def rather than a val, so each AM-level check reads appContext.aclManager at the moment of
   * the call.
   */
  private[this] def aclManager = appContext.aclManager

  @UncheckedExceptions
  override def getDagStatus(rpcController: RpcController, requestProto: GetDagStatusRequestProto)
    : GetDagStatusResponseProto = {
    // dagIdStr is None when the request leaves the DAG id unset, and that decides between a
    // DAG-level and an AM-level view check below.
    val (dagIdStr, includeCounters) = GetDagStatus.Request.decode(requestProto)
    val dagStatus: DAGStatus =
      if (dagIdStr.nonEmpty) {
        try {
          // An unknown or retired id (MR3Exception from aclManagerWith) and a handler failure both
          // become an unrecoverable status reply. A denied check throws AccessControlException,
          // which is not an MR3Exception, so it leaves the method uncaught.
          checkDagViewAccess(dagIdStr.get)
          dagClientHandler.getDagStatus(dagIdStr, includeCounters)
        } catch {
          case ex: MR3Exception =>
            DAGClientServerRPC.LOG.error(s"getDagStatus() failed: $dagIdStr", ex)
            DAGStatus.unrecoverableDagStatus(ex)
        }
      } else {
        // no DAG specified: check AM-level view access
        checkViewAccess()
        // There is no try around this call, so an MR3Exception from the handler reaches the RPC
        // caller as an error rather than as a status.
        dagClientHandler.getDagStatus(dagIdStr, includeCounters)
      }
    GetDagStatus.Response.encode(dagStatus)
  }

  @UncheckedExceptions
  override def getDagStatusWait(rpcController: RpcController, requestProto: GetDagStatusWaitRequestProto)
      : GetDagStatusWaitResponseProto = {
    // In this request the DAG id is a required string, so there is no AM-level branch, and
    // timeoutMillis goes to the handler unchanged.
    val (dagIdStr, includeCounters, timeoutMillis) = GetDagStatusWait.Request.decode(requestProto)
    val dagStatus: DAGStatus =
      try {
        checkDagViewAccess(dagIdStr)
        dagClientHandler.getDagStatusWait(dagIdStr, includeCounters, timeoutMillis)
      } catch {
        // An interrupt during the handler's wait is treated like an MR3Exception: it is logged and
        // the client gets an unrecoverable status.
        case ex: InterruptedException =>
          DAGClientServerRPC.LOG.error(s"getDagStatusWait() failed: $dagIdStr", ex)
          DAGStatus.unrecoverableDagStatus(ex)
        case ex: MR3Exception =>
          DAGClientServerRPC.LOG.error(s"getDagStatusWait() failed: $dagIdStr", ex)
          DAGStatus.unrecoverableDagStatus(ex)
      }
    GetDagStatusWait.Response.encode(dagStatus)
  }

  @UncheckedExceptions
  override def getVertexStatus(rpcController: RpcController, requestProto: GetVertexStatusRequestProto)
      : GetVertexStatusResponseProto = {
    val (dagIdStr, vertexName, includeCounters) = GetVertexStatus.Request.decode(requestProto)
    val vertexStatus: VertexStatus =
      if (dagIdStr.nonEmpty) {
        try {
          checkDagViewAccess(dagIdStr.get)
          dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters)
        } catch {
          // The exception is dropped here, and the reply carries a fixed unrecoverable status with
          // no cause attached.
          case ex: MR3Exception =>
            // VertexStatus does not have diagnostics: String
            VertexStatus.unrecoverableVertexStatus
        }
      } else {
        // no DAG specified: check AM-level view access
        checkViewAccess()
        dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters)
      }
    GetVertexStatus.Response.encode(vertexStatus)
  }

  @UncheckedExceptions
  override def tryKillDag(rpcController: RpcController, requestProto: TryKillDagRequestProto)
      : TryKillDagResponseProto = {
    val dagIdStr = TryKillDag.Request.decode(requestProto)
    // With an id, only that DAG's modify ACL is consulted, and without one AM-level modify access
    // is required. A denial or an unresolvable id throws before the handler runs, so nothing is
    // killed.
    if (dagIdStr.nonEmpty) {
      checkDagModifyAccess(dagIdStr.get)
    } else {
      checkModifyAccess()
    }
    dagClientHandler.tryKillDag(dagIdStr)
    TryKillDag.Response.encode()
  }

  @UncheckedExceptions
  override def acknowledgeDagFinished(rpcController: RpcController, requestProto: AcknowledgeDagFinishedRequestProto)
      : AcknowledgeDagFinishedResponseProto = {
    val dagIdStr = AcknowledgeDagFinished.Request.decode(requestProto)
    // The access choice is the same as in tryKillDag, and there is no catch, so an unknown DAG id
    // reaches the client as an RPC failure.
    if (dagIdStr.nonEmpty) {
      checkDagModifyAccess(dagIdStr.get)
    } else {
      checkModifyAccess()
    }
    dagClientHandler.acknowledgeDagFinished(dagIdStr)
    AcknowledgeDagFinished.Response.encode()
  }

  @UncheckedExceptions
  override def getAllDags(rpcController: RpcController, requestProto: GetAllDagsRequestProto)
      : GetAllDagsResponseProto = {
    // There is no DAG id to resolve, so listing DAGs is checked against the AM-wide view ACL.
    checkViewAccess()
    val dagIdStrs: List[String] = dagClientHandler.getAllDags
    GetAllDags.Response.encode(dagIdStrs)
  }

  @UncheckedExceptions
  override def getAllRunningDags(rpcController: RpcController, requestProto: GetAllDagsRequestProto)
      : GetAllDagsResponseProto = {
    // Uses the same request and response types as getAllDags, and only the handler call differs.
    checkViewAccess()
    val dagIdStrs: List[String] = dagClientHandler.getAllRunningDags
    GetAllDags.Response.encode(dagIdStrs)
  }

  @UncheckedExceptions
  override def submitDag(rpcController: RpcController, requestProto: SubmitDagRequestProto)
      : SubmitDagResponseProto = {
    // The check runs before decode, so credentials and local resources in the request are not
    // deserialized for a denied caller.
    checkModifyAccess()
    val (dagProto, dagUserName, additionalAmLocalResources, amCredentials) = SubmitDag.Request.decode(requestProto)
    val dagIdStr = dagClientHandler.submitDag(dagProto, dagUserName, additionalAmLocalResources, amCredentials)
    SubmitDag.Response.encode(dagIdStr)
  }

  @UncheckedExceptions
  override def shutdownDagAppMaster(rpcController: RpcController, requestProto: ShutdownDagAppMasterRequestProto)
      : ShutdownDagAppMasterResponseProto = {
    // This call, stopContainerWorkers and closeDagAppMaster all need AM modify access, and none of
    // them decodes anything because their requests carry no fields.
    checkModifyAccess()
    dagClientHandler.shutdownDagAppMaster()
    ShutdownDagAppMaster.Response.encode()
  }

  @UncheckedExceptions
  override def getSessionStatus(rpcController: RpcController, requestProto: GetSessionStatusRequestProto)
      : GetSessionStatusResponseProto = {
    checkViewAccess()
    val sessionStatus = dagClientHandler.getSessionStatus()
    GetSessionStatus.Response.encode(sessionStatus)
  }

  @UncheckedExceptions
  override def getNumContainerWorkers(rpcController: RpcController, requestProto: GetNumContainerWorkersRequestProto)
      : GetNumContainerWorkersResponseProto = {
    checkViewAccess()
    // taskMemoryInMb is the only request field, and reading the worker count needs only AM view
    // access.
    val taskMemoryInMb: Int = GetNumContainerWorkers.Request.decode(requestProto)
    val numContainerWorkers: Int = dagClientHandler.getNumContainerWorkers(taskMemoryInMb)
    GetNumContainerWorkers.Response.encode(numContainerWorkers)
  }

  @UncheckedExceptions
  override def stopContainerWorkers(rpcController: RpcController, requestProto: StopContainerWorkersRequestProto)
      : StopContainerWorkersResponseProto = {
    checkModifyAccess()
    dagClientHandler.stopContainerWorkers()
    StopContainerWorkers.Response.encode()
  }

  @UncheckedExceptions
  override def closeDagAppMaster(rpcController: RpcController, requestProto: CloseDagAppMasterRequestProto)
      : CloseDagAppMasterResponseProto = {
    checkModifyAccess()
    dagClientHandler.closeDagAppMaster()
    CloseDagAppMaster.Response.encode()
  }

  @UncheckedExceptions
  override def updateResourceLimit(rpcController: RpcController, requestProto: UpdateResourceLimitRequestProto)
      : UpdateResourceLimitResponseProto = {
    checkModifyAccess()
    // The typed pattern only splits the (Int, Int) from decode, and the values go to the handler
    // as received, so, for example, zero or negative limits are not rejected here.
    val (maxMemoryGb: Int, maxCpuCores: Int) = UpdateResourceLimit.Request.decode(requestProto)
    dagClientHandler.updateResourceLimit(maxMemoryGb, maxCpuCores)
    UpdateResourceLimit.Response.encode()
  }

  @UncheckedExceptions
  override def updateAutoScaling(rpcController: RpcController, requestProto: UpdateAutoScalingRequestProto)
      : UpdateAutoScalingResponseProto = {
    checkModifyAccess()
    // All four values are Int, so a change in tuple order would still compile. The order
    // out-threshold, in-threshold, in-min-hosts, out-initial-containers must stay aligned with
    // UpdateAutoScaling.Request.decode and with the handler's parameters.
    val (autoScaleOutThresholdPercent: Int,
         autoScaleInThresholdPercent: Int,
         autoScaleInMinHosts: Int,
         autoScaleOutNumInitialContainers: Int) = UpdateAutoScaling.Request.decode(requestProto)
    dagClientHandler.updateAutoScaling(
      autoScaleOutThresholdPercent, autoScaleInThresholdPercent,
      autoScaleInMinHosts, autoScaleOutNumInitialContainers)
    UpdateAutoScaling.Response.encode()
  }

  @throws[java.io.IOException]
  @throws[MR3Exception]
  private def checkDagModifyAccess(dagIdStr: String): Unit = {
    val user = UserGroupInformation.getCurrentUser()
    checkAccess(aclManagerWith(dagIdStr).checkDAGModifyAccess(user),
      s"User ${user} cannot perform DAG modify operations")
  }

  @throws[java.io.IOException]
  @throws[MR3Exception]
  private def checkDagViewAccess(dagIdStr: String): Unit = {
    val user = UserGroupInformation.getCurrentUser()
    checkAccess(aclManagerWith(dagIdStr).checkDAGViewAccess(user),
      s"User ${user} cannot perform DAG view operations")
  }

  @throws[java.io.IOException]
  private def checkModifyAccess(): Unit = {
    val user = UserGroupInformation.getCurrentUser()
    checkAccess(aclManager.checkAMModifyAccess(user),
      s"User ${user} cannot perform AM modify operations")
  }

  @throws[java.io.IOException]
  private def checkViewAccess(): Unit = {
    val user = UserGroupInformation.getCurrentUser()
    checkAccess(aclManager.checkAMViewAccess(user),
      s"User ${user} cannot perform AM view operations")
  }

  // msg is a by-name parameter, evaluated only when the check fails
  private def checkAccess(check: Boolean, msg: => String): Unit = {
    // java.security.AccessControlException is a RuntimeException, so it passes through the
    // MR3Exception catches in the handlers untouched.
    if (!check) throw new AccessControlException(msg)
  }

  @throws[MR3Exception]
  private def aclManagerWith(dagIdStr: String): ACLManager = {
    // Resolution order is running DAGs first, then finished-DAG summaries, so a DAG keeps its own
    // ACL after it finishes for as long as its summary is kept.
    val dagId = DAGID.fromString(dagIdStr)
    appContext.getRunningDag(dagId).map(_.aclManager).getOrElse {
      // DAG is not running (= finished)
      appContext.getFinishedDagSummary(dagId).map(_.aclManager).getOrElse {
        // An id found in neither place but still listed among the open container-group creator
        // DAGs is reported as retired, and any other id is reported as unknown.
        if (appContext.getOpenContainerGroupCreatorDagIds.contains(dagId))
          throw new MR3Exception(s"DAGID already retired: $dagId")
        else {
          // drop the cached entry for dagId before reporting it as unknown
          DAGID.clearCacheWithDagId(dagId)
          throw new MR3Exception(s"Unknown DAGID: $dagIdStr")
        }
      }
    }
  }
}

/**
 * Request maps an absent DAG id to an unset field, and decode maps hasDagIdStr back to an Option.
 * So None round-trips as None and Some(id) as Some(id), which is what lets the server choose
 * AM-level checks.
 */
private[mr3] object GetDagStatus {

  object Request {
    def encode(dagIdStr: Option[String], includeCounters: Boolean): GetDagStatusRequestProto = {
      val builder = GetDagStatusRequestProto.newBuilder()
      // setDagIdStr runs only for Some, so for None the field stays unset and hasDagIdStr is false
      // on the other side.
      dagIdStr foreach { builder.setDagIdStr }
      builder.setIncludeCounters(includeCounters).build
    }
    def decode(proto: GetDagStatusRequestProto): (Option[String], Boolean) = {
      (
        if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None,
        proto.getIncludeCounters
      )
    }
  }

  object Response {
    /**
     * DAGStatus.encode and DAGStatus.decode do the nested conversion, and this wrapper only puts
     * the result in the response's dagStatus field.
     */
    def encode(dagStatus: DAGStatus): GetDagStatusResponseProto = {
      GetDagStatusResponseProto.newBuilder
        .setDagStatus(DAGStatus.encode(dagStatus))
        .build
    }
    def decode(proto: GetDagStatusResponseProto): DAGStatus = {
      DAGStatus.decode(proto.getDagStatus)
    }
  }
}

/**
 * All three request fields are set on every encode, so decode reads them without presence checks.
 */
private[mr3] object GetDagStatusWait {

  object Request {
    def encode(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): GetDagStatusWaitRequestProto = {
      GetDagStatusWaitRequestProto.newBuilder.setDagIdStr(dagIdStr)
        .setIncludeCounters(includeCounters).setTimeoutMillis(timeoutMillis).build
    }
    def decode(proto: GetDagStatusWaitRequestProto): (String, Boolean, Long) = {
      (
        proto.getDagIdStr,
        proto.getIncludeCounters,
        proto.getTimeoutMillis
      )
    }
  }

  object Response {
    def encode(dagStatus: DAGStatus): GetDagStatusWaitResponseProto = {
      GetDagStatusWaitResponseProto.newBuilder
        .setDagStatus(DAGStatus.encode(dagStatus))
        .build
    }
    def decode(proto: GetDagStatusWaitResponseProto): DAGStatus = {
      DAGStatus.decode(proto.getDagStatus)
    }
  }
}

/**
 * Uses the same optional-DAG-id handling as GetDagStatus, plus a vertex name that is always set.
 */
private[mr3] object GetVertexStatus {

  object Request {
    def encode(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): GetVertexStatusRequestProto = {
      val builder: GetVertexStatusRequestProto.Builder = GetVertexStatusRequestProto.newBuilder
      dagIdStr foreach  { builder.setDagIdStr }
      builder.setVertexName(vertexName)
      builder.setIncludeCounters(includeCounters).build
    }
    /**
     * The vertex name is the only decoded value passed through Utils.intern, and encode sends it
     * as given.
     */
    def decode(proto: GetVertexStatusRequestProto): (Option[String], String, Boolean) = {
      (
        if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None,
        Utils.intern(proto.getVertexName),
        proto.getIncludeCounters
      )
    }
  }

  object Response {
    def encode(vertexStatus: VertexStatus): GetVertexStatusResponseProto = {
      GetVertexStatusResponseProto.newBuilder
        .setVertexStatus(VertexStatus.encode(vertexStatus))
        .build
    }
    def decode(proto: GetVertexStatusResponseProto): VertexStatus = {
      VertexStatus.decode(proto.getVertexStatus)
    }
  }
}

/**
 * The request holds only an optional DAG id, and the response has no fields, so Response.decode
 * returns Unit.
 */
private[mr3] object TryKillDag {

  object Request {
    def encode(dagIdStr: Option[String]): TryKillDagRequestProto = {
      val builder = TryKillDagRequestProto.newBuilder
      dagIdStr foreach { builder.setDagIdStr }
      builder.build
    }
    def decode(proto: TryKillDagRequestProto): Option[String] = {
      if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None
    }
  }

  object Response {
    def encode(): TryKillDagResponseProto = {
      TryKillDagResponseProto.newBuilder.build
    }
    def decode(proto: TryKillDagResponseProto): Unit = {}
  }
}

/**
 * Shares TryKillDag's shape: an optional DAG id in and an empty response out.
 */
private[mr3] object AcknowledgeDagFinished {

  object Request {
    def encode(dagIdStr: Option[String]): AcknowledgeDagFinishedRequestProto = {
      val builder = AcknowledgeDagFinishedRequestProto.newBuilder
      dagIdStr foreach { builder.setDagIdStr }
      builder.build
    }
    def decode(proto: AcknowledgeDagFinishedRequestProto): Option[String] = {
      if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None
    }
  }

  object Response {
    def encode(): AcknowledgeDagFinishedResponseProto = {
      AcknowledgeDagFinishedResponseProto.newBuilder.build
    }
    def decode(proto: AcknowledgeDagFinishedResponseProto): Unit = {}
  }
}

/**
 * Converts between a Scala List and the repeated dagIdStrs field in both directions, keeping
 * element order, so an empty list encodes to no entries and decodes back to Nil.
 */
private[mr3] object GetAllDags {

  import scala.collection.JavaConverters._

  object Request {
    def encode(): GetAllDagsRequestProto = {
      GetAllDagsRequestProto.newBuilder.build
    }
    def decode(proto: GetAllDagsRequestProto): Unit = {}
  }

  object Response {
    def encode(dagIdStrs: List[String]): GetAllDagsResponseProto = {
      GetAllDagsResponseProto.newBuilder.addAllDagIdStrs(dagIdStrs.asJava).build
    }
    def decode(proto: GetAllDagsResponseProto): List[String] = {
      proto.getDagIdStrsList.asScala.toList
    }
  }
}

/**
 * Carries the DAG proto, the user name, extra local resources for the master, and optional
 * credentials, with decode returning them in that same order.
 */
private[mr3] object SubmitDag {

  import scala.collection.JavaConverters._

  object Request {
    def encode(dagProto: DAGProto, dagUserName: String,
               additionalAmLocalResources: Map[String, LocalResource], amCredentials: Option[Credentials])
        : SubmitDagRequestProto = {
      val builder = SubmitDagRequestProto.newBuilder
      builder.setDag(dagProto).setDagUserName(dagUserName)
      // The resources map is set on every encode, even when it is empty, and decode also accepts a
      // request without the field by yielding Map.empty.
      builder.setAdditionalAmLocalResources(
        DAGClientHandlerProtoConverters.convertToLocalResourcesProto(additionalAmLocalResources.asJava)
      )
      // Credentials are written only for Some, serialized with Utils.writableToByteString. On
      // decode they are read back into a fresh Credentials, or become None when the field is
      // absent.
      amCredentials foreach { credentials =>
        builder.setCredentials(Utils.writableToByteString(credentials))
      }
      builder.build
    }
    def decode(proto: SubmitDagRequestProto)
        : (DAGProto, String, Map[String, LocalResource], Option[Credentials]) = {
      (
        proto.getDag, proto.getDagUserName,
        if (proto.hasAdditionalAmLocalResources)
          DAGClientHandlerProtoConverters.convertFromLocalResourcesProto(proto.getAdditionalAmLocalResources)
              .asScala.toMap
        else Map.empty,
        if (proto.hasCredentials)
          Some(Utils.readFieldsFromByteString(new Credentials(), proto.getCredentials))
        else None
      )
    }
  }

  object Response {
    /**
     * The response carries the id string returned by the handler for the submitted DAG.
     */
    def encode(dagIdStr: String): SubmitDagResponseProto = {
      SubmitDagResponseProto.newBuilder.setDagIdStr(dagIdStr).build
    }
    def decode(proto: SubmitDagResponseProto): String = {
      proto.getDagIdStr
    }
  }
}

/**
 * Neither message has fields, and encode and decode only build or accept the empty protos.
 */
private[mr3] object ShutdownDagAppMaster {

  object Request {
    def encode(): ShutdownDagAppMasterRequestProto = {
      ShutdownDagAppMasterRequestProto.newBuilder.build
    }
    def decode(proto: ShutdownDagAppMasterRequestProto): Unit = {}
  }

  object Response {
    def encode(): ShutdownDagAppMasterResponseProto = {
      ShutdownDagAppMasterResponseProto.newBuilder.build
    }
    def decode(proto: ShutdownDagAppMasterResponseProto): Unit = {}
  }
}

/**
 * SessionStatus.encode and SessionStatus.decode convert between a SessionStatus.Value and its
 * proto form, and this wrapper only places that value in the response.
 */
private[mr3] object GetSessionStatus {

  object Request {
    def encode(): GetSessionStatusRequestProto = {
      GetSessionStatusRequestProto.newBuilder.build
    }
    def decode(proto: GetSessionStatusRequestProto): Unit = {}
  }

  object Response {
    def encode(sessionStatus: SessionStatus.Value): GetSessionStatusResponseProto = {
      GetSessionStatusResponseProto.newBuilder
        .setSessionStatus(SessionStatus.encode(sessionStatus))
        .build
    }
    def decode(proto: GetSessionStatusResponseProto): SessionStatus.Value = {
      SessionStatus.decode(proto.getSessionStatus)
    }
  }
}

/**
 * Sends one Int each way: the task memory in MB going in and the worker count coming out.
 */
private[mr3] object GetNumContainerWorkers {
  object Request {
    def encode(taskMemoryInMb: Int): GetNumContainerWorkersRequestProto = {
      GetNumContainerWorkersRequestProto.newBuilder.setTaskMemoryInMb(taskMemoryInMb).build
    }
    def decode(proto: GetNumContainerWorkersRequestProto): Int = {
      proto.getTaskMemoryInMb
    }
  }
  object Response {
    def encode(numContainerWorkers: Int): GetNumContainerWorkersResponseProto = {
      GetNumContainerWorkersResponseProto.newBuilder.setNumContainerWorkers(numContainerWorkers).build
    }
    def decode(proto: GetNumContainerWorkersResponseProto): Int = {
      proto.getNumContainerWorkers
    }
  }
}

/**
 * Stop and close requests are fieldless, like ShutdownDagAppMaster, and carry no reply data.
 */
private[mr3] object StopContainerWorkers {
  object Request {
    def encode(): StopContainerWorkersRequestProto = {
      StopContainerWorkersRequestProto.newBuilder.build
    }
    def decode(proto: StopContainerWorkersRequestProto): Unit = {}
  }
  object Response {
    def encode(): StopContainerWorkersResponseProto = {
      StopContainerWorkersResponseProto.newBuilder.build
    }
    def decode(proto: StopContainerWorkersResponseProto): Unit = {}
  }
}

private[mr3] object CloseDagAppMaster {
  object Request {
    def encode(): CloseDagAppMasterRequestProto = {
      CloseDagAppMasterRequestProto.newBuilder.build
    }
    def decode(proto: CloseDagAppMasterRequestProto): Unit = {}
  }
  object Response {
    def encode(): CloseDagAppMasterResponseProto = {
      CloseDagAppMasterResponseProto.newBuilder.build
    }
    def decode(proto: CloseDagAppMasterResponseProto): Unit = {}
  }
}

/**
 * Memory is in GB and CPU is in cores, and decode returns them in the same (memory, cores) order
 * that UpdateResourceLimit.Request.encode takes.
 */
private[mr3] object UpdateResourceLimit {
  object Request {
    def encode(maxMemoryGb: Int, maxCpuCores: Int): UpdateResourceLimitRequestProto = {
      UpdateResourceLimitRequestProto.newBuilder.setMaxMemoryGb(maxMemoryGb).setMaxCpuCores(maxCpuCores).build
    }
    def decode(proto: UpdateResourceLimitRequestProto): (Int, Int) = {
      (proto.getMaxMemoryGb, proto.getMaxCpuCores)
    }
  }
  object Response {
    def encode(): UpdateResourceLimitResponseProto = {
      UpdateResourceLimitResponseProto.newBuilder.build
    }
    def decode(proto: UpdateResourceLimitResponseProto): Unit = {}
  }
}

/**
 * All four thresholds and counts are set on every encode, and decode returns them in encode's
 * parameter order.
 */
private[mr3] object UpdateAutoScaling {
  object Request {
    def encode(autoScaleOutThresholdPercent: Int, autoScaleInThresholdPercent: Int,
        autoScaleInMinHosts: Int, autoScaleOutNumInitialContainers: Int): UpdateAutoScalingRequestProto = {
      UpdateAutoScalingRequestProto.newBuilder
        .setAutoScaleOutThresholdPercent(autoScaleOutThresholdPercent)
        .setAutoScaleInThresholdPercent(autoScaleInThresholdPercent)
        .setAutoScaleInMinHosts(autoScaleInMinHosts)
        .setAutoScaleOutNumInitialContainers(autoScaleOutNumInitialContainers)
        .build
    }
    def decode(proto: UpdateAutoScalingRequestProto): (Int, Int, Int, Int) = {
      (proto.getAutoScaleOutThresholdPercent,
       proto.getAutoScaleInThresholdPercent,
       proto.getAutoScaleInMinHosts,
       proto.getAutoScaleOutNumInitialContainers)
    }
  }
  object Response {
    def encode(): UpdateAutoScalingResponseProto = {
      UpdateAutoScalingResponseProto.newBuilder.build
    }
    def decode(proto: UpdateAutoScalingResponseProto): Unit = {}
  }
}

/**
 * Hadoop RPC identifies the protocol by this name and version, so the client proxy and the server
 * must agree on both.
 */
@ProtocolInfo(
  protocolName = "mr3.master.DAGClientHandlerProtocolBlocking",
  protocolVersion = 1L)
/**
 * This empty trait only carries the ProtocolInfo annotation, and the server class implements it to
 * expose the generated blocking interface.
 */
private[mr3] trait DAGClientHandlerProtocolBlocking
    extends DAGClientHandlerProtocolRPC.DAGClientHandlerProtocol.BlockingInterface {
}
