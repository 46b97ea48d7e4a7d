/*
 * Holds a snapshot of a DAG's execution and converts it to and from the protobuf message used by
 * the client RPC protocol. The case class carries state, overall and per-vertex progress, optional
 * counters, task-attempt counts and diagnostics. Its constructor asserts that a finished status
 * has counters. encode fills a DAGStatusProto field by field, and decode rebuilds the case class
 * from it.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC.{DAGStatusProto, VertexStatusMapProto}
import mr3.common.DAGClientHandlerProtoConverters
import mr3.common.Utils
import org.apache.tez.common.counters.TezCounters
import scala.collection.JavaConverters._

case class DAGStatus(state: DAGState.Value,
                     progress: Progress,
                     counters: Option[TezCounters],
                     vertexStatusMap: Map[String, VertexStatus],
                     numSucceedTaskAttempts: Long, numFailedTaskAttempts: Long,
                     numKilledTaskAttempts: Long, numLaunchedTaskAttempts: Long,
                     numHostLocalTaskAttempts: Long, numHostAnyTaskAttempts: Long,
                     diagnostics: List[String]) {

  def isFinished: Boolean =
    DAGState.isFinished(state)

  def vertexProgressMap: Map[String, Progress] =
    // Keeps each vertex name as the key and replaces its VertexStatus with that status's progress.
    vertexStatusMap.mapValues(vertexStatus => vertexStatus.progress)

  // Checked on every construction: a status whose state counts as finished but has no counters
  // throws AssertionError.
  assert(!isFinished || counters.isDefined)
}

private[mr3] object DAGStatus {
  def unrecoverableDagStatus(ex: Exception): DAGStatus =
    // Supplies fresh empty counters so the constructor assertion holds whatever
    // DAGState.isFinished says about Killed.
    DAGStatus(DAGState.Killed, Progress.default, Some(new TezCounters), Map.empty, 0, 0, 0, 0, 0, 0,
              "DAG status unrecoverable: " + Utils.expandToStackTrace(ex) :: Nil)

  def encode(dagStatus: DAGStatus): DAGStatusProto = {
    val builder = DAGStatusProto.newBuilder()
    builder.setState(DAGState.encode(dagStatus.state)).setProgress(Progress.encode(dagStatus.progress))
    // The counters field is set only when present, so decode's hasCounters check restores None.
    dagStatus.counters.foreach { cs =>
      builder.setCounters(DAGClientHandlerProtoConverters.convertToTezCountersProto(cs))
    }
    // Each entry becomes one repeated name/status message; on decode, toMap keeps the last entry
    // for a repeated name.
    dagStatus.vertexStatusMap.foreach { case (name, status) =>
      val nameStatus = VertexStatusMapProto.newBuilder()
                         .setVertexName(name).setVertexStatus(VertexStatus.encode(status)).build()
      builder.addVertexStatusMap(nameStatus)
    }
    builder.setNumSucceedTaskAttempts(dagStatus.numSucceedTaskAttempts)
    builder.setNumFailedTaskAttempts(dagStatus.numFailedTaskAttempts)
    builder.setNumKilledTaskAttempts(dagStatus.numKilledTaskAttempts)
    builder.setNumLaunchedTaskAttempts(dagStatus.numLaunchedTaskAttempts)
    builder.setNumHostLocalTaskAttempts(dagStatus.numHostLocalTaskAttempts)
    builder.setNumHostAnyTaskAttempts(dagStatus.numHostAnyTaskAttempts)
    dagStatus.diagnostics.foreach { x => builder.addDiagnostics(x) }
    builder.build()
  }

  def decode(proto: DAGStatusProto): DAGStatus =
    DAGStatus(DAGState.decode(proto.getState),
            Progress.decode(proto.getProgress),
            if (proto.hasCounters) {
              Some(DAGClientHandlerProtoConverters.convertFromTezCountersProto(proto.getCounters))
            } else None,
            proto.getVertexStatusMapList.asScala.map { vsProto =>
              (vsProto.getVertexName, VertexStatus.decode(vsProto.getVertexStatus))
            }.toMap,
            proto.getNumSucceedTaskAttempts,
            proto.getNumFailedTaskAttempts,
            proto.getNumKilledTaskAttempts,
            proto.getNumLaunchedTaskAttempts,
            proto.getNumHostLocalTaskAttempts,
            proto.getNumHostAnyTaskAttempts,
            proto.getDiagnosticsList.asScala.toList)
}
