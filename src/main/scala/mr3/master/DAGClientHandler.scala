/*
 * Client requests to the master arrive here with DAG ids as strings; each is parsed into a DAGID
 * and the call is forwarded to the shared AppContext, which holds all DAG state. Calls that take
 * an optional id fall back to the AppContext's default DAG when the id is absent. When a lookup
 * for an explicit id finds nothing, every such path ends in tryClearCacheWithDagId, which tells a
 * retired id apart from an unknown one. Submission, shutdown, worker and scaling calls pass
 * straight through with no checks of their own.
 */
package mr3.master

import mr3.api.client.{DAGStatus, VertexStatus}
import mr3.common.DAGID
import mr3.{AppContext, DAGAPI}
import mr3.api.client.SessionStatus
import mr3.api.common.{Logger, MR3Exception}
import mr3.dag.DAGEventKillDAG
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

private[master] object DAGClientHandler {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[DAGClientHandler].getSimpleName))
}

private[master] trait DAGClientHandlerInterface {
  @throws[MR3Exception]
  def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus

  @throws[InterruptedException]
  @throws[MR3Exception]
  def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus

  @throws[MR3Exception]
  def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): VertexStatus

  @throws[MR3Exception]
  def acknowledgeDagFinished(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def tryKillDag(dagIdStr: Option[String]): Unit

  def getAllDags: List[String]

  def getAllRunningDags: List[String]

  @throws[MR3Exception]
  def submitDag(
      dagProto: DAGAPI.DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]
  ): String

  def shutdownDagAppMaster(): Unit

  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def stopContainerWorkers(): Unit

  def closeDagAppMaster(): Unit

  def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit

  def updateAutoScaling(
      autoScaleOutThresholdPercent: Int,
      autoScaleInThresholdPercent: Int,
      autoScaleInMinHosts: Int,
      autoScaleOutNumInitialContainers: Int
  ): Unit
}

private[master] class DAGClientHandler(val appContext: AppContext)
    extends DAGClientHandlerInterface
{
  import DAGClientHandler._

  // always throws MR3Exception
  @throws[MR3Exception]
  private def tryClearCacheWithDagId(dagId: mr3.api.DAGID, msg: String): Nothing = {
    // Ids that the AppContext still lists among open container group creators are reported as
    // retired, and the cache is left alone for them.
    if (appContext.getOpenContainerGroupCreatorDagIds.contains(dagId))
      throw new MR3Exception("DAGID already retired: " + dagId)
    else {
      // Only an id known nowhere has its cache entry cleared before the Unknown DAGID error; msg
      // is the text shown to the caller, for example the id followed by a vertex name.
      DAGID.clearCacheWithDagId(dagId)
      throw new MR3Exception("Unknown DAGID: " + msg)
    }
  }

  override def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus = {
    if (dagIdStr.isDefined) {
      val dagId = DAGID.fromString(dagIdStr.get)
      // getOrElse takes its argument by name, so the error path runs only when no status exists,
      // and its Nothing result type lets it stand in for a DAGStatus.
      appContext
        .getDagStatus(dagId, includeCounters)
        .getOrElse(tryClearCacheWithDagId(dagId, dagIdStr.get))
    } else {
      // With no id, only the default DAG is consulted, and a miss gives the plain No known DAG
      // error with no cache work.
      appContext
        .getDefaultDagStatus(includeCounters)
        .getOrElse(throw new MR3Exception("No known DAG"))
    }
  }

  override def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus = {
    val dagId = DAGID.fromString(dagIdStr)
    appContext
      .getDagStatusWait(dagId, includeCounters, timeoutMillis)
      .getOrElse(tryClearCacheWithDagId(dagId, dagIdStr))
  }

  override def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean): VertexStatus = {
    val vertexStatus =
      dagIdStr.map(getVertexStatusWith(_, vertexName, includeCounters)).getOrElse(getDefaultVertexStatus(vertexName, includeCounters))
    LOG.debug(s"DAGClientHandler.getVertexStatus() returns $vertexStatus")
    vertexStatus
  }

  @throws[MR3Exception]
  private def getVertexStatusWith(dagIdStr: String, vertexName: String, includeCounters: Boolean): VertexStatus = {
    val dagId = DAGID.fromString(dagIdStr)
    // A running DAG answers with live status and honours includeCounters; a finished DAG is read
    // from its stored summary map, where includeCounters plays no part. Only when both miss does
    // the error path run, with msg set to id/vertexName.
    appContext
      .getRunningDag(dagId)
      .map(_.getVertexStatus(vertexName, includeCounters))
      .getOrElse {
        appContext
          .getFinishedDagSummary(dagId)
          .map(_.vertexStatusMap(vertexName))
          .getOrElse(tryClearCacheWithDagId(dagId, dagIdStr + "/" + vertexName))
      }
  }

  @throws[MR3Exception]
  private def getDefaultVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus = {
    appContext
      .getDefaultDag
      .map(_.getVertexStatus(vertexName, includeCounters))
      .getOrElse {
        appContext
          .getDefaultFinishedDagSummary
          .map(_.vertexStatusMap(vertexName))
          .getOrElse(throw new MR3Exception(s"No known DAG or Vertex name $vertexName"))
      }
  }

  override def tryKillDag(dagIdStr: Option[String]): Unit = {
    LOG.info(s"DAGClientHandler.tryKillDag() called on $dagIdStr")
    val dagToKill =
      // Only running DAGs can be killed: an id naming a finished DAG yields None here and ends in
      // the No running DAG error, without the retired/unknown check or cache clearing used by the
      // other lookups.
      if (dagIdStr.nonEmpty)
        appContext.getRunningDag(DAGID.fromString(dagIdStr.get))
      else
        appContext.getDefaultDag
    dagToKill match {
      case Some(dag) =>
        // The kill is requested by handing DAGEventKillDAG to the DAG's own event handler.
        dag.handle(DAGEventKillDAG)
      case None      => throw new MR3Exception("No running DAG from " + dagIdStr)
    }
  }

  override def acknowledgeDagFinished(dagIdStr: Option[String]): Unit = {
    LOG.info(s"DAGClientHandler.acknowledgeDagFinished() called on $dagIdStr")
    if (dagIdStr.isDefined) {
      val dagId = DAGID.fromString(dagIdStr.get)
      val acknowledged =
        appContext.acknowledgeDagFinished(dagId)
      // A false result is turned into the same retired/unknown MR3Exception as failed status
      // lookups, so an unmatched id never returns normally.
      if (!acknowledged)
        tryClearCacheWithDagId(dagId, dagIdStr.get)
    } else {
      // The default path returns no flag, so nothing is checked here.
      appContext.acknowledgeDefaultDagFinished()
    }
  }

  override def getAllDags: List[String] = {
    appContext.getAllDagIdStrs
  }

  override def getAllRunningDags: List[String] = {
    appContext.getAllRunningDagIdStrs
  }

  override def submitDag(
      dagProto: DAGAPI.DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]
  ): String = {
    LOG.debug(s"""DAGClientHandler.submitDag
                 |- dagProto: $dagProto
                 |- dagUserName: $dagUserName
                 |- additionalAmLocalResources: $additionalAmLocalResources
                 |- additionalAmLocalCredentials: $additionalAmCredentials""".stripMargin)
    // The returned id string comes straight from AppContext.submitDag; MR3Exception is the
    // declared failure path.
    appContext.submitDag(dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)
  }

  override def shutdownDagAppMaster(): Unit = {
    LOG.info("DAGClientHandler.shutdownAppMaster() called")
    appContext.shutdownDagAppMaster()
  }

  override def getSessionStatus(): SessionStatus.Value = {
    appContext.getSessionStatus
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    appContext.getNumContainerWorkers(taskMemoryInMb)
  }

  override def stopContainerWorkers(): Unit = {
    appContext.stopContainerWorkers()
  }

  override def closeDagAppMaster(): Unit = {
    appContext.closeDagAppMaster()
  }

  override def updateResourceLimit(maxMemoryGb: Int, maxCpuCores: Int): Unit = {
    appContext.updateResourceLimit(maxMemoryGb, maxCpuCores)
  }

  override def updateAutoScaling(
      autoScaleOutThresholdPercent: Int,
      autoScaleInThresholdPercent: Int,
      autoScaleInMinHosts: Int,
      autoScaleOutNumInitialContainers: Int
    ): Unit = {
    appContext.updateAutoScaling(
      autoScaleOutThresholdPercent,
      autoScaleInThresholdPercent,
      autoScaleInMinHosts,
      autoScaleOutNumInitialContainers
    )
  }
}
