package mr3.dag

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import mr3.MR3Runtime
import mr3.api.RuntimeEnv
import mr3.api.UserPayload
import mr3.api.common.{LogicalOutputCompositeMetaData, LogicalOutputMetaData, LogicalOutputUnitMetaData, MR3ConfBuilder, RouteLogicalInputMetaData}
import mr3.api.dag._
import mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor}
import mr3.client.ModuloEdgeManager
import org.junit.Assert._
import org.junit.Test
import org.mockito.Mockito._

import scala.collection.JavaConverters._

/**
 * How an Edge of each kind routes the events of a source task to the inputs of the destination
 * tasks: which task gets each event, with which source output index and destination input index.
 */
class EdgeRoutingTest {
  MR3Runtime.initialize(new MR3ConfBuilder(false).build())

  private val event = RuntimeEnv.emptyUserCodeEvent
  private def payload(s: String) = new UserPayload(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)), 0)

  private def vertex(name: String, numTasks: Int): WorkerVertex = {
    val v = mock(classOf[WorkerVertex])
    when(v.seedName).thenReturn(name)
    when(v.getNumTasks).thenReturn(numTasks)
    when(v.getInitialNumTasksInDefined).thenReturn(numTasks)
    val tasks = (0 until numTasks).map(_ => mock(classOf[WorkerTask]))
    tasks.indices.foreach { i => when(v.getTaskWithoutLock(i)).thenReturn(tasks(i)) }
    v
  }

  private def edge(kind: EdgeMovementType, numSrcTasks: Int, numDestTasks: Int, plugin: Option[String] = None): Edge = {
    val e = Edge(mock(classOf[DAG]), PushEdge, null, "Src-Dest")
    e.setSrcDestVertex(vertex("Src", numSrcTasks), vertex("Dest", numDestTasks))
    e.setEdgeProperty(EdgeProperty(kind, LogicalOutputDescriptor("Out", payload("")), LogicalInputDescriptor("In", payload("")),
      plugin.map(p => EdgeManagerPluginDescriptor(classOf[ModuloEdgeManager].getName, payload(p)))))
    e
  }

  // (destination task, source output index, destination input index) of each event a task got
  private def routed(e: Edge, srcTaskIndex: Int, metaData: RouteLogicalInputMetaData): Set[(Int, Int, Int)] = {
    e.sendEventToLogicalInput(srcTaskIndex, List((event, metaData)))
    (0 until e.destVertex.getNumTasks).flatMap { i =>
      mockingDetails(e.destVertex.getTaskWithoutLock(i)).getInvocations.asScala.toList.flatMap { call =>
        call.getMethod.getName match {
          case "registerEventToLogicalInput" => List(call.getArgument[(Any, LogicalOutputMetaData)](0))
          case "registerRangeEventToLogicalInput" => call.getArgument[Iterable[(Any, LogicalOutputMetaData)]](0).toList
          case _ => Nil
        }
      }.map { case (_, m) => (i, m.srcOutputIndex, m.destInputIndex) }
    }.toSet
  }

  @Test def eachKindRoutesToItsDestinationInputs(): Unit = {
    // one-to-one: task i to task i, input 0
    assertEquals(Set((2, 0, 0)), routed(edge(EdgeMovementOneToOne, 3, 3), 2, LogicalOutputUnitMetaData("Dest", 0)))
    // broadcast: to every task, input = source task
    assertEquals(Set((0, 0, 2), (1, 0, 2)), routed(edge(EdgeMovementBroadcast, 3, 2), 2, LogicalOutputUnitMetaData("Dest", 0)))
    // scatter-gather: output o to task o, input = source task; a range covers outputs start until start + count
    assertEquals(Set((1, 1, 2)), routed(edge(EdgeMovementScatterGather, 3, 2), 2, LogicalOutputUnitMetaData("Dest", 1)))
    assertEquals(Set((0, 0, 2), (1, 1, 2)),
      routed(edge(EdgeMovementScatterGather, 3, 2), 2, LogicalOutputCompositeMetaData("Dest", 0, 2)))
  }

  @Test def customEdgeRoutesAsItsPluginSaysByTableOrOnDemand(): Unit = {
    for (mode <- List("", "on-demand")) {
      def custom = edge(EdgeMovementCustom, 3, 2, Some(mode))
      // source task i goes to task i mod 2, input i / 2
      assertEquals(mode, Set((0, 0, 1)), routed(custom, 2, LogicalOutputUnitMetaData("Dest", 0)))
      assertEquals(mode, Set((1, 0, 0)), routed(custom, 1, LogicalOutputCompositeMetaData("Dest", 0, 1)))
      val e = custom
      assertEquals(Map(0 -> 2, 1 -> 1), e.getInputSpecsForDestVertex(List(0, 1)).mapValues(_.numDestTaskPhysicalInputs))
      assertEquals(2, e.getSrcTaskIndex(0, 1))
    }
  }
}
