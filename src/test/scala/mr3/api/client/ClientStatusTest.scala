/*
 * Checks that the client-side status types survive encoding to protobuf and back, and that a few
 * of their rules hold. One test builds a full DAGStatus with counters and per-vertex statuses,
 * turns it into wire bytes, parses and decodes it, then compares it field by field. Another
 * round-trips every value of the state enums. The last checks which states count as finished and
 * how Progress values add.
 */
package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC.DAGStatusProto
import org.apache.tez.common.counters.{DAGCounter, TezCounters}
import org.junit.Assert._
import org.junit.Test

class ClientStatusTest {

  /**
   * One framework counter set to the given value and one user counter in group "user" raised to 7,
   * so both kinds of counter group go through the encoding.
   */
  private def counters(launched: Long): TezCounters = {
    val cs = new TezCounters
    cs.findCounter(DAGCounter.NUM_SUCCEEDED_TASKS).setValue(launched)
    cs.findCounter("user", "words").increment(7)
    cs
  }

  @Test def dagStatusSurvivesTheProto(): Unit = {
    // Map carries counters and Reduce carries None, so decoding covers both a present and an
    // absent Option.
    val vertexMap = Map(
      "Map" -> VertexStatus(VertexState.Succeeded, Progress(4, 4, 4, 0, 0, 1, 0), Some(counters(5))),
      "Reduce" -> VertexStatus(VertexState.Running, Progress(2, 1, 0, 0, 0, 0, 1), None))
    // The assertion below expects the six numbers after vertexMap back in this order as succeeded,
    // failed, killed, launched, host-local and host-any attempt counts.
    val status = DAGStatus(DAGState.Succeeded, Progress(6, 5, 4, 0, 0, 1, 1), Some(counters(7)), vertexMap,
      4, 1, 1, 7, 3, 4, List("first", "second"))

    // Parsing from toByteArray checks the serialized bytes, not just the in-memory proto object.
    val decoded = DAGStatus.decode(DAGStatusProto.parseFrom(DAGStatus.encode(status).toByteArray))

    assertEquals(status.state, decoded.state)
    assertEquals(status.progress, decoded.progress)
    assertEquals(status.diagnostics, decoded.diagnostics)
    assertEquals((4L, 1L, 1L, 7L, 3L, 4L), (decoded.numSucceedTaskAttempts, decoded.numFailedTaskAttempts,
      decoded.numKilledTaskAttempts, decoded.numLaunchedTaskAttempts, decoded.numHostLocalTaskAttempts,
      decoded.numHostAnyTaskAttempts))
    assertEquals(status.counters.get, decoded.counters.get)
    assertEquals(7L, decoded.counters.get.findCounter("user", "words").getValue)
    assertEquals(vertexMap.keySet, decoded.vertexStatusMap.keySet)
    assertEquals(vertexMap("Map").counters.get, decoded.vertexStatusMap("Map").counters.get)
    assertEquals(None, decoded.vertexStatusMap("Reduce").counters)
    assertEquals(Map("Map" -> vertexMap("Map").progress, "Reduce" -> vertexMap("Reduce").progress),
      decoded.vertexProgressMap)
  }

  @Test def everyStateRoundTrips(): Unit = {
    DAGState.values.foreach { s => assertEquals(s, DAGState.decode(DAGState.encode(s))) }
    // The mapped set has as many elements as the values only if no two states share an encoding,
    // which decode needs to tell them apart.
    assertEquals(DAGState.values.size, DAGState.values.map(DAGState.encode).size)
    VertexState.values.foreach { s => assertEquals(s, VertexState.decode(VertexState.encode(s))) }
    assertEquals(VertexState.values.size, VertexState.values.map(VertexState.encode).size)
    SessionStatus.values.foreach { s => assertEquals(s, SessionStatus.decode(SessionStatus.encode(s))) }
  }

  @Test def finishedStatusNeedsCountersAndProgressAdds(): Unit = {
    assertTrue(DAGState.isFinished(DAGState.Killed) && !DAGState.isFinished(DAGState.Terminating))
    try {
      // Failed counts as finished, so a DAGStatus for it is expected to carry counters, and here
      // they are None.
      DAGStatus(DAGState.Failed, Progress.default, None, Map.empty, 0, 0, 0, 0, 0, 0, Nil)
      fail("a finished DAGStatus without counters")
    } catch { case _: AssertionError => }
    // Addition is field by field: each of the seven fields is 1 + 2 = 3.
    assertEquals(Progress(3, 3, 3, 3, 3, 3, 3), Progress(1, 1, 1, 1, 1, 1, 1) + Progress(2, 2, 2, 2, 2, 2, 2))
  }
}
