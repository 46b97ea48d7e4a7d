/*
 * Runs two word-count DAGs in one local session that share a ContainerGroup carrying a daemon
 * vertex, and checks what each daemon task attempt lived through. DaemonJoinPlugin numbers each
 * DAG as it initializes and sends DagJoined to the processors. DaemonProcessor records its run,
 * each DAG joining and the stop request into the shared history. The stop request releases the
 * latch that run waits on. After the session shuts down, the test polls until every attempt has
 * ended, then checks each history.
 */
package mr3.dag

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}
import java.util.concurrent.atomic.AtomicInteger

import mr3.{DAGAPI, MR3Runtime}
import mr3.api.{EventToProcessor, EventToVertexManager, UserCodeEvent, UserPayload}
import mr3.api.client.{DAGState, MR3SessionClient}
import mr3.api.common.{MR3Conf, MR3ConfBuilder}
import mr3.api.dag.{DaemonVertexManagerPlugin, DaemonVertexManagerPluginContext, VertexManagerPluginDescriptor}
import mr3.api.worker._
import mr3.example.WordCount
import org.apache.tez.common.counters.TezCounters
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * JVM-wide state that is never reset, so the counts below hold only if this test runs once per
 * JVM.
 */
object DaemonVertexTest {
  // task attempt id of each DaemonProcessor -> what happened to it, in order
  val history = new ConcurrentHashMap[String, java.util.List[String]]()
  val numJoinedDags = new AtomicInteger(0)

  def record(attempt: String, what: String): Unit =
    // The task thread and the event thread both append to the same attempt's list, hence a
    // copy-on-write list made once per attempt by computeIfAbsent.
    history.computeIfAbsent(attempt, _ => new java.util.concurrent.CopyOnWriteArrayList[String]()).add(what)
}

// sent by the DaemonVertexManager of the n-th DAG that joins the ContainerGroup
case class DagJoined(n: Int) extends EventToProcessor

/**
 * Runs until its DaemonTaskAttempt is asked to stop.
 */
class DaemonProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload) extends Processor {
  private[this] val attempt = context.taskAttemptId.toString
  private[this] val stopped = new CountDownLatch(1)

  def initialize(): Unit = ()

  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit = {
    DaemonVertexTest.record(attempt, "run")
    // Blocks the task thread until the stop request arrives, so "end" can only follow "stop".
    stopped.await()
    DaemonVertexTest.record(attempt, "end")
  }

  def handleEvents(events: List[UserCodeEvent]): Unit = events.foreach {
    case DagJoined(n) => DaemonVertexTest.record(attempt, s"joined $n")
    // The stop request is matched by equality with the runtime's own event.
    case event if event == MR3Runtime.env.daemonTaskAttemptStopRequestEvent =>
      DaemonVertexTest.record(attempt, "stop")
      stopped.countDown()
    case event => DaemonVertexTest.record(attempt, s"unexpected $event")
  }

  def close(): Unit = ()
  /**
   * An interrupt makes the await in run throw, so an aborted attempt never records "end".
   */
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

/**
 * Tells the DaemonProcessors that its DAG has joined.
 */
class DaemonJoinPlugin(context: DaemonVertexManagerPluginContext) extends DaemonVertexManagerPlugin {
  /**
   * incrementAndGet gives 1 to the first DAG whose plugin initializes and 2 to the second.
   */
  def initialize(): Unit = context.sendEventToProcessor(List(DagJoined(DaemonVertexTest.numJoinedDags.incrementAndGet())))
  def handleEvent(event: EventToVertexManager): Unit = ()
}

class DaemonVertexTest {
  import DaemonVertexTest._

  // Two word-count DAGs share the ContainerGroup, which has a daemon vertex, across DAGs.
  @Test(timeout = 120000) def daemonTasksRunInEveryContainerOfTheGroupUntilTheGroupEnds(): Unit = {
    val dir = Files.createTempDirectory("daemon")
    val input = Files.write(dir.resolve("in.txt"), "b a b\nc a b\n".getBytes(StandardCharsets.UTF_8)).toString
    // With container reuse on and cross-DAG reuse not stopped, the same containers, and so the
    // same daemon attempts, serve both DAGs.
    val mr3Conf = new MR3ConfBuilder(true)
      .set(MR3Conf.MR3_MASTER_MODE, "local-thread")
      .set(MR3Conf.MR3_AM_WORKER_MODE, "local")
      .set(MR3Conf.MR3_AM_SESSION_MODE, "true")
      .set(MR3Conf.MR3_CONTAINER_REUSE, "true")
      .set(MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE, "false")
      .build
    val daemon = DAGAPI.DaemonVertexProto.newBuilder.setName("Daemon")
      .setProcessor(new ProcessorDescriptor(classOf[DaemonProcessor].getName, WordCount.payload("")).encode)
      .setVertexManagerPlugin(new VertexManagerPluginDescriptor(classOf[DaemonJoinPlugin].getName, WordCount.payload("")).encode)
      .setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(128).setVirtualCores(0))
    val client = MR3SessionClient("DaemonVertexTest", mr3Conf, None, Map.empty, None, Map.empty)
    client.start()
    try {
      val outDirs = (0 until 2).map(i => Files.createDirectory(dir.resolve(s"out-$i")))
      val dagClients = outDirs.map { out =>
        val dag = WordCount.dag(List(input), out.toString, 2)
        // Adds the daemon vertex to the first ContainerGroup of each DAG.
        val group = dag.getContainerGroups(0).toBuilder.addDaemonVertices(daemon)
        client.submitDag(Map.empty, None, dag.toBuilder.setContainerGroups(0, group).build)
      }
      dagClients.zip(outDirs).foreach { case (dagClient, out) =>
        val status = dagClient.waitForCompletion().get
        assertEquals(status.diagnostics.mkString, DAGState.Succeeded, status.state)
        val counts = out.toFile.listFiles.toSeq.filter(_.getName.startsWith("part-"))
          .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted
        // The input "b a b" and "c a b" gives a 2, b 3, c 1.
        assertEquals(Seq("a\t2", "b\t3", "c\t1"), counts)
      }
    } finally {
      // Ending the application ends the ContainerGroup, which is what sends the stop request to
      // each daemon attempt.
      client.shutdownAppMasterToTerminateApplication()
      client.close()
    }

    val deadline = System.currentTimeMillis + 30000
    // On an empty history, forall is true and the loop exits at once; the assertFalse below
    // catches that case.
    while (!history.values.asScala.forall(_.contains("end")) && System.currentTimeMillis < deadline) {
      Thread.sleep(100)
    }
    assertEquals(2, numJoinedDags.get)
    // one DaemonTaskAttempt in each container, which hears of both DAGs and stops when the group ends
    assertFalse(history.isEmpty)
    history.asScala.foreach { case (attempt, events) =>
      // The set check ignores order and repeats, so the next line pins down that "stop" then "end"
      // come last.
      assertEquals(attempt, Set("run", "joined 1", "joined 2", "stop", "end"), events.asScala.toSet)
      assertEquals(attempt, Seq("stop", "end"), events.asScala.takeRight(2))
    }
  }
}
